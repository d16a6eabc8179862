/*
 * Reports metadata problems outside any authentication flow, so every constructor supplies a fresh
 * DummyAuthenticationTracker instead of taking a tracker.
 */
package com.priritor.samlwrapper.api.exception;

import com.priritor.samlwrapper.api.tracker.DummyAuthenticationTracker;

public class MetadataException extends SAMLWrapperException {

	private static final long serialVersionUID = 1L;

	public MetadataException(String message) {
		super(message, new DummyAuthenticationTracker());
	}
	public MetadataException(Throwable cause) {
		super(cause, new DummyAuthenticationTracker());
	}

	public MetadataException(String message, Throwable cause) {
		super(message, cause, new DummyAuthenticationTracker());
	}

}
