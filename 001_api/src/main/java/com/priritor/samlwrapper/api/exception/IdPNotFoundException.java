/*
 * Signals that no IdP was found for the given entity id; the message names that id, and the
 * tracker may be null.
 */
package com.priritor.samlwrapper.api.exception;

import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class IdPNotFoundException extends SAMLWrapperException {

	public IdPNotFoundException(@Nonnull String idpEntityId, @Nullable SAMLAuthenticationTracker tracker) {
		super("No IdP found for " + idpEntityId, tracker);
	}

}
