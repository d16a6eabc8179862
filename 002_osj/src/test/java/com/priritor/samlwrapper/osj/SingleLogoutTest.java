package com.priritor.samlwrapper.osj;

import com.onelogin.saml2.util.Util;
import com.priritor.samlwrapper.api.SAMLWrapper;
import com.priritor.samlwrapper.api.exception.NoSAMLSessionException;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class SingleLogoutTest {

	private final SamlTestSupport saml = new SamlTestSupport();

	@Test
	public void spInitiatedLogoutWithRedirectBinding() throws Exception {
		// Both settings must be made before saml.wrapper() builds the configuration.
		saml.idpConfiguration.setSelectedLogoutBinding(SAMLWrapper.Binding.REDIRECT);
		saml.idpConfiguration.setRedirectBindingLogoutURL(SamlTestSupport.IDP_URL + "/slo-redirect");
		SAMLWrapperImpl wrapper = saml.wrapper();
		saml.login(wrapper, "alice");
		String sessionIndex = saml.handlers.loginInformation.getSessionIndex();
		// A fresh tracker for the logout, apart from the one used at login; its logout request ID
		// is checked below.
		SAMLAuthenticationTracker tracker = saml.trackers.create();

		MockHttpServletResponse redirect = new MockHttpServletResponse();
		wrapper.initiateSingleLogout(saml.spRequest("GET", "/sp/logout"), redirect, saml.handlers, tracker);

		// The local logout happens before the redirect is sent: the handler is logged out and the
		// IdP is removed from the session.
		Assert.assertFalse(saml.handlers.loggedIn);
		Assert.assertNull(saml.session.getAttribute(SAMLWrapper.SESSION_ATTRIBUTE_IDP));
		String location = redirect.getRedirectedUrl();
		Assert.assertTrue(location, location.startsWith(SamlTestSupport.IDP_URL + "/slo-redirect?SAMLRequest="));
		String query = location.substring(location.indexOf('?') + 1);
		// With the redirect binding the signature travels in the query string, and it is checked
		// against the SP's certificate.
		Assert.assertTrue(SAMLWrapperUtils.validateSignatureFromQueryString(query, List.of(SamlTestSupport.SP_CERTIFICATE.getCertificate()), tracker));
		// The regular expression keeps only the SAMLRequest value, which is URL-decoded,
		// Base64-decoded and then inflated, as the redirect binding deflates it.
		String request = Util.base64decodedInflated(Util.urlDecoder(query.replaceAll("SAMLRequest=([^&]*).*", "$1")));
		Assert.assertTrue(request, request.contains("ID=\"" + tracker.getSamlLogoutRequestId() + "\""));
		Assert.assertTrue(request.contains("Destination=\"" + SamlTestSupport.IDP_URL + "/slo-redirect\""));
		Assert.assertTrue(request.contains(">alice</saml:NameID>"));
		Assert.assertTrue(request.contains(">" + sessionIndex + "</samlp:SessionIndex>"));

		// the IdP is gone from the session now: a local logout only
		wrapper.initiateSingleLogout(saml.spRequest("GET", "/sp/logout"), new MockHttpServletResponse(), saml.handlers, tracker);
		// A local-only logout shows the logged-out page with no messages.
		Assert.assertEquals(List.of(), saml.handlers.loggedOutPageMessages);

		// A request without the shared session has no SAML session to log out.
		Assert.assertThrows(NoSAMLSessionException.class, () -> wrapper.initiateSingleLogout(new MockHttpServletRequest("GET", "/sp/logout"),
				new MockHttpServletResponse(), saml.handlers, tracker));
	}

	@Test
	public void logoutResponseFromTheIdp() throws Exception {
		// Without overrides the logout goes by POST, so the signature is inside the XML rather
		// than in the query.
		SAMLWrapperImpl wrapper = saml.wrapper();
		saml.login(wrapper, "alice");
		SAMLAuthenticationTracker tracker = saml.trackers.create();
		MockHttpServletResponse logoutPage = new MockHttpServletResponse();
		wrapper.initiateSingleLogout(saml.spRequest("GET", "/sp/logout"), logoutPage, saml.handlers, tracker);
		Assert.assertTrue(SamlTestSupport.decodedMessage(logoutPage.getContentAsString()).contains("ds:Signature"));

		String answer = SamlTestSupport.send(saml.idp, logoutPage, Map.of());
		Assert.assertTrue(wrapper.handleSAMLMessage(saml.spRequest(answer), new MockHttpServletResponse(), saml.handlers, saml.handlers));

		Assert.assertEquals(SAMLAuthenticationTracker.SingleLogoutStatus.SUCCESS, tracker.getSingleLogoutStatus());
		Assert.assertEquals("success", saml.handlers.loggedOutPageMessages.get(0).getMessageType());
	}

	@Test
	public void logoutRequestFromTheIdp() throws Exception {
		// The response must be signed and sent to its own response URL, separate from the /slo
		// request URL.
		saml.idpConfiguration.setSignLogoutResponse(true);
		saml.idpConfiguration.setPostBindingLogoutResponseURL(SamlTestSupport.IDP_URL + "/slo-response");
		SAMLWrapperImpl wrapper = saml.wrapper();
		saml.login(wrapper, "alice");

		MockHttpServletResponse answer = new MockHttpServletResponse();
		String logoutRequest = SamlTestSupport.idpLogoutRequest(saml.idp, saml.handlers.loginInformation.getSessionIndex());
		Assert.assertTrue(wrapper.handleSAMLMessage(saml.spRequest(logoutRequest), answer, saml.handlers, saml.handlers));

		Assert.assertFalse(saml.handlers.loggedIn);
		Assert.assertEquals(SAMLAuthenticationTracker.SamlStatus.PROCESSED_REQUEST, saml.trackers.last().getSamlStatus());
		String response = SamlTestSupport.decodedMessage(answer.getContentAsString());
		// The form posts to the ResponseLocation instead of the logout request URL.
		Assert.assertEquals(SamlTestSupport.IDP_URL + "/slo-response", SamlTestSupport.formAction(answer.getContentAsString()));
		Assert.assertTrue(response, response.contains("urn:oasis:names:tc:SAML:2.0:status:Success"));
		Assert.assertTrue(response.contains("ds:Signature"));
		// InResponseTo must equal the ID of the IdP's LogoutRequest, read from the decoded form.
		Assert.assertTrue(response.contains("InResponseTo=\"" + Util.loadXML(SamlTestSupport.decodedMessage(logoutRequest)).getDocumentElement().getAttribute("ID")));
	}
}
