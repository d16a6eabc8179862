/*
 * Exception for a SAML message whose validity window excludes the current time; each factory puts
 * the offending notBefore or notOnOrAfter value into the text and passes the tracker on to
 * InvalidMessageException.
 */
package com.priritor.samlwrapper.api.exception;

import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

public class MessageExpiredException extends InvalidMessageException {

    public static MessageExpiredException tooEarly(final String notBefore, final SAMLAuthenticationTracker tracker) {
        return new MessageExpiredException("Message with notBefore " + notBefore + " is not valid yet", tracker);
    }

    public static MessageExpiredException tooLate(final String notOnOrAfter, final SAMLAuthenticationTracker tracker) {
        return new MessageExpiredException("Message with notOnOrAfter " + notOnOrAfter + " is no longer valid", tracker);
    }

    /**
     * Protected, so outside code goes through tooEarly or tooLate while subclasses can still
     * supply their own text.
     */
    protected MessageExpiredException(final String message, final SAMLAuthenticationTracker tracker)
    {
        super(message, tracker);
    }
}
