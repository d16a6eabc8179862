package com.priritor.samlwrapper.osj;

import com.onelogin.saml2.util.Util;
import com.priritor.samlwrapper.api.ProgressLogger;
import com.priritor.samlwrapper.api.SAMLWrapper;
import com.priritor.samlwrapper.api.Utils;
import com.priritor.samlwrapper.api.exception.SAMLWrapperException;
import com.priritor.samlwrapper.api.exception.UnexpectedBindingException;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;
import com.priritor.samlwrapper.api.tracker.SAMLMessageInformation;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.text.StringEscapeUtils;
import org.apache.commons.text.StringSubstitutor;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

/**
 * Sends SAML messages using the REDIRECT or POST Binding
 */
public class MessageSender
{
    private static final Logger logger = LoggerFactory.getLogger(MessageSender.class);

    public static final String POST_BINDING_TEMPLATE_WITH_INLINE_JS = Utils.readFromClasspath("/postBindingFormTemplateWithInlineJS.html");

    /**
     * ${paramName} and ${paramValue} are filled with HTML-escaped values before insertion into the
     * form.
     */
    private static final String HIDDEN_INPUT_TEMPLATE = " <input type=\"hidden\" name=\"${paramName}\" value=\"${paramValue}\"/>";

    private final PrivateKey privateKey;

    private final X509Certificate certificate;

    public MessageSender(@Nonnull PrivateKey privateKey, @Nonnull X509Certificate certificate)
    {
        this.privateKey = privateKey;
        this.certificate = certificate;
    }

    /**
     * Sends a SAML message using the given binding
     *
     * @param binding SAML binding (REDIRECT or POST)
     * @param response HTTP response
     * @param destinationUrl Destination url
     * @param messageParameter HTTP request parameter for the message
     * @param messageXml SAML message XML
     * @param signMessage Flag which indicates if the message should be signed
     * @param relayStateParameter HTTP request parameter for the relay state
     * @param additionalParameters additional HTTP request parameters
     * @param tracker SAML authentication tracker
     * @throws IOException Modifying response failed
     * @throws SAMLWrapperException Failed to send SAML message
     * @throws UnexpectedBindingException Unknown/unexpected binding
     */
    public void sendSAMLMessage(@Nonnull SAMLWrapper.Binding binding, @Nonnull HttpServletResponse response,
            @Nonnull String destinationUrl, @Nonnull String messageParameter, @Nonnull String messageXml, boolean signMessage,
            @Nonnull String relayStateParameter, @Nullable String relayState, @Nullable Map<String, String> additionalParameters,
            @Nonnull SAMLAuthenticationTracker tracker)
            throws SAMLWrapperException, IOException
    {
        ProgressLogger.log("Sending SAML message", tracker);

        if (binding == SAMLWrapper.Binding.REDIRECT)
        {
            sendSAMLMessageWithRedirectBinding(response, destinationUrl, messageParameter, messageXml, signMessage,
                    relayStateParameter, relayState, additionalParameters, tracker);
        }
        else if (binding == SAMLWrapper.Binding.POST)
        {
            sendSAMLMessageWithPOSTBinding(response, destinationUrl, messageParameter, messageXml, signMessage, relayStateParameter,
                    relayState, additionalParameters, tracker);
        }
        else
        {
            throw new UnexpectedBindingException(binding, tracker);
        }
    }

