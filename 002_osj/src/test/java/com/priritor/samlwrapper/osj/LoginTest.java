/*
 * Runs full SP-initiated logins through SAMLWrapperImpl against the test IdP. loginWithPostBinding
 * checks the auto-submitting form, its fields and headers, and the tracker state after sending. It
 * also checks what a successful response puts into the handlers and the HTTP session.
 * loginRequestWithRedirectBinding checks the redirect URL, its query-string signature and the
 * contents of the deflated AuthnRequest, and that the response goes to the SP URL named in the
 * request.
 */
package com.priritor.samlwrapper.osj;

import com.onelogin.saml2.util.Util;
import com.priritor.samlwrapper.api.SAMLWrapper;
import com.priritor.samlwrapper.api.SAMLWrapperIdpConfiguration.AuthnContextComparisonType;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class LoginTest {

	private final SamlTestSupport saml = new SamlTestSupport();

	@Test
	public void loginWithPostBinding() throws Exception {
		saml.idpConfiguration.setSignRequests(true);
		saml.attachSamlAssertionToSession = true;
		SAMLWrapperImpl wrapper = saml.wrapper();
		SAMLAuthenticationTracker tracker = saml.trackers.create();

		MockHttpServletResponse loginPage = new MockHttpServletResponse();
		// The map entries become form fields next to SAMLRequest. The last two arguments are added
		// to the IdP URL as one query parameter.
		wrapper.initiateLogin(saml.spRequest("GET", "/sp/login"), loginPage, SamlTestSupport.IDP_ENTITY_ID, "/home", Map.of("lang", "de", "next", "/a b?c=d"),
				SamlTestSupport.SP_URL, tracker, "login_hint", "alice");

		String form = loginPage.getContentAsString();
		// That extra parameter appears in the form's action URL, not among the form fields.
		Assert.assertEquals(SamlTestSupport.IDP_URL + "/sso?login_hint=alice", SamlTestSupport.formAction(form));
		Map<String, String> fields = SamlTestSupport.formFields(form);
		// The RelayState sent is the tracker ID between dashes plus a fixed suffix, not "/home".
		// "/home" is kept in the tracker and comes back as the relay state after the response.
		Assert.assertEquals("-" + tracker.getTrackerId() + "-TRACKER", fields.get("RelayState"));
		Assert.assertEquals("de", fields.get("lang"));
		// Field values are kept as given; spaces and query characters come back intact after the
		// form is decoded.
		Assert.assertEquals("/a b?c=d", fields.get("next"));
		Assert.assertTrue(SamlTestSupport.decodedMessage(form).contains("ds:Signature"));
		// The page's inline script is allowed through a hash in the Content-Security-Policy
		// header.
		Assert.assertTrue(loginPage.getHeader("Content-Security-Policy").contains("script-src 'sha256-"));
		// After sending, the tracker holds the request ID, the original relay state and the
		// SENT_REQUEST status.
		Assert.assertNotNull(tracker.getSamlRequestId());
		Assert.assertEquals("/home", tracker.getOutgoingRelayState());
		Assert.assertEquals(SAMLAuthenticationTracker.SamlStatus.SENT_REQUEST, tracker.getSamlStatus());

		String answer = SamlTestSupport.send(saml.idp, loginPage, Map.of());
		// true means the request carried a SAML message and it was handled.
		Assert.assertTrue(wrapper.handleSAMLMessage(saml.spRequest(answer), new MockHttpServletResponse(), saml.handlers, saml.handlers));

		Assert.assertEquals("alice", saml.handlers.loginInformation.getNameId());
		Assert.assertEquals("/home", saml.handlers.loginInformation.getRelayState());
		Assert.assertEquals(List.of("alice"), saml.handlers.loginInformation.getAttributes().get("uid"));
		// The handler and the tracker receive the very same LoginInformation object.
		Assert.assertSame(saml.handlers.loginInformation, tracker.getLoginInformation());
		Assert.assertEquals("alice", saml.session.getAttribute(SAMLWrapper.SESSION_ATTRIBUTE_NAMEID));
		Assert.assertEquals(saml.handlers.loginInformation.getSessionIndex(), saml.session.getAttribute(SAMLWrapper.SESSION_ATTRIBUTE_SESSION_INDEX));
		Assert.assertEquals(SamlTestSupport.IDP_ENTITY_ID, saml.session.getAttribute(SAMLWrapper.SESSION_ATTRIBUTE_IDP));
		// Because attachSamlAssertionToSession is set, the session holds the received assertion,
		// Base64-encoded.
		Assert.assertTrue(new String(Util.base64decoder((String) saml.session.getAttribute("samlAssertion"))).contains(">alice</"));

		// A POST that carries no SAML message returns false instead of throwing.
		Assert.assertFalse(wrapper.handleSAMLMessage(saml.spRequest("POST", "/sp/saml"), new MockHttpServletResponse(), saml.handlers, saml.handlers));
	}

	@Test
	public void loginRequestWithRedirectBinding() throws Exception {
		saml.idpConfiguration.setSelectedLoginBinding(SAMLWrapper.Binding.REDIRECT);
		saml.idpConfiguration.setSignRequests(true);
		saml.idpConfiguration.setNameIdFormatInRequest(SAMLWrapper.NameIdFormat.EMAIL_ADDRESS);
		saml.idpConfiguration.setAuthnContextComparisonType(AuthnContextComparisonType.exact);
		saml.idpConfiguration.setAuthnContextClassRefs(List.of("urn:oasis:names:tc:SAML:2.0:ac:classes:Password"));
		// With useUrlFromRequest set, the spUrl argument becomes the AssertionConsumerServiceURL,
		// as the request check below confirms.
		saml.idpConfiguration.setUseUrlFromRequest(true);
		SAMLWrapperImpl wrapper = saml.wrapper();
		SAMLAuthenticationTracker tracker = saml.trackers.create();
		String spUrl = "http://localhost/sp/other";

		MockHttpServletResponse redirect = new MockHttpServletResponse();
		wrapper.initiateLogin(saml.spRequest("GET", "/sp/login"), redirect, SamlTestSupport.IDP_ENTITY_ID, "/home", Map.of(), spUrl, tracker,
				"login_hint", "alice");

		String location = redirect.getRedirectedUrl();
		// In the redirect URL, the extra login parameter comes first, followed by SAMLRequest,
		// RelayState and SigAlg.
		Assert.assertTrue(location, location.startsWith(SamlTestSupport.IDP_URL + "/sso?login_hint=alice&SAMLRequest="));
		String query = location.substring(location.indexOf("SAMLRequest="));
		Assert.assertTrue(query.contains("&RelayState=-" + tracker.getTrackerId() + "-TRACKER&SigAlg="));
		X509Certificate spCertificate = SamlTestSupport.SP_CERTIFICATE.getCertificate();
		// The signature is checked over the query string from SAMLRequest onward, using the SP
		// certificate.
		Assert.assertTrue(SAMLWrapperUtils.validateSignatureFromQueryString(query, List.of(spCertificate), tracker));

		// The regex keeps only the SAMLRequest value. That value is then URL-decoded,
		// Base64-decoded and inflated back to XML.
		String request = Util.base64decodedInflated(Util.urlDecoder(query.replaceAll("SAMLRequest=([^&]*).*", "$1")));
		Assert.assertTrue(request, request.contains("AssertionConsumerServiceURL=\"" + spUrl + "\""));
		// The request asks for an HTTP-POST response even though the request itself was sent by
		// redirect.
		Assert.assertTrue(request.contains("ProtocolBinding=\"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST\""));
		Assert.assertTrue(request.contains("Format=\"urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress\""));
		Assert.assertTrue(request.contains("Comparison=\"exact\""));
		Assert.assertTrue(request.contains(">urn:oasis:names:tc:SAML:2.0:ac:classes:Password</saml:AuthnContextClassRef>"));

		String answer = SamlTestSupport.send(saml.idp, redirect, Map.of());
		MockHttpServletRequest response = saml.spRequest(answer);
		// The IdP's answer is addressed to the URL named in the request.
		Assert.assertEquals(spUrl, response.getRequestURL().toString());
		Assert.assertTrue(wrapper.handleSAMLMessage(response, new MockHttpServletResponse(), saml.handlers, saml.handlers));
		Assert.assertEquals("alice", saml.handlers.loginInformation.getNameId());
	}
}
