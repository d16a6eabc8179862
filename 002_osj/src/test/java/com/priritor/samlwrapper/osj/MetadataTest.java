/*
 * Tests reading IdP metadata and writing SP metadata through SAMLWrapperImpl. Small string
 * builders compose EntityDescriptor XML with fixed namespaces, a signing and an encryption
 * KeyDescriptor, two logout endpoints, two login endpoints and an organization, and signed() adds
 * an XML signature made with a freshly created certificate. The read tests pass this XML as text,
 * serve it from a local HTTP server, or sign it, and then check the parsed IdPMetadata fields or
 * the text of the MetadataException. The create tests configure a SamlTestSupport and validate the
 * generated XML against the SAML 2.0 metadata schema before checking single attributes.
 */
package com.priritor.samlwrapper.osj;

import com.onelogin.saml2.util.SchemaFactory;
import com.onelogin.saml2.util.Util;
import com.priritor.samlwrapper.api.CertificateAndKey;
import com.priritor.samlwrapper.api.IdPMetadata;
import com.priritor.samlwrapper.api.SAMLWrapper;
import com.priritor.samlwrapper.api.SAMLWrapperConfiguration;
import com.priritor.samlwrapper.api.exception.MetadataException;
import com.priritor.samlwrapper.api.exception.MetadataSignatureVerificationFailedException;
import com.priritor.samlwrapper.api.metadata.Contact;
import com.priritor.samlwrapper.api.metadata.impl.ContactImpl;
import com.priritor.samlwrapper.api.metadata.impl.MetadataInformationImpl;
import com.priritor.samlwrapper.api.metadata.impl.OrganizationImpl;
import com.priritor.samlwrapper.api.metadata.impl.StringWithLangImpl;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;
import org.w3c.dom.Document;

public class MetadataTest {

	/**
	 * Declares the md, ds and saml prefixes on a root element; when entities are nested in an
	 * EntitiesDescriptor, they drop it with replace(MD, "") so only the outer root declares the
	 * namespaces.
	 */
	private static final String MD = "xmlns:md=\"urn:oasis:names:tc:SAML:2.0:metadata\" xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\" "
			+ "xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\"";
	private static final String POST = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST";
	private static final String REDIRECT = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect";

	/**
	 * JUnit creates a new test instance for each test method, so neither field carries state from
	 * one test into another; the plain wrapper is never configured and is used only for reading
	 * metadata and creating certificates.
	 */
	private final SamlTestSupport saml = new SamlTestSupport();
	private final SAMLWrapperImpl wrapper = new SAMLWrapperImpl();

	/**
	 * The certificate text is inserted verbatim into the element, without XML escaping.
	 */
	private static String keyDescriptor(String use, String certificatePEM) {
		return "<md:KeyDescriptor use=\"" + use + "\"><ds:KeyInfo><ds:X509Data><ds:X509Certificate>" + certificatePEM
				+ "</ds:X509Certificate></ds:X509Data></ds:KeyInfo></md:KeyDescriptor>";
	}

	/**
	 * Wraps the given content in an IDPSSODescriptor and adds an Organization with English and
	 * German names, which readIdPMetadataFromText expects as the organization name map.
	 */
	private static String entity(String entityId, String idpDescriptor) {
		return "<md:EntityDescriptor " + MD + " entityID=\"" + entityId + "\"><md:IDPSSODescriptor protocolSupportEnumeration=\""
				+ "urn:oasis:names:tc:SAML:2.0:protocol\">" + idpDescriptor + "</md:IDPSSODescriptor>"
				+ "<md:Organization><md:OrganizationName xml:lang=\"en\">Example</md:OrganizationName>"
				+ "<md:OrganizationName xml:lang=\"de\">Beispiel</md:OrganizationName><md:OrganizationDisplayName xml:lang=\"en\">Example</md:OrganizationDisplayName>"
				+ "<md:OrganizationURL xml:lang=\"en\">https://example.org</md:OrganizationURL></md:Organization></md:EntityDescriptor>";
	}

