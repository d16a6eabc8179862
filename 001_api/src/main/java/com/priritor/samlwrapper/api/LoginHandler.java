package com.priritor.samlwrapper.api;

import com.priritor.samlwrapper.api.exception.LoginHandlerException;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Callback the wrapper invokes once a SAMLResponse from the IdP has been validated: it logs the user
 * in and shows the result of an additional authentication.
 */
public interface LoginHandler {

  /**
   * Log the user in. The implementation of this method is responsible for establishing the login and for showing some output to the user or
   * redirecting somewhere else.
   *
   * @param req
   * @param resp
   * @param loginInformation
   * @param tracker
   * @param sessionIndex
   * @param nameId
   * @param idpEntityId
   * @throws LoginHandlerException
   * @throws IOException
   */
  void login(HttpServletRequest req, HttpServletResponse resp, LoginInformation loginInformation, SAMLAuthenticationTracker tracker, String sessionIndex,
      String nameId, String idpEntityId) throws LoginHandlerException, IOException;

  /**
   * Show the result of an additional authentication; the tracker's status is REAUTHENTICATED on success.
   *
   * @param tracker
   * @param req
   * @param resp
   * @throws IOException
   */
  void showAdditionalAuthenticationResult(SAMLAuthenticationTracker tracker, HttpServletRequest req, HttpServletResponse resp) throws IOException;
}
