/*
 * Reports that the current session does not appear to be SAML-initiated, putting a fixed
 * explanation before the caller's detail; the tracker may be null.
 */
package com.priritor.samlwrapper.api.exception;

import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class NoSAMLSessionException extends SAMLWrapperException {

	private static final long serialVersionUID = 1L;

	public NoSAMLSessionException(@Nonnull String message, @Nullable SAMLAuthenticationTracker tracker) {
		super("This seems to be no SAML-initiated session: " + message, tracker);
	}

}
