/*
 * Loads SAML metadata from a URL over HTTP or from an XML string, and can verify its XML signature
 * against a supplied PEM certificate. Each IdP descriptor it finds becomes one IdPMetadata record.
 * The public readMetadata overloads fetch or take the XML and parse it into a DOM. The private
 * document reader then checks the signature once for the whole document before reading each
 * IDPSSODescriptor in document order. Both HTTP clients are built once per instance and reused for
 * every fetch.
 */
package com.priritor.samlwrapper.osj;

import com.onelogin.saml2.util.Util;
import com.priritor.samlwrapper.api.CertUtil;
import com.priritor.samlwrapper.api.IdPMetadata;
import com.priritor.samlwrapper.api.SimpleIdPMetadata;
import com.priritor.samlwrapper.api.exception.CertUtilException;
import com.priritor.samlwrapper.api.exception.MetadataException;
import com.priritor.samlwrapper.api.exception.MetadataSignatureVerificationFailedException;
import com.priritor.samlwrapper.api.exception.SAMLWrapperRuntimeException;

import de.priritor.commons.cert.impl.CertUtilImpl;
import de.priritor.commons.data.MapStructuredData;
import de.priritor.commons.data.StructuredData;
import de.priritor.commons.data.StructuredDataException;

import java.io.IOException;
import java.io.StringWriter;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathExpressionException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class MetadataReader {

   private static final Logger logger = LoggerFactory.getLogger(MetadataReader.class);
   /**
    * Chosen only when a fetch passes ignoreCertIssues as true; its TLS setup comes from
    * createUnsafeOkHttpClient.
    */
   private final OkHttpClient unsafeOkHttpClient;
   private final OkHttpClient okHttpClient;

   /**
    * Used only to turn the caller's PEM text into an X509Certificate for signature checks.
    */
   private final CertUtil certUtil = new CertUtilImpl();

   public MetadataReader() {
      this.unsafeOkHttpClient = createUnsafeOkHttpClient();
      this.okHttpClient = new OkHttpClient();
   }

   @Nonnull
   public String fetchMetadataString(@Nonnull String url, boolean ignoreCertIssues) throws MetadataException {
      // The flag only selects between the two prebuilt clients; no client is created per request.
      OkHttpClient httpClient = ignoreCertIssues ? unsafeOkHttpClient : okHttpClient;
      Request request = new Request.Builder()
         .url(url)
         .build();

      // Try-with-resources closes the response on every path, including the exception paths below.
      try (Response response = httpClient.newCall(request).execute()) {
         // isSuccessful accepts only 2xx codes, so a 404 ends here with a message like
         // "HTTP-Response is not success: 404: Not Found".
         if (!response.isSuccessful()) {
            throw new MetadataException("HTTP-Response is not success: " + response.code() + ": " + response.message());
         }
         ResponseBody body = response.body();
         if (body == null) {
            throw new MetadataException("Response-body is null");
         }
         // Reads the whole body into memory as one string.
         return body.string();
      } catch (IOException e) {
         // Connection, TLS and read failures all surface as a MetadataException carrying the
         // cause.
         throw new MetadataException("HTTP-Request failed", e);
      }

   }

   @Nonnull
   public List<IdPMetadata> readMetadata(@Nonnull String source) throws MetadataException {
      // Uses the verifying HTTP client and skips signature verification entirely.
      return readMetadata(source, false, null);
   }

   @Nonnull
   public List<IdPMetadata> readMetadata(@Nonnull String source, boolean ignoreCertIssues, @Nullable String certificatePEM) throws MetadataException {
      String xml;
      if (source.startsWith("http")) {
         xml = fetchMetadataString(source, ignoreCertIssues);
      } else {
         xml = source;
      }

      try {
         X509Certificate certificate = null;
         // A null, empty or whitespace-only PEM leaves certificate null, which disables signature
         // verification below.
         if (certificatePEM != null && !certificatePEM.trim().isEmpty()) {
            certificate = certUtil.readCertificate(certificatePEM);
         }
         Document doc = Util.convertStringToDocument(xml);
         return readMetadata(doc, certificate);
      } catch (ParserConfigurationException | SAXException | IOException e) {
         throw new MetadataException("Parsing XML-string failed", e);
      } catch (CertUtilException e) {
         throw new MetadataException("Parsing Certificate-PEM failed", e);
      }
   }

   @Nonnull
   private List<IdPMetadata> readMetadata(@Nonnull Document xmlDocument, @Nullable X509Certificate certificate) throws MetadataException {

      List<IdPMetadata> metadataList = new ArrayList<>();
      NodeList idpDescriptorNodes;
      try {
         // Matches IdP descriptors anywhere in the document. This covers both a single
         // EntityDescriptor root and descriptors nested in an EntitiesDescriptor aggregate.
         idpDescriptorNodes = Util.query(xmlDocument, "//md:EntityDescriptor/md:IDPSSODescriptor");
         // The return comes before the signature check, so a document without IdPs yields an empty
         // list even when a certificate was supplied.
         if (idpDescriptorNodes.getLength() == 0) {
            return Collections.emptyList();
         }

         if (certificate != null) {
            // First tries a signature placed on an EntitiesDescriptor wrapper, which would cover
            // every IdP at once.
            boolean valid = Util.validateSign(xmlDocument, Collections.singletonList(certificate), null, null, "//md:EntitiesDescriptor/ds:Signature");
            if (!valid) {
               // The per-entity fallback is allowed only for a single IdP. With three IdPs and a
               // failing aggregate signature this throws; with one IdP its own EntityDescriptor
               // signature is checked instead.
               if (idpDescriptorNodes.getLength() > 1) {
                  throw new MetadataSignatureVerificationFailedException("Failed to check the signature on EntitiesDescriptor and there is more than one IdP in the list.");
               }
               boolean validEntity = Util.validateSign(xmlDocument, Collections.singletonList(certificate), null, null, "//md:EntityDescriptor[md:IDPSSODescriptor]/ds:Signature");
               if (!validEntity) {
                  throw new MetadataSignatureVerificationFailedException("Failed to check the validity on EntityDescriptor");
               }
            }

         }

         // One record per descriptor, in document order. A MetadataException from any descriptor
         // aborts the whole list.
         for (int i = 0; i < idpDescriptorNodes.getLength(); i++) {
            Node idpDescriptorNode = idpDescriptorNodes.item(i);
            metadataList.add(readMetadataFromIdpSsoDescriptorNode(idpDescriptorNode));

         }

         return metadataList;
      } catch (XPathExpressionException e) {
         throw new MetadataException("Parsing Metadata failed", e);
      }
   }

   @Nonnull
   private IdPMetadata readMetadataFromIdpSsoDescriptorNode(@Nonnull Node idpDescriptorNode) throws XPathExpressionException, MetadataException {
      // find entityID for this record
      String entityId = null;
      // The caller's XPath guarantees the parent is an EntityDescriptor. Only a missing entityID
      // attribute is rejected; an empty value passes.
      Node entityIDNode = idpDescriptorNode.getParentNode().getAttributes().getNamedItem("entityID");
      if (entityIDNode != null) {
         entityId = entityIDNode.getNodeValue();
      }
      if (entityId == null) {
         throw new MetadataException("No entityId found");
      }

      logger.debug("{} found in EntityDescriptor", entityId);

      // SingleSignOn URLs
      NodeList ssoNodes = Util.query(null, "./md:SingleSignOnService", idpDescriptorNode);
      // This requires at least one SSO entry, not a recognized binding, so both SSO URLs may still
      // end up null.
      if (ssoNodes.getLength() < 1) {
         throw new MetadataException("No node md:SingleSignOnService found for " + entityId);
      }

      String postBindingUrl = null;
      String redirectBindingUrl = null;
      // Every entry needs Location and Binding, even one with an ignored binding. If a binding
      // repeats, the last entry wins: POST entries A then B leave postBindingUrl as B.
      for (int i = 0; i < ssoNodes.getLength(); i++) {
         Node ssoNode = ssoNodes.item(i);
         Node locationNode = ssoNode.getAttributes().getNamedItem("Location");
         if (locationNode == null) {
            throw new MetadataException("Missing Location-attribute in md:SingleSignOnService for " + entityId);
         }
         String location = locationNode.getNodeValue();
         Node bindingNode = ssoNode.getAttributes().getNamedItem("Binding");
         if (bindingNode == null) {
            throw new MetadataException("Missing Binding-attribute in md:SingleSignOnService for " + entityId);
         }
         String binding = bindingNode.getNodeValue();
         if ("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect".equals(binding)) {
            logger.debug("{}: REDIRECT-binding-url is {}", entityId, location);
            redirectBindingUrl = location;
         } else if ("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST".equals(binding)) {
            logger.debug("{}: POST-binding-url is {}", entityId, location);
            postBindingUrl = location;
         } else {
            logger.debug("{}: Ignoring binding-type {} with location {}", entityId, binding, location);
         }
      }


      // SingleLogout-URL
      String postBindingLogoutUrl = null;
      String redirectBindingLogoutUrl = null;
      String postBindingLogoutResponseUrl = null;
      String redirectBindingLogoutResponseUrl = null;

      // Logout services are optional; with no entries all four logout values stay null.
      // ResponseLocation is optional per entry, and the last entry per binding wins as above.
      NodeList sloNodes = Util.query(null, "./md:SingleLogoutService", idpDescriptorNode);
      for (int i = 0; i < sloNodes.getLength(); i++) {
         Node sloNode = sloNodes.item(i);
         Node locationNode = sloNode.getAttributes().getNamedItem("Location");
         if (locationNode == null) {
            throw new MetadataException("Missing Location-attribute in md:SingleLogoutService for " + entityId);
         }
         String location = locationNode.getNodeValue();
         String responseLocation = null;
         Node responseLocationNode = sloNode.getAttributes().getNamedItem("ResponseLocation");
         if (responseLocationNode != null) {
            responseLocation = responseLocationNode.getNodeValue();
         }
         Node bindingNode = sloNode.getAttributes().getNamedItem("Binding");
         if (bindingNode == null) {
            throw new MetadataException("Missing Binding-attribute in md:SingleLogoutService for " + entityId);
         }
         String binding = bindingNode.getNodeValue();
         if ("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect".equals(binding)) {
            logger.debug("{}: SLO-REDIRECT-binding-url is {} response-URL is {}", entityId, location, responseLocation);
            redirectBindingLogoutUrl = location;
            redirectBindingLogoutResponseUrl = responseLocation;
         } else if ("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST".equals(binding)) {
            logger.debug("{}: SLO-POST-binding-url is {} response-URL is {}", entityId, location, responseLocation);
            postBindingLogoutUrl = location;
            postBindingLogoutResponseUrl = responseLocation;
         } else {
            logger.debug("{}: Ignoring SLO binding-type {} with location {}", entityId, binding, location);
         }
      }


      // Signing-Certificates
      List<String> idpSigningCertificates = new ArrayList<>();
      // Excludes KeyDescriptors whose use contains "encryption". A KeyDescriptor without a use
      // attribute counts as signing, because contains on the missing attribute is false and not()
      // makes it true. Certificate text is kept exactly as it appears, including any whitespace.
      NodeList keyDescriptorCertSigningNodes = Util.query(null,
         "./md:KeyDescriptor[not(contains(@use, \"encryption\"))]/ds:KeyInfo/ds:X509Data/ds:X509Certificate", idpDescriptorNode);
      for (int i = 0; i < keyDescriptorCertSigningNodes.getLength(); i++) {
         idpSigningCertificates.add(keyDescriptorCertSigningNodes.item(i).getTextContent());
      }
      if (logger.isDebugEnabled()) {
         logger.debug("{}: {} signing certificates", entityId, idpSigningCertificates.size());
      }

      // Attribute-Mapping
      Map<String, String> attributeMapping = new HashMap<>();
      // Only saml:Attribute elements directly under the IdP descriptor are read. Entries lacking
      // Name or FriendlyName are skipped, and a repeated Name overwrites the earlier mapping.
      NodeList attributeNodes = Util.query(null, "./saml:Attribute", idpDescriptorNode);
      for (int i = 0; i < attributeNodes.getLength(); i++) {
         Node attributeNode = attributeNodes.item(i);
         Node nameNode = attributeNode.getAttributes().getNamedItem("Name");
         Node friendlyNameNode = attributeNode.getAttributes().getNamedItem("FriendlyName");
         if (nameNode != null && friendlyNameNode != null) {
            attributeMapping.put(nameNode.getNodeValue(), friendlyNameNode.getNodeValue());
         }
      }
      if (logger.isDebugEnabled()) {
         logger.debug("{}: {} attribute-mappings", entityId, attributeMapping.size());
      }

      Map<String, String> organizationNames = new HashMap<>();
      // Queried from the parent EntityDescriptor, where Organization sits. Names without xml:lang
      // are dropped, and a repeated language keeps the last name.
      NodeList orgNameNodes = Util.query(null, "./md:Organization/md:OrganizationName", idpDescriptorNode.getParentNode());
      for (int i = 0; i < orgNameNodes.getLength(); i++) {
         Node orgNameNode = orgNameNodes.item(i);
         Node langNode = orgNameNode.getAttributes().getNamedItem("xml:lang");
         if (langNode != null) {
            organizationNames.put(langNode.getNodeValue(), orgNameNode.getTextContent());
         }
      }
      if (logger.isDebugEnabled()) {
         logger.debug("{}: {} org names", entityId, organizationNames.size());
      }
      // Argument order must match the SimpleIdPMetadata constructor: per binding, the logout URL
      // comes before its response URL, with POST before redirect. The structured data covers the
      // whole EntityDescriptor, not just the IdP descriptor.
      return new SimpleIdPMetadata(entityId, postBindingUrl, redirectBindingUrl, postBindingLogoutUrl,
         postBindingLogoutResponseUrl, redirectBindingLogoutUrl, redirectBindingLogoutResponseUrl,
         idpSigningCertificates, attributeMapping, organizationNames,createStructuredData(idpDescriptorNode.getParentNode()));
   }

   /**
    * Serializes the node to XML text with an identity Transformer, then reparses that text into a
    * StructuredData map. The round trip through a string exists because StructuredData is built
    * from XML text here, not from a DOM node.
    */
   MapStructuredData createStructuredData(Node node) {
      TransformerFactory tf = TransformerFactory.newInstance();
      try {
         // An empty value allows no protocol for external DTDs. Factories that do not know the
         // attribute throw IllegalArgumentException, which is ignored so serialization still runs.
         tf.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
      } catch (IllegalArgumentException e) {
         // OK, not supported
      }
      try {
         // Same rule for external stylesheets; an unsupported attribute is again ignored.
         tf.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
      } catch (IllegalArgumentException e) {
         // OK, not supported
      }

      StringWriter sw = new StringWriter();
      try {
         Transformer t = tf.newTransformer();
         t.transform(new DOMSource(node), new StreamResult(sw));
         return StructuredData.parseXml(sw.toString()).asMap();
      } catch (TransformerException e) {
         // The method declares no checked exception, so this wraps the failure in the unchecked
         // StructuredDataException. It passes through readMetadata rather than becoming a
         // MetadataException.
         throw new StructuredDataException(e);
      }
   }

   /**
    * Runs once from the constructor. Any setup failure becomes a SAMLWrapperRuntimeException, so
    * constructing a MetadataReader itself can throw.
    */
   private static OkHttpClient createUnsafeOkHttpClient() {
      try {
         // make a TrustManager that is ignoring ALL certificate-issues
         final TrustManager[] trustAllCerts = new TrustManager[]{
            new X509TrustManager() {
               @Override
               public void checkClientTrusted(X509Certificate[] chain, String authType) {
               }

               @Override
               public void checkServerTrusted(X509Certificate[] chain, String authType) {
               }

               @Override
               public X509Certificate[] getAcceptedIssuers() {
                  return new X509Certificate[]{};
               }
            }
         };

         // Install the all-trusting trust manager
         SSLContext sslContext = SSLContext.getInstance("SSL");
         sslContext.init(null, trustAllCerts, new SecureRandom());

         // Create an ssl socket factory with our all-trusting manager
         final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

         OkHttpClient.Builder builder = new OkHttpClient.Builder();
         // OkHttp's builder takes the trust manager alongside the socket factory; it is the same
         // instance the SSLContext was initialised with.
         builder.sslSocketFactory(sslSocketFactory, (X509TrustManager) trustAllCerts[0]);

         builder.hostnameVerifier((hostname, session) -> true);

         return builder.build();
      } catch (Exception e) {
         throw new SAMLWrapperRuntimeException("Creating unsafe OkHttpClient failed", e);
      }
   }

}