    /**
     * Sends a SAML message using the REDIRECT binding
     *
     * @param response HTTP response
     * @param destinationUrl Destination url
     * @param messageParameter HTTP request parameter for the message
     * @param messageXml SAML message XML
     * @param signMessage Flag which indicates if the message should be signed
     * @param relayStateParameter HTTP request parameter for the relay state
     * @param relayState Relay state
     * @param additionalParameters Additional HTTP request parameters
     * @param tracker SAML authentication tracker
     * @throws IOException Modifying response failed
     * @throws SAMLWrapperException Failed to send SAML message
     */
    public void sendSAMLMessageWithRedirectBinding(@Nonnull HttpServletResponse response, @Nonnull String destinationUrl,
            @Nonnull String messageParameter, @Nonnull String messageXml, boolean signMessage, @Nonnull String relayStateParameter,
            @Nullable String relayState, @Nullable Map<String, String> additionalParameters, @Nonnull SAMLAuthenticationTracker tracker)
            throws SAMLWrapperException, IOException
    {
        // The unsigned XML is recorded, because the REDIRECT signature is carried in the query
        // string rather than the message.
        tracker.add(new SAMLMessageInformation(SAMLWrapperUtils.prettyPrintXML(messageXml), SAMLWrapper.Binding.REDIRECT, SAMLMessageInformation.Direction.SENT));

        // The REDIRECT binding carries the message DEFLATE-compressed and Base64-encoded, then
        // URL-encoded.
        String encodedMessage = Util.deflatedBase64encoded(messageXml);
        StringBuilder queryStringBuilder = new StringBuilder();
        queryStringBuilder.append(messageParameter).append("=").append(SAMLWrapperUtils.urlEncode(encodedMessage));

        // A null or blank relay state is omitted instead of being sent as an empty parameter.
        if (relayState != null && !relayState.trim().isEmpty())
        {
            queryStringBuilder.append("&").append(relayStateParameter).append("=").append(SAMLWrapperUtils.urlEncode(relayState));
        }

        // The signed string must be exactly message, RelayState, then SigAlg, in this order and
        // with these encoded values; the signature is computed over the query built so far, so
        // reordering these steps would break verification.
        if (signMessage)
        {
            // The algorithm URI here must match the one passed to sign below.
            queryStringBuilder.append("&SigAlg=").append(SAMLWrapperUtils.urlEncode("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256"));
            try
            {
                String signature = Util.base64encoder(Util.sign(queryStringBuilder.toString(), privateKey, "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256"));
                // An empty signature is treated as a failure instead of being sent.
                if (signature.isEmpty())
                {
                    throw new SAMLWrapperException("Signature is empty", tracker);
                }
                queryStringBuilder.append("&Signature=").append(SAMLWrapperUtils.urlEncode(signature));
            }
            catch (InvalidKeyException | NoSuchAlgorithmException | SignatureException e)
            {
                throw new SAMLWrapperException("Creating signature for SAML-Message failed", e, tracker);
            }
        }

        // Additional parameters are appended after the signature, so they are not covered by it.
        if (additionalParameters != null)
        {
            for (Map.Entry<String, String> entry : additionalParameters.entrySet())
            {
                queryStringBuilder.append("&").append(entry.getKey()).append("=").append(SAMLWrapperUtils.urlEncode(entry.getValue()));

            }
        }

        String queryString = queryStringBuilder.toString();
        String redirectUrl;
        // Keeps any query string already in the destination URL by joining with "&" instead of a
        // second "?".
        if (destinationUrl.contains("?"))
        {
            redirectUrl = destinationUrl + "&" + queryString;
        }
        else
        {
            redirectUrl = destinationUrl + "?" + queryString;
        }

        tracker.add(logger, SAMLAuthenticationTracker.Level.DEBUG, "Redirect-URL is {}", redirectUrl);
        response.sendRedirect(redirectUrl);
        // The status is set only after the redirect has been issued; an IOException from
        // sendRedirect leaves it unchanged.
        tracker.setSamlStatus(SAMLAuthenticationTracker.SamlStatus.SENT_REQUEST);
    }

    /**
     * Sends a SAML message using the POST binding
     *
     * @param response HTTP response
     * @param destinationUrl Destination url
     * @param messageParameter HTTP request parameter for the message
     * @param messageXML SAML message XML
     * @param signMessage Flag which indicates if the message should be signed
     * @param relayStateParameter HTTP request parameter for the relay state
     * @param relayState Relay state
     * @param additionalParameters Additional HTTP request parameters
     * @param tracker SAML authentication tracker
     * @throws SAMLWrapperException Failed to send SAML message
     */
    public void sendSAMLMessageWithPOSTBinding(@Nonnull HttpServletResponse response, @Nonnull String destinationUrl,
            @Nonnull String messageParameter, @Nonnull String messageXML, boolean signMessage,
            @Nonnull String relayStateParameter, @Nullable String relayState, @Nullable Map<String, String> additionalParameters,
            @Nonnull SAMLAuthenticationTracker tracker) throws SAMLWrapperException
    {
        String xmlToSend = messageXML;
        // The XML is parsed even without signing, because the tracker entry below is
        // pretty-printed from this document.
        Document doc = Util.loadXML(messageXML);
        if (signMessage)
        {
            try
            {
                // The signature is embedded in the XML, using RSA-SHA256 for the signature and
                // SHA-256 for the digest.
                xmlToSend = Util.addSign(doc, this.privateKey, this.certificate, "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256",
                        "http://www.w3.org/2001/04/xmlenc#sha256");
            }
            catch (XMLSecurityException | XPathExpressionException e)
            {
                throw new SAMLWrapperException("Signing message for POST-Binding failed", e, tracker);
            }
        }

        // This records the parsed input document, not necessarily the signed string that is sent.
        tracker.add(new SAMLMessageInformation(SAMLWrapperUtils.prettyPrintXML(doc), SAMLWrapper.Binding.POST, SAMLMessageInformation.Direction.SENT));

        // POST carries plain Base64 without deflate, unlike REDIRECT.
        String messageAsBase64 = Util.base64encoder(xmlToSend);
        String responseData = createHtmlForm(POST_BINDING_TEMPLATE_WITH_INLINE_JS, destinationUrl, messageParameter, messageAsBase64,
                relayStateParameter, relayState, additionalParameters);

        // The script hash allows only the one inline script of the form template that submits the
        // form; any change to that script needs a new hash here.
        response.setHeader("Content-Security-Policy",
                "frame-ancestors 'self'; default-src 'self'; script-src 'sha256-/LsW1kjoVy2fvqcXUyU/N3x/HYQmv750bro7ICipFuk='");
        // Keeps the page holding the SAML message out of caches.
        response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
        response.setContentType("text/html;charset=utf-8");

        PrintWriter writer;
        try
        {
            writer = response.getWriter();
            writer.write(responseData);
            writer.flush();
            writer.close();
        }
        catch (IOException e)
        {
            throw new SAMLWrapperException("Sending SAML-message with POST-binding failed", e, tracker);
        }

        tracker.setSamlStatus(SAMLAuthenticationTracker.SamlStatus.SENT_REQUEST);
    }

