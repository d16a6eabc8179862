package com.priritor.samlwrapper.api.tracker;

/**
 * Factory producing tracker objects.
 */
public interface SAMLAuthenticationTrackerFactory<T extends SAMLAuthenticationTracker>
{

  /**
   * Builds a new tracker bound to the given tracker id.
   */
  T create(String trackerId);

}
