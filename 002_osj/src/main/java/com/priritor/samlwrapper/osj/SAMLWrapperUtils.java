/*
 * Static helpers for the SAML wrapper, built on OneLogin's toolkit. A shared TransformerFactory
 * pretty-prints XML given as a string or as a DOM document. NameIdFormat values map to their SAML
 * URN strings, and URL helpers encode values and append query parameters to a redirect
 * destination. Incoming messages are handled by looking up the IdP configuration by issuer and by
 * checking the signature of a redirect-binding query string, with readParameterValue pulling out
 * each value. The factory is the only shared state, and the static initializer configures it
 * before any transformer is created.
 */
package com.priritor.samlwrapper.osj;

import com.onelogin.saml2.http.HttpRequest;
import com.onelogin.saml2.util.Util;
import com.priritor.samlwrapper.api.SAMLWrapper;
import com.priritor.samlwrapper.api.SAMLWrapperConfiguration;
import com.priritor.samlwrapper.api.SAMLWrapperIdpConfiguration;
import com.priritor.samlwrapper.api.exception.MessageReadingException;
import com.priritor.samlwrapper.api.exception.SAMLWrapperException;
import com.priritor.samlwrapper.api.exception.SAMLWrapperRuntimeException;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * A collection of utilities required by SAMLWrapper.
 *
 */
public class SAMLWrapperUtils {

    private static final Logger logger = LoggerFactory.getLogger(SAMLWrapperUtils.class);

    /**
     * One factory serves every pretty-print call, but each call gets a fresh Transformer from
     * createTransformer, so output properties are never shared between calls.
     */
    private static final TransformerFactory transformerFactory = TransformerFactory.newInstance();

    static {
        // Secure processing is tried first. If the implementation rejects that feature, the
        // external DTD and stylesheet access attributes are set instead. If both fail, the runtime
        // exception escapes class initialization, so the first use of this class fails with
        // ExceptionInInitializerError.
        try {
            logger.debug("Setting {} to true", XMLConstants.FEATURE_SECURE_PROCESSING);
            transformerFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        } catch (TransformerConfigurationException e) {
            try {
                logger.debug("Setting {} to true failed, setting {} and {} to the empty string",
                        XMLConstants.FEATURE_SECURE_PROCESSING, XMLConstants.ACCESS_EXTERNAL_DTD,
                        XMLConstants.ACCESS_EXTERNAL_STYLESHEET);
                transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
                transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
            } catch (IllegalArgumentException ex) {
                throw new SAMLWrapperRuntimeException("Failed to apply security-configuration to the " +
                        "TransformerFactory", ex);
            }
        }
    }

    /**
     * Every member is static, so instances are never needed.
     */
    private SAMLWrapperUtils() {
    }

    /**
     * Translate a {@link com.priritor.samlwrapper.api.SAMLWrapper.NameIdFormat} to
     * the equivalent string defined in the specifications.
     */
    @SuppressWarnings("squid:S1301")
    public static String translateNameIdFormat(SAMLWrapper.NameIdFormat nameIdFormat) {
        // NONE yields null, which callers must treat as "no format". A null argument makes the
        // switch itself throw NullPointerException. The default branch is reached only by enum
        // constants not listed here.
        switch (nameIdFormat) {
            case NONE:
                return null;
            case UNSPECIFIED:
                return "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified";
            case EMAIL_ADDRESS:
                return "urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress";
            case X509_SUBJECT:
                return "urn:oasis:names:tc:SAML:1.1:nameid-format:x509SubjectName";
            case WINDOWS_DOMAIN_QUALIFIED_NAME:
                return "urn:oasis:names:tc:SAML:1.1:nameid-format:WindowsDomainQualifiedName";

            // SAML 2.0
            case KERBEROS:
                return "urn:oasis:names:tc:SAML:2.0:nameid-format:kerberos";
            case ENTITY:
                return "urn:oasis:names:tc:SAML:2.0:nameid-format:entity";
            case PERSISTENT:
                return "urn:oasis:names:tc:SAML:2.0:nameid-format:persistent";
            case TRANSIENT:
                return "urn:oasis:names:tc:SAML:2.0:nameid-format:transient";

            default:
                throw new SAMLWrapperRuntimeException("Unexpected nameIdFormat " + nameIdFormat, null);
        }
    }

