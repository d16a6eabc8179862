/*
 * Checked exception that passes its message, cause and tracker straight to SAMLWrapperException,
 * so each instance is recorded on the given tracker at construction unless the tracker is null.
 */
package com.priritor.samlwrapper.api.exception;

import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

public class MessageReadingException extends SAMLWrapperException {
  private static final long serialVersionUID = 1L;

  public MessageReadingException(final Throwable cause, SAMLAuthenticationTracker tracker) {
    super(cause, tracker);
  }

  public MessageReadingException(final String message, final Throwable cause, SAMLAuthenticationTracker tracker) {
    super(message, cause, tracker);
  }

  public MessageReadingException(String message, SAMLAuthenticationTracker tracker) {
    super(message, tracker);
  }
}
