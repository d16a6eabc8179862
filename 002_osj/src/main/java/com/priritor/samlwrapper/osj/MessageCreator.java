/*
 * Builds SAML LogoutResponse XML by filling ${...} placeholders in a classpath template with
 * StringSubstitutor.
 */
package com.priritor.samlwrapper.osj;

import com.onelogin.saml2.util.Util;
import com.priritor.samlwrapper.api.Utils;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.text.StringEscapeUtils;
import org.apache.commons.text.StringSubstitutor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates SAML messages using templates.
 */
public class MessageCreator
{
    private static final Logger logger = LoggerFactory.getLogger(MessageCreator.class);

    public static final String STATUS_SUCCESS = "urn:oasis:names:tc:SAML:2.0:status:Success";

    public static final String STATUS_RESPONDER = "urn:oasis:names:tc:SAML:2.0:status:Responder";

    /**
     * Loaded once when the class initialises and shared by every call.
     */
    private static final String LOGOUT_RESPONSE_TEMPLATE = Utils.readFromClasspath("/samltemplates/logoutResponseTemplate.xml");

    /**
     * Creates a SAML Logout Response message
     *
     * @param issuer Issuer
     * @param destination Destination
     * @param inResponseTo Id of the previous message
     * @param statusCode Status code
     * @return SAML Logout Response message
     */
    public String createLogoutResponse(String issuer, String destination, String inResponseTo, String statusCode)
    {
        Map<String, String> parameters = new HashMap<>();
        // A fresh ID with this prefix is generated for each response.
        parameters.put("id", Util.generateUniqueID("RESOLUTION_"));
        parameters.put("issueInstant", Util.formatDateTime(System.currentTimeMillis()));
        // Caller-supplied values are XML-escaped so they cannot break the template's markup.
        parameters.put("destination", StringEscapeUtils.escapeXml10(destination));
        parameters.put("inResponseTo", StringEscapeUtils.escapeXml10(inResponseTo));
        parameters.put("issuer", StringEscapeUtils.escapeXml10(issuer));
        // The status code goes in unescaped, so callers pass a URI such as STATUS_SUCCESS or
        // STATUS_RESPONDER.
        parameters.put("statusCode", statusCode);

        StringSubstitutor mdSubst = new StringSubstitutor(parameters);
        String createdMessage = mdSubst.replace(LOGOUT_RESPONSE_TEMPLATE);
        // The full message is written to the debug log.
        logger.debug(createdMessage);
        return createdMessage;
    }
}