    /**
     * Parses with OneLogin's Util and then delegates to the Document overload. Checked parse
     * failures are rethrown unchecked.
     */
    public static String prettyPrintXML(String xmlString) {
        try {
            return prettyPrintXML(Util.convertStringToDocument(xmlString));
        } catch (ParserConfigurationException | SAXException | IOException e) {
            throw  new SAMLWrapperRuntimeException("Parsing document for pretty-printing failed", e);
        }
    }

    public static String prettyPrintXML(Document xmlDocument) {
        try {
            // The StringWriter collects the serialized text, which getWriter().toString() returns
            // once transform completes.
            StreamResult result = new StreamResult(new StringWriter());
            DOMSource source = new DOMSource(xmlDocument);

            createTransformer().transform(source, result);

            return result.getWriter().toString();
        } catch (TransformerException e) {
            throw new SAMLWrapperRuntimeException("Pretty-printing xml failed", e);
        }
    }

    private static Transformer createTransformer() throws TransformerConfigurationException {
        final Transformer transformer = transformerFactory.newTransformer();
        // Output is indented by two spaces with no XML declaration, so the result begins at the
        // root element. The indent-amount key lives in the Apache Xalan property namespace.
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
        return transformer;
    }

    public static String urlEncode(@Nullable final String value)  {
        // Null passes straight through as null, so callers can encode optional values without
        // checking first.
        if (value == null) {
            return null;
        }

        try {
            // This is form encoding, so a space becomes '+'. UTF-8 is a charset every Java
            // platform must support, so the catch branch is not expected to run.
            return URLEncoder.encode(value, "UTF-8");
        } catch (final UnsupportedEncodingException e) {
            throw new IllegalArgumentException("Unsupported Encoding UTF-8");
        }
    }

    /**
     * Keys are appended raw and directly followed by the encoded value, so each key must carry its
     * own "=". Iteration follows the LinkedHashMap insertion order. Example: destination
     * "/sso?x=1" with entries "SAMLRequest=" -> "a b" and "RelayState=" -> "r" gives
     * "/sso?x=1&SAMLRequest=a+b&RelayState=r".
     */
    public static String createRedirectUrl(String destination, LinkedHashMap<String, String> parameters) {
        final StringBuilder redirectUrlBuilder = new StringBuilder(destination);
        String separator = destination.contains("?") ? "&" : "?";

        for (final Map.Entry<String, String> entry : parameters.entrySet()) {
            redirectUrlBuilder.append(separator).append(entry.getKey())
                    .append(urlEncode(entry.getValue()));
            separator = "&";
        }

        return redirectUrlBuilder.toString();
    }

    /**
     * Find the IdP configuration by using the Issuer-value.
     *
     * @throws SAMLWrapperException if no IdP configuration can be found.
     */
    @Nonnull
    public static SAMLWrapperIdpConfiguration findIdPConfiguration(@Nonnull SAMLWrapperConfiguration samlWrapperConfiguration,
                                                                   @Nonnull SAMLMessageData messageData) throws SAMLWrapperException {

        // The issuer read from the message is used as the IdP entity id. A missing match becomes a
        // checked exception carrying the message's tracker.
        SAMLWrapperIdpConfiguration idpConfiguration = samlWrapperConfiguration.getSAMLWrapperIdpConfigurationByEntityId(messageData.getIssuer());

        if (idpConfiguration == null) {
            throw new SAMLWrapperException("No IdP-configuration found for " + messageData.getIssuer(), messageData.getTracker());
        } else {
            return idpConfiguration;
        }
    }

