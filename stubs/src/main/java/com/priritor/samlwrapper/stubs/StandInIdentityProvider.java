/*
 * Plays the identity provider's side of SAML 2.0 single sign-on and single logout. It decodes each
 * incoming message from either binding and builds its answer as an XML string. It signs the answer
 * with a key pair made at construction and posts it back through a self-submitting form.
 * Signatures on incoming messages, including the Signature and SigAlg parameters of the Redirect
 * binding, are never checked, unlike a real identity provider, which verifies them.
 */
package com.priritor.samlwrapper.stubs;

import com.onelogin.saml2.util.Util;
import com.priritor.samlwrapper.api.CertificateAndKey;

import de.priritor.commons.cert.impl.CertUtilImpl;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Stand-in for an identity provider (IdP), a sign-in service that cannot be had here. It signs in
 * whoever the login_hint parameter names, without a password, and answers every request with a
 * signed message in an auto-submitting POST form. Paths: /metadata, /sso, /slo and /logout
 * (IdP-initiated logout).
 */
public class StandInIdentityProvider extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private static final Logger logger = LoggerFactory.getLogger(StandInIdentityProvider.class);

	private static final String RSA_SHA256 = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";
	private static final String SHA256 = "http://www.w3.org/2001/04/xmlenc#sha256";
	private static final String POST = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST";
	private static final String REDIRECT = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect";
	private static final String NAMESPACES = "xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\"";
	private static final String SUCCESS = "<samlp:Status><samlp:StatusCode Value=\"urn:oasis:names:tc:SAML:2.0:status:Success\"/></samlp:Status>";
	private static final long VALIDITY_MILLIS = 5 * 60 * 1000L;

	private final String entityId;
	private final String baseUrl;
	private final String spUrl;
	private final CertificateAndKey signingCertificate;

	/**
	 * @param entityId its own entity ID
	 * @param baseUrl the URL under which its paths are served
	 * @param spUrl the service provider's URL to which it sends logout messages
	 */
	public StandInIdentityProvider(String entityId, String baseUrl, String spUrl) throws Exception {
		this.entityId = entityId;
		this.baseUrl = baseUrl;
		this.spUrl = spUrl;
		// A new self-signed certificate is made on every construction, unlike a real identity
		// provider with a lasting key. A service provider must therefore read /metadata or
		// getCertificatePEM again after each new instance instead of keeping a configured
		// certificate.
		this.signingCertificate = new CertUtilImpl().createCertificate("CN=Stand-in IdP");
	}

	public String getCertificatePEM() {
		return signingCertificate.getCertificatePEM();
	}

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String path = req.getPathInfo() == null ? "" : req.getPathInfo();
		try {
			switch (path) {
				case "/metadata" -> {
					resp.setContentType("application/samlmetadata+xml");
					resp.getWriter().write(metadata());
				}
				case "/sso" -> singleSignOn(req, resp);
				case "/slo" -> singleLogout(req, resp);
				case "/logout" -> sendForm(resp, spUrl, "SAMLRequest", logoutRequest(req.getParameter("nameId"), req.getParameter("sessionIndex")), null);
				default -> resp.sendError(HttpServletResponse.SC_NOT_FOUND);
			}
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new ServletException(e);
		}
	}

	private String metadata() {
		return "<md:EntityDescriptor xmlns:md=\"urn:oasis:names:tc:SAML:2.0:metadata\" entityID=\"" + escape(entityId) + "\">"
				+ "<md:IDPSSODescriptor protocolSupportEnumeration=\"urn:oasis:names:tc:SAML:2.0:protocol\">"
				+ "<md:KeyDescriptor use=\"signing\"><ds:KeyInfo xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\"><ds:X509Data><ds:X509Certificate>"
				+ getCertificatePEM() + "</ds:X509Certificate></ds:X509Data></ds:KeyInfo></md:KeyDescriptor>"
				+ service("SingleLogoutService", POST, "/slo") + service("SingleLogoutService", REDIRECT, "/slo")
				+ service("SingleSignOnService", POST, "/sso") + service("SingleSignOnService", REDIRECT, "/sso")
				+ "</md:IDPSSODescriptor></md:EntityDescriptor>";
	}

	private String service(String element, String binding, String path) {
		return "<md:" + element + " Binding=\"" + binding + "\" Location=\"" + escape(baseUrl + path) + "\"/>";
	}

	private void singleSignOn(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		String nameId = req.getParameter("login_hint");
		if (nameId == null || nameId.isEmpty()) {
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "login_hint is missing");
			return;
		}
		Element authnRequest = readMessage(req, "SAMLRequest");
		String acsUrl = authnRequest.getAttribute("AssertionConsumerServiceURL");
		String requestId = authnRequest.getAttribute("ID");
		String audience = authnRequest.getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:assertion", "Issuer").item(0).getTextContent();
		logger.info("Signing in {} for {} (ForceAuthn={})", nameId, audience, authnRequest.getAttribute("ForceAuthn"));

		long now = System.currentTimeMillis();
		String notBefore = Util.formatDateTime(now - VALIDITY_MILLIS);
		String notOnOrAfter = Util.formatDateTime(now + VALIDITY_MILLIS);
		String issueInstant = Util.formatDateTime(now);
		String response = "<samlp:Response " + NAMESPACES + " ID=\"" + Util.generateUniqueID("_") + "\" Version=\"2.0\" IssueInstant=\"" + issueInstant
				+ "\" Destination=\"" + escape(acsUrl) + "\" InResponseTo=\"" + escape(requestId) + "\">"
				+ issuer() + SUCCESS
				+ "<saml:Assertion ID=\"" + Util.generateUniqueID("_") + "\" Version=\"2.0\" IssueInstant=\"" + issueInstant + "\">" + issuer()
				+ "<saml:Subject><saml:NameID Format=\"urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified\">" + escape(nameId) + "</saml:NameID>"
				+ "<saml:SubjectConfirmation Method=\"urn:oasis:names:tc:SAML:2.0:cm:bearer\"><saml:SubjectConfirmationData NotOnOrAfter=\"" + notOnOrAfter
				+ "\" Recipient=\"" + escape(acsUrl) + "\" InResponseTo=\"" + escape(requestId) + "\"/></saml:SubjectConfirmation></saml:Subject>"
				+ "<saml:Conditions NotBefore=\"" + notBefore + "\" NotOnOrAfter=\"" + notOnOrAfter + "\"><saml:AudienceRestriction><saml:Audience>"
				+ escape(audience) + "</saml:Audience></saml:AudienceRestriction></saml:Conditions>"
				+ "<saml:AuthnStatement AuthnInstant=\"" + issueInstant + "\" SessionIndex=\"" + Util.generateUniqueID("_session") + "\">"
				+ "<saml:AuthnContext><saml:AuthnContextClassRef>urn:oasis:names:tc:SAML:2.0:ac:classes:unspecified</saml:AuthnContextClassRef>"
				+ "</saml:AuthnContext></saml:AuthnStatement>"
				+ "<saml:AttributeStatement><saml:Attribute Name=\"uid\"><saml:AttributeValue>" + escape(nameId)
				+ "</saml:AttributeValue></saml:Attribute></saml:AttributeStatement></saml:Assertion></samlp:Response>";
		sendForm(resp, acsUrl, "SAMLResponse", response, req.getParameter("RelayState"));
	}

	private void singleLogout(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		if (req.getParameter("SAMLResponse") != null) {
			// the service provider's answer to an IdP-initiated logout
			String status = readMessage(req, "SAMLResponse").getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:protocol", "StatusCode")
					.item(0).getAttributes().getNamedItem("Value").getNodeValue();
			resp.setContentType("text/plain;charset=utf-8");
			resp.getWriter().write("Stand-in IdP received a LogoutResponse with status " + status + "\n");
			return;
		}
		// Every LogoutRequest is answered with Success and sent to spUrl, whatever session it
		// names. No session is kept here, so none is ended and no other service provider is told,
		// as a real identity provider would do.
		Element logoutRequest = readMessage(req, "SAMLRequest");
		String response = "<samlp:LogoutResponse " + NAMESPACES + " ID=\"" + Util.generateUniqueID("_") + "\" Version=\"2.0\" IssueInstant=\""
				+ Util.formatDateTime(System.currentTimeMillis()) + "\" Destination=\"" + escape(spUrl) + "\" InResponseTo=\""
				+ escape(logoutRequest.getAttribute("ID")) + "\">" + issuer() + SUCCESS + "</samlp:LogoutResponse>";
		sendForm(resp, spUrl, "SAMLResponse", response, req.getParameter("RelayState"));
	}

	private String logoutRequest(String nameId, String sessionIndex) {
		return "<samlp:LogoutRequest " + NAMESPACES + " ID=\"" + Util.generateUniqueID("_") + "\" Version=\"2.0\" IssueInstant=\""
				+ Util.formatDateTime(System.currentTimeMillis()) + "\" Destination=\"" + escape(spUrl) + "\">" + issuer()
				+ "<saml:NameID>" + escape(nameId) + "</saml:NameID><samlp:SessionIndex>" + escape(sessionIndex) + "</samlp:SessionIndex>"
				+ "</samlp:LogoutRequest>";
	}

	private String issuer() {
		return "<saml:Issuer>" + escape(entityId) + "</saml:Issuer>";
	}

	/**
	 * Reads a message sent with the Redirect binding (GET, deflated) or the POST binding.
	 */
	private static Element readMessage(HttpServletRequest req, String parameter) throws Exception {
		String value = req.getParameter(parameter);
		String xml = "GET".equals(req.getMethod()) ? Util.base64decodedInflated(value) : new String(Util.base64decoder(value), "UTF-8");
		return Util.convertStringToDocument(xml).getDocumentElement();
	}

	/**
	 * Signs the message and answers with a form that posts it, and the relay state, to the URL.
	 */
	private void sendForm(HttpServletResponse resp, String url, String parameter, String xml, String relayState) throws Exception {
		Document doc = Util.loadXML(xml);
		String signed = Util.addSign(doc, signingCertificate.getPrivateKey(), signingCertificate.getCertificate(), RSA_SHA256, SHA256);
		Map<String, String> fields = new LinkedHashMap<>();
		fields.put(parameter, Util.base64encoder(signed));
		if (relayState != null) {
			fields.put("RelayState", relayState);
		}
		StringBuilder html = new StringBuilder("<!DOCTYPE html><html><body><form method=\"post\" action=\"").append(escape(url)).append("\">\n");
		fields.forEach((name, value) -> html.append("<input type=\"hidden\" name=\"").append(name).append("\" value=\"").append(escape(value)).append("\"/>\n"));
		html.append("<noscript><input type=\"submit\" value=\"Continue\"/></noscript></form>")
				.append("<script>document.forms[0].submit();</script></body></html>\n");
		resp.setContentType("text/html;charset=utf-8");
		resp.getWriter().write(html.toString());
	}

	private static String escape(String value) {
		return value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
