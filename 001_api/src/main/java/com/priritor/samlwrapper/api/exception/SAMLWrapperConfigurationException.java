/*
 * Reports a configuration problem through SAMLWrapperException, passing message, optional cause
 * and tracker on unchanged; neither constructor takes a cause alone, so a message is always given.
 */
package com.priritor.samlwrapper.api.exception;

import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

public class SAMLWrapperConfigurationException extends SAMLWrapperException {

	private static final long serialVersionUID = 1L;

	public SAMLWrapperConfigurationException(String message, Throwable cause, SAMLAuthenticationTracker tracker) {
		super(message, cause, tracker);
	}

	public SAMLWrapperConfigurationException(String message, SAMLAuthenticationTracker tracker) {
		super(message, tracker);
	}

}
