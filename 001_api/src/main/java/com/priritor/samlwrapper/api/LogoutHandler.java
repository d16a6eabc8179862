package com.priritor.samlwrapper.api;

import com.priritor.samlwrapper.api.exception.LogoutHandlerException;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;

/**
 * Callback the wrapper invokes during single logout: it decides whether to honor a logout and
 * renders the final page once all SAML nodes are processed.
 */
public interface LogoutHandler {

  /**
   * Process logout request. In this hook you decide if the incoming request should be honored or not. If you decide to honor it then invalidate the
   * session (if session is still active)
   *
   * @param req
   * @param resp
   * @param tracker
   * @param nameId
   * @param sessionIndex
   * @param identityProviderEntityId
   * @throws LogoutHandlerException
   * @throws IOException
   */
  void logout(HttpServletRequest req, HttpServletResponse resp, SAMLAuthenticationTracker tracker, String nameId, String sessionIndex,
      String identityProviderEntityId) throws LogoutHandlerException, IOException;

  /**
   * Variant without explicit nameId, session index or IdP entity id, for callers whose tracker or
   * session already carries them.
   */
  void logout(HttpServletRequest req, HttpServletResponse resp, SAMLAuthenticationTracker tracker) throws LogoutHandlerException, IOException;

  /**
   * Tells whether a user is logged in on this request's session; asked before a LogoutRequest from
   * the IdP is checked against the session index.
   *
   * @param req
   * @return true if a user is logged in
   */
  boolean isLoggedInUser(HttpServletRequest req);

  /**
   * Show a page if all SAML nodes were processed or an error occurred. The implementation of this method is responsible for showing some output to the
   * user or immediately redirecting somewhere else.
   *
   * @param req
   * @param resp
   * @param tracker
   * @param messages
   * @throws ServletException
   * @throws IOException
   */
  void showLoggedOutPage(HttpServletRequest req, HttpServletResponse resp, SAMLAuthenticationTracker tracker, List<LogoutPageMessage> messages)
      throws ServletException, IOException;
}
