/*
 * Validates an incoming LogoutRequest and returns the SessionIndex values it carries. Each call
 * runs in a fixed order: it checks the message type, validates the XML against the SAML 2.0
 * protocol schema, optionally verifies the signature in the way the binding carries it, and then
 * queries the document for SessionIndex elements. Each failure stops the call with a
 * MessageReadingException or a MessageSignatureVerificationFailedException carrying the tracker.
 * The class keeps no state between calls.
 */
package com.priritor.samlwrapper.osj;

import com.onelogin.saml2.util.SchemaFactory;
import com.onelogin.saml2.util.Util;
import com.priritor.samlwrapper.api.SAMLWrapper;
import com.priritor.samlwrapper.api.SAMLWrapperIdpConfiguration;
import com.priritor.samlwrapper.api.exception.MessageReadingException;
import com.priritor.samlwrapper.api.exception.MessageSignatureVerificationFailedException;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import jakarta.annotation.Nonnull;
import jakarta.servlet.http.HttpServletRequest;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads data fromm a LogoutRequest message (session ids)
 */
public class LogoutRequestReader
{
    /**
     * XPath expression to get the signature from a LogoutRequest
     */
    private static final String XPATH_LOGOUTREQUEST_SIGNATURE = "/samlp:LogoutRequest/ds:Signature";

    /**
     * Reads session indexes from a SAML message
     *
     * @param samlMessageData SAML message data (message, tracker, etc.)
     * @param request The current HTTP servlet request
     * @param idpConfiguration IdP configurtion
     * @param idpCertificates Certificates of the IdP
     * @return List of session indexes
     * @throws MessageReadingException Reading failed
     */
    @Nonnull
    public List<String> readSessionIdsFromLogoutRequest(@Nonnull SAMLMessageData samlMessageData,
            @Nonnull HttpServletRequest request,
            @Nonnull SAMLWrapperIdpConfiguration idpConfiguration,
            @Nonnull List<X509Certificate> idpCertificates) throws MessageReadingException
    {
        // The type is checked before any parsing work, so other message types are rejected before
        // schema or signature checks run.
        if (!samlMessageData.getType().equals(SAMLWrapperImpl.NODE_NAME_LOGOUTREQUEST))
        {
            throw new MessageReadingException("This is no LogoutRequest but a " + samlMessageData.getType(),
                    samlMessageData.getTracker());
        }

        SAMLAuthenticationTracker tracker = samlMessageData.getTracker();
        Document xmlDoc = samlMessageData.getXmlDoc();
        Element rootElement = samlMessageData.getXmlDoc().getDocumentElement();
        // Merges adjacent text nodes and drops empty ones in the tree before it is validated and
        // queried.
        rootElement.normalize();

        if (!Util.validateXML(xmlDoc, SchemaFactory.SAML_SCHEMA_PROTOCOL_2_0))
        {
            throw new MessageReadingException("Invalid SAML Logout Request. Not match the saml-schema-protocol-2.0.xsd", tracker);
        }

        // Signatures are checked only when the IdP configuration does not accept unsigned
        // requests; otherwise no binding-specific check runs at all.
        if (!idpConfiguration.isAcceptUnsignedLogoutRequest())
        {
            if (samlMessageData.getBinding() == SAMLWrapper.Binding.REDIRECT)
            {
                // With the REDIRECT binding the signature travels as query parameters, so the raw
                // query string is verified rather than the XML.
                if (!SAMLWrapperUtils.validateSignatureFromQueryString(request.getQueryString(), idpCertificates, tracker))
                {
                    throw new MessageSignatureVerificationFailedException(tracker);
                }
            }
            else if (samlMessageData.getBinding() == SAMLWrapper.Binding.POST)
            {
                // With the POST binding the signature is embedded in the XML at the
                // LogoutRequest's direct ds:Signature child.
                if (!Util.validateSign(samlMessageData.getXmlDoc(), idpCertificates, null, null, XPATH_LOGOUTREQUEST_SIGNATURE))
                {
                    throw new MessageSignatureVerificationFailedException(tracker);
                }
            }
            else
            {
                // Only reached when signatures are required, so an unknown binding fails only in
                // that case.
                throw new MessageReadingException("Unexpected binding " + samlMessageData.getBinding(), tracker);
            }
        }

        List<String> sessionIndexes = new ArrayList<>();
        try
        {
            NodeList nodes = Util.query(xmlDoc, "/samlp:LogoutRequest/samlp:SessionIndex");

            // Each SessionIndex element adds one trimmed entry, in document order; no elements
            // gives an empty list, e.g. " abc " and "def" yield ["abc", "def"].
            for (int i = 0; i < nodes.getLength(); ++i)
            {
                String value = nodes.item(i).getTextContent();
                if (value != null)
                {
                    sessionIndexes.add(value.trim());
                }
            }
        }
        catch (XPathExpressionException e)
        {
            // XPath failures are wrapped together with the tracker.
            throw new MessageReadingException(e, tracker);
        }

        return sessionIndexes;
    }
}