    /**
     * Read parameter-value from string that is split by "=".
     *
     * @return Value of the parameter, url-decoded
     */
    public static String readParameterValue(@Nonnull String paramString, SAMLAuthenticationTracker tracker) throws MessageReadingException {
        // Exactly one "=" with text on both sides is accepted. "RelayState=abc" yields "abc".
        // "RelayState=" splits to a single element because split drops trailing empty strings, so
        // it is rejected. A value containing a literal "=" gives three or more parts and is
        // rejected too.
        String[] splitted = paramString.split("=");

        if (splitted.length != 2) {
            throw new MessageReadingException("Failed to read parameter " + paramString, tracker);
        }

        return Util.urlDecoder(splitted[1]);
    }

    /**
     * Validate the signature for a binary redirect-query.
     */
    public static boolean validateSignatureFromQueryString(String queryString, List<X509Certificate> certificates, SAMLAuthenticationTracker tracker) throws MessageReadingException {
        // An absent or empty query returns false rather than throwing.
        if(queryString == null || queryString.isEmpty()) {
            return false;
        } else {
            List<String> queryParts = new ArrayList<>();
            byte[] signature = null;
            String sigAlg = null;

            // The signed parameters are kept in query order and in their raw encoded form, because
            // the signature covers that exact text. The Signature parameter itself is left out.
            // Example: "SAMLRequest=abc&RelayState=xyz&SigAlg=rsa&Signature=sig" yields the signed
            // string "SAMLRequest=abc&RelayState=xyz&SigAlg=rsa".
            for(String current : queryString.split("&")) {
                if(current.startsWith("SAMLRequest") || current.startsWith("SAMLResponse") || current.startsWith("SigAlg") || current.startsWith("RelayState")) {
                    queryParts.add(current);
                }

                if(current.startsWith("Signature")) {
                    // The value is URL-decoded and then Base64-decoded. If Signature appears more
                    // than once, the last occurrence wins.
                    String signatureString = readParameterValue(current, tracker);
                    signature = Util.base64decoder(signatureString);
                }

                if(current.startsWith("SigAlg")) {
                    sigAlg = readParameterValue(current, tracker);
                }
            }

            // A missing Signature or SigAlg throws instead of returning false, so an unsigned
            // query is reported apart from a signature that fails to verify.
            if(signature == null) {
                throw new MessageReadingException("Missing Signature-parameter", tracker);
            } else if(sigAlg == null) {
                throw new MessageReadingException("Missing SigAlg-parameter", tracker);
            } else {
                final String signedString = String.join("&", queryParts);

                try {
                    // Verification of the rebuilt string against the certificate list is delegated
                    // to OneLogin's Util, and its boolean is returned. Algorithm, provider, key
                    // and signature errors become MessageReadingException with the tracker
                    // attached.
                    return Util.validateBinarySignature(signedString, signature, certificates, Util.urlDecoder(sigAlg));
                } catch (NoSuchAlgorithmException | NoSuchProviderException | InvalidKeyException | SignatureException e) {
                    throw new MessageReadingException(e, tracker);
                }
            }
        }
    }

    /**
     * Translate a {@link HttpServletRequest} into OneLogins {@link HttpRequest}
     */
    public static HttpRequest makeHttpRequest(final HttpServletRequest req) {
        // The servlet parameter map holds String arrays, while HttpRequest expects lists, so each
        // array is wrapped per parameter name.
        Map<String, List<String>> paramsAsList = new HashMap<>();

        for (final Map.Entry<String, String[]> param : req.getParameterMap().entrySet()) {
            paramsAsList.put(param.getKey(), Arrays.asList(param.getValue()));
        }

        // getRequestURL leaves out the query string, so the raw query string is passed separately,
        // keeping its original encoding.
        return new HttpRequest(req.getRequestURL().toString(), paramsAsList, req.getQueryString());
    }
}
