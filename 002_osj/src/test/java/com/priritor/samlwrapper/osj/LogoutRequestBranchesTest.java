/*
 * Tests how handleSAMLMessage answers logout requests that the IdP starts. For each one, the SAML
 * message in the answer page is decoded and its status checked. The cases are: nobody logged in, a
 * session index that does not match, a replayed request, and a request signed with another key. In
 * the last three cases the user stays logged in.
 */
package com.priritor.samlwrapper.osj;

import com.priritor.samlwrapper.api.exception.MessageIdAlreadyPresentException;
import com.priritor.samlwrapper.api.exception.MessageSignatureVerificationFailedException;

import org.junit.Assert;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;

public class LogoutRequestBranchesTest {

	private final SamlTestSupport saml = new SamlTestSupport();

	private String answerTo(SAMLWrapperImpl wrapper, String logoutRequest) throws Exception {
		MockHttpServletResponse answer = new MockHttpServletResponse();
		// The SP's LogoutResponse is written into this response as a form page.
		wrapper.handleSAMLMessage(saml.spRequest(logoutRequest), answer, saml.handlers, saml.handlers);
		return SamlTestSupport.decodedMessage(answer.getContentAsString());
	}

	@Test
	public void logoutRequestBranches() throws Exception {
		SAMLWrapperImpl wrapper = saml.wrapper();

		// nobody logged in: Success
		Assert.assertTrue(answerTo(wrapper, SamlTestSupport.idpLogoutRequest(saml.idp, "_none")).contains("status:Success"));

		// a session index the session does not have: Responder, the user stays logged in
		saml.login(wrapper, "alice");
		String otherSession = SamlTestSupport.idpLogoutRequest(saml.idp, "_other");
		Assert.assertTrue(answerTo(wrapper, otherSession).contains("status:Responder"));
		Assert.assertTrue(saml.handlers.loggedIn);

		// Sending the same request again throws, even though its first answer was only Responder.
		Assert.assertThrows(MessageIdAlreadyPresentException.class, () -> answerTo(wrapper, otherSession));

		// The session index is correct but the signing key is not: the request is rejected and the
		// user stays logged in.
		String forged = SamlTestSupport.idpLogoutRequest(SamlTestSupport.standIn(SamlTestSupport.IDP_ENTITY_ID),
				saml.handlers.loginInformation.getSessionIndex());
		Assert.assertThrows(MessageSignatureVerificationFailedException.class, () -> answerTo(wrapper, forged));
		Assert.assertTrue(saml.handlers.loggedIn);
	}
}
