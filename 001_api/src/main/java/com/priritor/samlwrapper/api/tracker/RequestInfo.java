/*
 * Mutable holder for a request's source IP address and headers, stamped with its creation time in
 * milliseconds.
 */
package com.priritor.samlwrapper.api.tracker;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Container for information of HttpServletRequest objects.
 */
public class RequestInfo
{

  public String sourceIpAddress;

  public Map<String, String> requestHeaders = new HashMap<>();

  public long timestamp = new Date().getTime();

}
