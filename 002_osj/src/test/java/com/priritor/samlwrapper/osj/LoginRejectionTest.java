/*
 * Tests three ways handleSAMLMessage rejects a login response, each with its own
 * SAMLWrapperException subtype. The cases are a replay of an accepted response, a response signed
 * by an IdP with the configured entity ID but a different key, and a response from an entity ID
 * that is not configured. The first two exceptions carry a tracker; the third carries none.
 */
package com.priritor.samlwrapper.osj;

import com.priritor.samlwrapper.api.exception.MessageIdAlreadyPresentException;
import com.priritor.samlwrapper.api.exception.MessageReadingException;
import com.priritor.samlwrapper.api.exception.MessageSignatureVerificationFailedException;
import com.priritor.samlwrapper.api.exception.SAMLWrapperException;
import com.priritor.samlwrapper.stubs.StandInIdentityProvider;

import java.util.Map;

import org.junit.Assert;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;

public class LoginRejectionTest {

	private final SamlTestSupport saml = new SamlTestSupport();

	/**
	 * Sends a login request and lets the given IdP answer it.
	 */
	private String answerFrom(SAMLWrapperImpl wrapper, StandInIdentityProvider idp) throws Exception {
		MockHttpServletResponse loginPage = new MockHttpServletResponse();
		wrapper.initiateLogin(saml.spRequest("GET", "/sp/login"), loginPage, SamlTestSupport.IDP_ENTITY_ID, "/home", Map.of(),
				SamlTestSupport.SP_URL, saml.trackers.create(), null, null);
		return SamlTestSupport.send(idp, loginPage, Map.of("login_hint", "alice"));
	}

	private SAMLWrapperException rejected(SAMLWrapperImpl wrapper, String answer) {
		return Assert.assertThrows(SAMLWrapperException.class,
				() -> wrapper.handleSAMLMessage(saml.spRequest(answer), new MockHttpServletResponse(), saml.handlers, saml.handlers));
	}

	@Test
	public void rejectedResponses() throws Exception {
		SAMLWrapperImpl wrapper = saml.wrapper();

		String replayed = saml.login(wrapper, "alice");
		// Sending the same response a second time is refused by its ID. The exception's message is
		// recorded as the tracker's first exception info.
		SAMLWrapperException replay = rejected(wrapper, replayed);
		Assert.assertTrue(replay instanceof MessageIdAlreadyPresentException);
		Assert.assertEquals(replay.getMessage(), replay.getTracker().getExceptionInfos().get(0).getMessage());

		// Only the signing key differs from the configured IdP, so only the signature check can
		// catch this response.
		StandInIdentityProvider sameIdWithOtherKey = SamlTestSupport.standIn(SamlTestSupport.IDP_ENTITY_ID);
		SAMLWrapperException forged = rejected(wrapper, answerFrom(wrapper, sameIdWithOtherKey));
		Assert.assertTrue(forged instanceof MessageSignatureVerificationFailedException);
		Assert.assertFalse(forged.getTracker().getExceptionInfos().isEmpty());

		SAMLWrapperException unknown = rejected(wrapper, answerFrom(wrapper, SamlTestSupport.standIn("https://unknown.example")));
		Assert.assertTrue(unknown instanceof MessageReadingException);
		// No configured IdP matches the issuer, so the response is tied to no tracker and the
		// exception's tracker is null.
		Assert.assertNull(unknown.getTracker());
	}
}
