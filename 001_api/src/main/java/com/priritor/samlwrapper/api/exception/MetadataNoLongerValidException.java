/*
 * Signals expired metadata, putting the ValidUntil value, as given, into the message text.
 */
package com.priritor.samlwrapper.api.exception;

import javax.annotation.Nonnull;

public class MetadataNoLongerValidException extends MetadataException {

	public MetadataNoLongerValidException(@Nonnull String validUntil) {
		super("Metadata with ValidUntil " + validUntil + " is no longer valid");
	}

}
