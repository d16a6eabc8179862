/*
 * Checked exception that MessageReadingException extends; each constructor only forwards to
 * SamlAuthenticationException, which adds the new exception to the tracker when one is passed.
 */
package com.priritor.samlwrapper.api.exception;

import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

public class SAMLWrapperException extends SamlAuthenticationException {
  private static final long serialVersionUID = 1L;

  public SAMLWrapperException(final Throwable cause, SAMLAuthenticationTracker tracker) {
    super(cause, tracker);
  }

  public SAMLWrapperException(final String message, final Throwable cause, SAMLAuthenticationTracker tracker) {
    super(message, cause, tracker);
  }

  public SAMLWrapperException(final String message, SAMLAuthenticationTracker tracker) {
    super(message, tracker);
  }
}
