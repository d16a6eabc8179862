/*
 * Reports that building a SAML message failed, putting a fixed prefix before the message in the
 * first two constructors.
 */
package com.priritor.samlwrapper.api.exception;

import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

public class MessageCreationException extends SAMLWrapperException {

	private static final long serialVersionUID = 1L;

	public MessageCreationException(Throwable cause, SAMLAuthenticationTracker tracker) {
		// Takes its text from the cause, so cause must not be null; a cause message "x" gives
		// "Creating SAMLMessage failed: x".
		super("Creating SAMLMessage failed: " + cause.getMessage(), cause, tracker);
	}

	public MessageCreationException(String message, Throwable cause, SAMLAuthenticationTracker tracker) {
		super("Creating SAMLMessage failed: " + message, cause, tracker);
	}

	/**
	 * Unlike the other two, this one passes the message on without the prefix.
	 */
	public MessageCreationException(String message, SAMLAuthenticationTracker tracker) {
		super(message, tracker);
	}

}
