/*
 * Hands a cause, a message or both, plus the tracker, unchanged to SAMLWrapperException;
 * MessageIdAlreadyPresentException builds on it.
 */
package com.priritor.samlwrapper.api.exception;

import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

public class InvalidMessageException extends SAMLWrapperException {

	private static final long serialVersionUID = 1L;

	/**
	 * Without a message, the parent constructor decides what text, if any, the exception carries.
	 */
	public InvalidMessageException(Throwable cause, SAMLAuthenticationTracker tracker) {
		super(cause, tracker);
	}

	public InvalidMessageException(String message, Throwable cause, SAMLAuthenticationTracker tracker) {
		super(message, cause, tracker);
	}

	public InvalidMessageException(String message, SAMLAuthenticationTracker tracker) {
		super(message, tracker);
	}

}
