package com.priritor.samlwrapper.api;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.priritor.samlwrapper.api.exception.NotFoundInClasspathException;
import com.priritor.samlwrapper.api.exception.ReadFromClasspathFailedException;
import com.priritor.samlwrapper.api.exception.SAMLWrapperRuntimeException;
import com.priritor.samlwrapper.api.tracker.RequestInfo;
import com.priritor.samlwrapper.api.tracker.TrackerIdGenerator;

import jakarta.servlet.http.HttpServletRequest;

import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.crypto.Cipher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Various methods that are used accross the code base.
 */
public class Utils {

  private static final Logger logger = LoggerFactory.getLogger(Utils.class);

  private static final ObjectMapper om = new ObjectMapper();
  private static final ObjectWriter ow = om.writerWithDefaultPrettyPrinter();

  private Utils() {
    // intentionally left blank
  }

  /**
   * Checks whether AES keys longer than 128 bits are allowed.
   */
  public static boolean isUnlimitedCryptoEnabled() {
    // A limited JCE policy caps AES at 128 bits, so any larger maximum counts as unlimited, e.g.
    // 2147483647 returns true and 128 returns false.
    try {
      int maxKeyLength = Cipher.getMaxAllowedKeyLength("AES");
      logger.debug("Maximum AES key length is {}", maxKeyLength);
      return maxKeyLength > 128;
    } catch (NoSuchAlgorithmException e) {
      // this should never happen...
      throw new SAMLWrapperRuntimeException(
          "NoSuchAlgorithmException occurred when checking max key length for AES. This should never happen, something is very wrong here.", e);
    }
  }

  /**
   * Returns a data object containing the relevant bits of the requests for logging purposes.
   *
   * @param req
   * @return the piece of the request that should be logged
   */
  public static RequestInfo getRequestInfo(HttpServletRequest req) {
    RequestInfo requestInfo = new RequestInfo();
    requestInfo.sourceIpAddress = req.getRemoteAddr();

    Map<String, String> headerMap = new HashMap<>();
    Enumeration<String> headerNames = req.getHeaderNames();
    // getHeaderNames may return null when the container does not allow header access; the map then
    // stays empty.
    while (headerNames != null && headerNames.hasMoreElements()) {
      String currentName = headerNames.nextElement();
      // a header name may have multiple values
      Enumeration<String> headerValues = req.getHeaders(currentName);
      StringBuilder currentValueBuilder = new StringBuilder();
      // The first value is appended without a separator so that a header with values "a" and "b"
      // is stored as "a,b", and a header with no values as "".
      if (headerValues.hasMoreElements()) {
        currentValueBuilder.append(headerValues.nextElement());
      }
      // further values are appended comma separated
      while (headerValues.hasMoreElements()) {
        currentValueBuilder.append(",").append(headerValues.nextElement());
      }
      headerMap.put(currentName, currentValueBuilder.toString());
    }
    requestInfo.requestHeaders = headerMap;
    return requestInfo;
  }

  @Nullable
  public static String asJson(@Nullable Object object) {
    if (object == null) {
      return null;
    }
    try {
      // Pretty-printed output; serialization failures are returned as a message string instead of
      // thrown, so log calls never fail on it.
      return ow.writeValueAsString(object);
    } catch (JsonProcessingException e) {
      return "Creating JSON failed: " + e.getMessage();
    }
  }

  /**
   * Reads a classpath resource relative to the given class into a string.
   *
   */
  public static String readFromClasspath(@Nonnull String filepath, @Nonnull Class<?> clazz) {
    try (InputStream in = clazz.getResourceAsStream(filepath)) {
      // getResourceAsStream signals a missing resource with null rather than an exception.
      if (in == null) {
        throw new NotFoundInClasspathException(filepath);
      }
      Scanner scanner = new Scanner(in);
      // Delimiter \A matches only at input start, so next() returns the whole stream; an empty
      // resource yields "".
      scanner.useDelimiter("\\A");
      String ret = scanner.hasNext() ? scanner.next() : "";
      scanner.close();
      return ret;
    } catch (NotFoundInClasspathException e) {
      throw e;
    } catch (Exception e) {
      throw new ReadFromClasspathFailedException(filepath);
    }
  }

  /**
   * Resolves the path relative to this class's package unless it starts with "/".
   */
  public static String readFromClasspath(@Nonnull String path) {
    return Utils.readFromClasspath(path, Utils.class);
  }

  @Nullable
  public static String replacePatternBreakingCharacters(@Nullable String stringToSanitize) {
    if (stringToSanitize == null) {
      return null;
    }
    // Replaces newline, carriage return and tab with "_" so values cannot break a log line or
    // pattern into several.
    return stringToSanitize.replaceAll("[\n\r\t]", "_");
  }

  @Nonnull
  public static String[] replaceAllPatternBreakingCharacters(Object... stringsToSanitize) {
    String[] ret = new String[stringsToSanitize.length];
    for (int i = 0; i < stringsToSanitize.length; i++) {
      if (stringsToSanitize[i] == null) {
        ret[i] = null;
      } else {
        ret[i] = replacePatternBreakingCharacters(String.valueOf(stringsToSanitize[i]));
      }
    }
    return ret;
  }

  /**
   * Cuts the string to at most maxLength characters; null stays null.
   */
  @Nullable
  public static String truncateString(@Nullable String string, int maxLength) {
    if (string == null || string.length() <= maxLength) {
      return string;
    }
    return string.substring(0, maxLength);
  }

  /**
   * creates a random string to be used e.g. in requests to the IdP for replay protection.
   *
   * @return the nonce
   */
  @Nonnull
  public static String createNonce() {
    return TrackerIdGenerator.createId();
  }


}
