/*
 * Tests additional authentication. After a normal login, the SP sends a new AuthnRequest with
 * ForceAuthn set, the test IdP answers it, and handleSAMLMessage must match the answering user
 * against the user already logged in. An answer for the same user leaves the tracker
 * REAUTHENTICATED and passes it to showAdditionalAuthenticationResult; an answer for a different
 * user throws.
 */
package com.priritor.samlwrapper.osj;

import com.priritor.samlwrapper.api.SAMLWrapper;
import com.priritor.samlwrapper.api.exception.SAMLWrapperException;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import java.util.Map;

import org.junit.Assert;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;

public class AdditionalAuthenticationTest {

	private final SamlTestSupport saml = new SamlTestSupport();

	/**
	 * Runs one request-and-answer round on a new tracker and returns that tracker. The login_hint
	 * value is passed to the IdP with the request and names the user it answers for.
	 */
	private SAMLAuthenticationTracker reauthenticate(SAMLWrapperImpl wrapper, String user) throws Exception {
		SAMLAuthenticationTracker tracker = saml.trackers.create();
		MockHttpServletResponse requestPage = new MockHttpServletResponse();
		wrapper.requestAdditionalAuthentication(saml.spRequest("GET", "/sp/reauth"), requestPage, SamlTestSupport.SP_URL, tracker);
		Assert.assertTrue(SamlTestSupport.decodedMessage(requestPage.getContentAsString()).contains("ForceAuthn=\"true\""));

		String answer = SamlTestSupport.send(saml.idp, requestPage, Map.of("login_hint", user));
		wrapper.handleSAMLMessage(saml.spRequest(answer), new MockHttpServletResponse(), saml.handlers, saml.handlers);
		return tracker;
	}

	@Test
	public void additionalAuthenticationOfTheLoggedInUser() throws Exception {
		saml.idpConfiguration.setForceAuthenticationForAdditionalAuthentication(true);
		SAMLWrapperImpl wrapper = saml.wrapper();
		saml.login(wrapper, "alice");

		SAMLAuthenticationTracker tracker = reauthenticate(wrapper, "alice");
		Assert.assertEquals(SAMLAuthenticationTracker.Status.REAUTHENTICATED, tracker.getStatus());
		Assert.assertSame(tracker, saml.handlers.shownAdditionalAuthentication);

		// Repeats the round with the response binding set to NONE and a newly built wrapper; this
		// must succeed as well.
		saml.idpConfiguration.setProtocolBindingOfResponse(SAMLWrapper.ProtocolBindingOfResponse.NONE);
		Assert.assertEquals(SAMLAuthenticationTracker.Status.REAUTHENTICATED, reauthenticate(saml.wrapper(), "alice").getStatus());

		// An answer for a user other than the logged-in one throws. The tracker attached to the
		// exception ends FAILED, and its status message names the unexpected NameID.
		SAMLWrapperException e = Assert.assertThrows(SAMLWrapperException.class, () -> reauthenticate(wrapper, "bob"));
		Assert.assertEquals(SAMLAuthenticationTracker.Status.FAILED, e.getTracker().getStatus());
		Assert.assertTrue(e.getTracker().getStatusMessage().contains("NameID bob"));
	}
}
