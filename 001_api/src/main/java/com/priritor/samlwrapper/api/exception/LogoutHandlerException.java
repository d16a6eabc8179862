/*
 * Carries a logout failure and the tracker of its authentication, extending Exception directly
 * rather than SAMLWrapperException, so callers must declare or catch it. getMessage joins the own
 * and cause messages.
 */
package com.priritor.samlwrapper.api.exception;

import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;
import com.priritor.samlwrapper.api.tracker.WithTracker;

public class LogoutHandlerException extends Exception implements WithTracker<SAMLAuthenticationTracker> {

	private static final long serialVersionUID = 1L;
	/**
	 * Stored as given and possibly null; getTracker returns it to satisfy WithTracker.
	 */
	private final SAMLAuthenticationTracker tracker;

	public LogoutHandlerException(Throwable cause, SAMLAuthenticationTracker tracker) {
		super(cause);
		this.tracker = tracker;
	}

	public LogoutHandlerException(String message, Throwable cause, SAMLAuthenticationTracker tracker) {
		super(message, cause);
		this.tracker = tracker;
	}

	public LogoutHandlerException(String message, SAMLAuthenticationTracker tracker) {
		super(message);
		this.tracker = tracker;
	}

	@Override
	public String getMessage() {
		// Appends the cause's message unless it is null or already ends the message.
		if (getCause() != null && getCause().getMessage() != null && !String.valueOf(super.getMessage()).endsWith(getCause().getMessage())){
			// For example, super(cause) sets the message to the cause's toString, such as
			// "java.io.IOException: gone", which already ends with "gone", so nothing is appended.
			return super.getMessage() + ": " + getCause().getMessage();
		} else {
			return super.getMessage();
		}
	}

	@Override
	public SAMLAuthenticationTracker getTracker() {
		return tracker;
	}

}
