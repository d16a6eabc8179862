/*
 * Read-only view of one tracker message with its time, level and UTC text.
 */
package com.priritor.samlwrapper.api.tracker;

/**
 * Container for SAML tracking events.
 */
public interface MessageWithTimestamp
{

  /**
   * SimpleDateFormat pattern used to build the UTC text.
   */
  public static final String FORMAT_STRING = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

  String getMessage();

  long getTimestamp();

  SAMLAuthenticationTracker.Level getLevel();

  String getUTCString();

  @Override
  String toString();

}
