/*
 * A MessageReadingException that keeps the expected and actual message types both in its text and
 * as fields, so handlers can read them without parsing the message.
 */
package com.priritor.samlwrapper.api.exception;

import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class UnexpectedMessageTypeException extends MessageReadingException {

	private final String expectedType;
	private final String actualType;

	private static final long serialVersionUID = 1L;

	public UnexpectedMessageTypeException(@Nonnull String expectedType, @Nonnull String actualType, @Nullable SAMLAuthenticationTracker tracker) {
		// For expected "Response" and actual "LogoutResponse", the text reads "Expected
		// SAML-message of type Response, but the status was LogoutResponse".
		super("Expected SAML-message of type " + expectedType + ", but the status was " + actualType, tracker);
		this.expectedType = expectedType;
		this.actualType = actualType;
	}

	public String getExpectedType() {
		return expectedType;
	}

	public String getActualType() {
		return actualType;
	}

}