	/**
	 * Only the POST SingleLogoutService has a ResponseLocation, so the redirect logout response
	 * URL is read as null; the encryption KeyDescriptor must not turn up among the signing
	 * certificates.
	 */
	private static String idp(String entityId, String certificatePEM) {
		return entity(entityId, keyDescriptor("signing", certificatePEM) + keyDescriptor("encryption", "RU5DUllQVElPTg==")
				+ "<md:SingleLogoutService Binding=\"" + POST + "\" Location=\"https://idp.example/slo\" ResponseLocation=\"https://idp.example/slo-response\"/>"
				+ "<md:SingleLogoutService Binding=\"" + REDIRECT + "\" Location=\"https://idp.example/slo-redirect\"/>"
				+ "<md:SingleSignOnService Binding=\"" + POST + "\" Location=\"https://idp.example/sso\"/>"
				+ "<md:SingleSignOnService Binding=\"" + REDIRECT + "\" Location=\"https://idp.example/sso-redirect\"/>"
				+ "<saml:Attribute Name=\"urn:oid:0.9.2342.19200300.100.1.1\" FriendlyName=\"uid\"/>");
	}

	/**
	 * Signs the parsed document with RSA-SHA256 and a SHA-256 digest and returns the signed XML as
	 * a string.
	 */
	private static String signed(String xml, CertificateAndKey signer) throws Exception {
		return Util.addSign(Util.loadXML(xml), signer.getPrivateKey(), signer.getCertificate(), "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256",
				"http://www.w3.org/2001/04/xmlenc#sha256");
	}

	@Test
	public void readIdPMetadataFromText() throws Exception {
		// The third argument is the certificate PEM that a signature is checked against, as
		// signedMetadata shows; unsigned XML is read here with null.
		IdPMetadata metadata = wrapper.readIdPMetadata(idp("https://idp.example", "U0lHTklORw=="), false, null);

		Assert.assertEquals("https://idp.example", metadata.getEntityId());
		Assert.assertEquals("https://idp.example/sso", metadata.getPostBindingUrl());
		Assert.assertEquals("https://idp.example/sso-redirect", metadata.getRedirectBindingUrl());
		Assert.assertEquals("https://idp.example/slo", metadata.getPostBindingLogoutUrl());
		Assert.assertEquals("https://idp.example/slo-response", metadata.getPostBindingLogoutResponseUrl());
		Assert.assertEquals("https://idp.example/slo-redirect", metadata.getRedirectBindingLogoutUrl());
		// The redirect SingleLogoutService has no ResponseLocation attribute.
		Assert.assertNull(metadata.getRedirectBindingLogoutResponseUrl());
		// Only the KeyDescriptor with use="signing" is taken; the encryption certificate is left
		// out.
		Assert.assertEquals(List.of("U0lHTklORw=="), metadata.getSigningCertificates());
		Assert.assertEquals(Map.of("urn:oid:0.9.2342.19200300.100.1.1", "uid"), metadata.getAttributeMapping());
		Assert.assertEquals(Map.of("en", "Example", "de", "Beispiel"), metadata.getOrganizationNames());
		// The structured data keeps raw attribute names, so the entity ID appears under the key
		// "entityID".
		Assert.assertEquals("https://idp.example", metadata.getStructuredData().get("entityID"));
	}

