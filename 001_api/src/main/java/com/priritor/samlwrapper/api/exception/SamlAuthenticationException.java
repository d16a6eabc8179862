/*
 * Checked exception that carries an optional SAMLAuthenticationTracker and adds itself to it in
 * every constructor, so creating one is enough to record it; a null tracker skips recording.
 */
package com.priritor.samlwrapper.api.exception;

import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;
import com.priritor.samlwrapper.api.tracker.WithTracker;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class SamlAuthenticationException extends Exception implements WithTracker<SAMLAuthenticationTracker> {
  private static final long serialVersionUID = 1L;

  /**
   * Transient, so after deserialization this field is null and getTracker returns null.
   */
  private final transient SAMLAuthenticationTracker tracker;

  public SamlAuthenticationException(@Nonnull final String message, @Nonnull final Throwable cause, @Nullable SAMLAuthenticationTracker tracker) {
    super(message, cause);
    this.tracker = tracker;
    if (tracker != null) {
      // Runs inside the constructor, so the tracker receives this before any subclass constructor
      // body finishes.
      tracker.add(this);
    }
  }

  public SamlAuthenticationException(@Nonnull final String message, @Nullable SAMLAuthenticationTracker tracker) {
    super(message);
    this.tracker = tracker;
    if (tracker != null) {
      tracker.add(this);
    }
  }

  public SamlAuthenticationException(@Nonnull final Throwable cause, @Nullable SAMLAuthenticationTracker tracker) {
    // Reuses the cause's message, which Throwable.getMessage may return as null.
    super(cause.getMessage(), cause);
    this.tracker = tracker;
    if (tracker != null) {
      tracker.add(this);
    }
  }

  @Override
  public SAMLAuthenticationTracker getTracker() {
    return this.tracker;
  }
}
