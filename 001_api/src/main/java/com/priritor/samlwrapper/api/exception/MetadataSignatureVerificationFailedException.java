/*
 * Metadata exception for a failed signature check, using either a default text or a message from
 * the caller.
 */
package com.priritor.samlwrapper.api.exception;

public class MetadataSignatureVerificationFailedException extends MetadataException {

	public MetadataSignatureVerificationFailedException() {
		super("Failed to verify the Metadata-signature");
	}

	public MetadataSignatureVerificationFailedException(String message) {
		super(message);
	}

}
