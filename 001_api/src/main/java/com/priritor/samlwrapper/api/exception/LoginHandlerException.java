/*
 * Wraps a login-handling failure as a SamlAuthenticationException and joins its own message with
 * its cause's message when they differ.
 */
package com.priritor.samlwrapper.api.exception;

import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

public class LoginHandlerException extends SamlAuthenticationException {

	private static final long serialVersionUID = 1L;

	/**
	 * Reuses the cause's message as its own, so cause must not be null here or a
	 * NullPointerException is thrown.
	 */
	public LoginHandlerException(Throwable cause, SAMLAuthenticationTracker tracker) {
		super(cause.getMessage(), cause, tracker);
	}

	public LoginHandlerException(String message, Throwable cause, SAMLAuthenticationTracker tracker) {
		super(message, cause, tracker);
	}

	public LoginHandlerException(String message, SAMLAuthenticationTracker tracker) {
		super(message, tracker);
	}

	@Override
	public String getMessage() {
		// Appends only when both messages exist and the own text does not already contain the
		// cause's; e.g. "Login failed" with cause "timeout" gives "Login failed: timeout".
		if (super.getMessage() != null && getCause() != null
				&& getCause().getMessage() != null
				&& !super.getMessage().contains(getCause().getMessage())) {
			return super.getMessage() + ": " + getCause().getMessage();
		} else {
			return super.getMessage();
		}
	}
}
