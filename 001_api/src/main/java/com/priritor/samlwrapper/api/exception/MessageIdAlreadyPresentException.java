package com.priritor.samlwrapper.api.exception;

import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

/**
 * Signals that the message id has already been seen.
 */

public class MessageIdAlreadyPresentException extends InvalidMessageException {

	/**
	 * The text names the id, e.g. "Message ID abc is already present".
	 */
	public MessageIdAlreadyPresentException(String messageId, SAMLAuthenticationTracker tracker) {
		super("Message ID " + messageId + " is already present", tracker);
	}

}
