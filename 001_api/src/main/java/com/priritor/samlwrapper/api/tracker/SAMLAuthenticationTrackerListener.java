package com.priritor.samlwrapper.api.tracker;

/**
 * Change listener watching tracker objects.
 */
public interface SAMLAuthenticationTrackerListener
{

  /**
   * Receives the tracker whose state changed; repositories implement this too.
   */
  void changed(SAMLAuthenticationTracker tracker);

}