    /**
     * Creates the input-tag for the RelayState
     */
    @Nonnull
    public static String createRelayStateInputHtml(@Nonnull String relayStateParameter, @Nullable String relayState)
    {
        // Returns an empty string for a null or blank relay state, so the template placeholder
        // disappears.
        if (relayState == null || relayState.trim().isEmpty())
        {
            return "";
        }
        Map<String, String> substMap = new HashMap<>();
        substMap.put("paramName", StringEscapeUtils.escapeHtml4(relayStateParameter));
        substMap.put("paramValue", StringEscapeUtils.escapeHtml4(relayState));
        StringSubstitutor subst = new StringSubstitutor(substMap);
        return subst.replace(HIDDEN_INPUT_TEMPLATE);
    }

    /**
     * Creates an HTML form
     *
     * @param template HTML Template
     * @param destinationUrl Destination URL
     * @param messageParameter HTTP request parameter for the message
     * @param messageAsBase64 SAML message as Base64
     * @param relayStateParameter HTTP request parameter for the relay state
     * @param relayState Relay state
     * @param additionalParameters Additional HTTP request parameters
     * @return HTML form
     */
    public static String createHtmlForm(@Nonnull String template, @Nonnull String destinationUrl, @Nonnull String messageParameter,
            @Nonnull String messageAsBase64, @Nonnull String relayStateParameter, @Nullable String relayState,
            @Nullable Map<String, String> additionalParameters)
    {
        Map<String, String> parameterMap = new HashMap<>();
        parameterMap.put("destinationUrl", StringEscapeUtils.escapeHtml4(destinationUrl));
        parameterMap.put("messageParameter", StringEscapeUtils.escapeHtml4(messageParameter));
        parameterMap.put("samlMessage", StringEscapeUtils.escapeHtml4(messageAsBase64));
        parameterMap.put("relayStateInput", createRelayStateInputHtml(relayStateParameter, relayState));

        StringBuilder addParamBuilder = new StringBuilder();
        if (additionalParameters != null)
        {
            for (Map.Entry<String, String> entry : additionalParameters.entrySet())
            {
                Map<String, String> substMap = new HashMap<>();
                substMap.put("paramName", StringEscapeUtils.escapeHtml4(entry.getKey()));
                // Values are only HTML-escaped, like the relay state; the browser form-encodes them.
                substMap.put("paramValue", StringEscapeUtils.escapeHtml4(entry.getValue()));
                StringSubstitutor hiddenInputSubst = new StringSubstitutor(substMap);
                addParamBuilder.append(hiddenInputSubst.replace(HIDDEN_INPUT_TEMPLATE));
            }
        }
        parameterMap.put("additionalParameters", addParamBuilder.toString());

        StringSubstitutor subst = new StringSubstitutor(parameterMap);
        // All placeholders in the template are filled from parameterMap; the Base64 message and
        // values are escaped so that they cannot close the HTML attribute they sit in.
        String responseData = subst.replace(template);
        logger.debug("POST-Binding form: {}", responseData);
        return responseData;
    }
}
