/*
 * A MessageReadingException with a fixed text for a failed message signature check; only the
 * tracker varies.
 */
package com.priritor.samlwrapper.api.exception;

import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

public class MessageSignatureVerificationFailedException extends MessageReadingException {

	public MessageSignatureVerificationFailedException(SAMLAuthenticationTracker tracker) {
		super("Message signature verification failed", tracker);
	}

}