	@Test
	public void readIdPMetadataFromUrl() throws Exception {
		// Port 0 lets the system choose a free port, which getAddress().getPort() reads back for
		// the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Only /metadata has a handler; any other path, such as /missing below, gets the HTTP
		// server's default 404 answer.
		server.createContext("/metadata", exchange -> {
			byte[] body = idp("https://idp.example", "U0lHTklORw==").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort();
			IdPMetadata metadata = wrapper.readIdPMetadata(url + "/metadata", false, null);
			Assert.assertEquals("https://idp.example", metadata.getEntityId());
			Assert.assertEquals("https://idp.example/sso", metadata.getPostBindingUrl());

			MetadataException notFound = Assert.assertThrows(MetadataException.class, () -> wrapper.readIdPMetadata(url + "/missing", false, null));
			// The exception message carries the HTTP status code, so a failed download can be told
			// apart from unreadable XML.
			Assert.assertTrue(notFound.getMessage(), notFound.getMessage().contains("not success: 404"));
		} finally {
			// Stopping in finally frees the port even when an assertion fails.
			server.stop(0);
		}
	}

	@Test
	public void signedMetadata() throws Exception {
		// Two unrelated certificates: metadata signed with the first must fail verification
		// against the second.
		CertificateAndKey signer = wrapper.getCertUtil().createCertificate("CN=federation");
		String other = wrapper.getCertUtil().createCertificate("CN=other").getCertificatePEM();

		String entity = signed(idp("https://idp.example", "U0lHTklORw=="), signer);
		Assert.assertEquals("https://idp.example", wrapper.readIdPMetadata(entity, false, signer.getCertificatePEM()).getEntityId());
		Assert.assertThrows(MetadataSignatureVerificationFailedException.class, () -> wrapper.readIdPMetadata(entity, false, other));

		// The signature covers the whole EntitiesDescriptor; both IdP entities lose their own
		// namespace declarations so that they inherit the root's.
		String entities = signed("<md:EntitiesDescriptor " + MD + ">" + idp("https://idp1.example", "QQ==").replace(MD, "")
				+ idp("https://idp2.example", "Qg==").replace(MD, "") + "</md:EntitiesDescriptor>", signer);
		Collection<IdPMetadata> both = wrapper.readMultipleIdPMetadata(entities, false, signer.getCertificatePEM());
		// The entities come back in document order.
		Assert.assertEquals(List.of("https://idp1.example", "https://idp2.example"), both.stream().map(IdPMetadata::getEntityId).toList());
		Assert.assertThrows(MetadataSignatureVerificationFailedException.class, () -> wrapper.readMultipleIdPMetadata(entities, false, other));

		// Only this SP descriptor is signed; it then sits next to an unsigned IdP descriptor, so
		// no signature covers the IdP entity that the reader would return, and verification must
		// fail even with the right certificate.
		String signedSp = signed("<md:EntityDescriptor " + MD + " ID=\"sp\" entityID=\"https://sp.example\"><md:SPSSODescriptor "
				+ "protocolSupportEnumeration=\"urn:oasis:names:tc:SAML:2.0:protocol\"/></md:EntityDescriptor>", signer);
		// replaceFirst drops any XML declaration from the signed string, since a declaration may
		// only stand at the start of a document.
		String unsignedIdp = "<md:EntitiesDescriptor " + MD + ">" + idp("https://idp.example", "QQ==").replace(MD, "")
				+ signedSp.replaceFirst("<\\?xml[^>]*>", "") + "</md:EntitiesDescriptor>";
		Assert.assertThrows(MetadataSignatureVerificationFailedException.class, () -> wrapper.readIdPMetadata(unsignedIdp, false, signer.getCertificatePEM()));
	}

	@Test
	public void unreadableMetadata() {
		// Each XML text maps to a fragment of the expected exception message: an SP-only entity
		// leaves no IdP, a descriptor without SingleSignOnService or with an incomplete one is
		// rejected, and a truncated tag fails to parse.
		Map<String, String> reasons = Map.of(
				"<md:EntityDescriptor " + MD + " entityID=\"https://sp.example\"><md:SPSSODescriptor protocolSupportEnumeration=\"x\"/></md:EntityDescriptor>",
				"Metadata-collection is empty",
				entity("https://idp.example", keyDescriptor("signing", "QQ==")), "No node md:SingleSignOnService",
				entity("https://idp.example", "<md:SingleSignOnService Binding=\"" + POST + "\"/>"), "Missing Location-attribute",
				entity("https://idp.example", "<md:SingleSignOnService Location=\"https://idp.example/sso\"/>"), "Missing Binding-attribute",
				"<md:EntityDescriptor", "Parsing XML-string failed");
		// Map.of has no fixed iteration order, but every case is checked on its own, so the order
		// does not matter.
		reasons.forEach((xml, reason) -> {
			MetadataException e = Assert.assertThrows(MetadataException.class, () -> wrapper.readIdPMetadata(xml, false, null));
			Assert.assertTrue(e.getMessage(), e.getMessage().contains(reason));
		});
	}

	@Test
	public void createMetadata() throws Exception {
		// "Smith & Sons" checks that the ampersand is escaped as &amp; in the generated
		// organization name.
		ContactImpl contact = new ContactImpl();
		contact.setType(Contact.Type.technical);
		contact.setCompany("Smith & Sons");
		contact.setEmailAddresses(List.of("admin@sp.example"));
		OrganizationImpl organization = new OrganizationImpl();
		organization.setNames(List.of(new StringWithLangImpl("Smith & Sons", "en")));
		organization.setDisplayNames(List.of(new StringWithLangImpl("Smith", "en")));
		organization.setUrls(List.of(new StringWithLangImpl("https://sp.example", "en")));
		MetadataInformationImpl information = new MetadataInformationImpl();
		information.setContacts(List.of(contact));
		information.setOrganization(organization);
		// Must be set before saml.wrapper(), which reads metadataInformation when it configures
		// the wrapper.
		saml.metadataInformation = information;

		// With null as the first argument, the assertion consumer Location is SP_URL, as the
		// index="0" check below expects.
		String xml = saml.wrapper().createMetadata(null, SamlTestSupport.SP_ENTITY_ID, SAMLWrapper.NO_SPECIFIC_IDP);

		Document doc = Util.loadXML(xml);
		Assert.assertTrue(xml, Util.validateXML(doc, SchemaFactory.SAML_SCHEMA_METADATA_2_0));
		Assert.assertEquals(SamlTestSupport.SP_ENTITY_ID, doc.getDocumentElement().getAttribute("entityID"));
		Assert.assertTrue(xml.contains("Location=\"" + SamlTestSupport.SP_URL + "\" index=\"0\""));
		// With SamlTestSupport's settings, WantAssertionsSigned is written, while
		// AuthnRequestsSigned is left out entirely instead of being written as false.
		Assert.assertTrue(xml.contains("WantAssertionsSigned=\"true\"") && !xml.contains("AuthnRequestsSigned"));
		Assert.assertTrue(xml.contains("use=\"signing\"") && !xml.contains("use=\"encryption\""));
		Assert.assertTrue(xml.contains(SamlTestSupport.SP_CERTIFICATE.getCertificatePEM()));
		Assert.assertTrue(xml.contains("md:SingleLogoutService"));
		Assert.assertTrue(xml.contains("<md:OrganizationName xml:lang=\"en\">Smith &amp; Sons</md:OrganizationName>"));
		Assert.assertTrue(xml.contains("<md:ContactPerson contactType=\"technical\">"));
		Assert.assertTrue(xml.contains("<md:EmailAddress>admin@sp.example</md:EmailAddress>"));
	}

	@Test
	public void createMetadataForOneIdp() throws Exception {
		// ID 5 is the value that createMetadata selects this IdP configuration by; 99 below
		// matches no configured IdP and must raise MetadataException.
		saml.idpConfiguration.setId(5);
		saml.idpConfiguration.setIncludeSigningCertificateInMetadata(false);
		saml.idpConfiguration.setIncludeEncryptionCertificateInMetadata(true);
		saml.idpConfiguration.setWantAssertionsSigned(SAMLWrapperConfiguration.TrueFalseNone.FALSE);
		saml.idpConfiguration.setAuthnRequestsSigned(SAMLWrapperConfiguration.TrueFalseNone.TRUE);
		SAMLWrapperImpl configured = saml.wrapper();

		String xml = configured.createMetadata("https://sp.example/acs", SamlTestSupport.SP_ENTITY_ID, 5);

		Assert.assertTrue(xml, Util.validateXML(Util.loadXML(xml), SchemaFactory.SAML_SCHEMA_METADATA_2_0));
		// Both flags come from this IdP's settings, and the check relies on their order in the
		// generated element.
		Assert.assertTrue(xml.contains("AuthnRequestsSigned=\"true\" WantAssertionsSigned=\"false\""));
		Assert.assertTrue(xml.contains("use=\"encryption\"") && !xml.contains("use=\"signing\""));
		Assert.assertFalse(xml.contains("md:SingleLogoutService"));
		// A given assertion consumer URL replaces SP_URL as the Location.
		Assert.assertTrue(xml.contains("Location=\"https://sp.example/acs\""));
		Assert.assertThrows(MetadataException.class, () -> configured.createMetadata(null, SamlTestSupport.SP_ENTITY_ID, 99));
	}
}
