/*
 * Checks that ImmutableSAMLWrapperConfiguration keeps every IdP setting. The test gives one IdP a
 * specific value through each setter, builds one ImmutableSAMLWrapperConfiguration and passes it
 * to the constructor of a second one, so the values go through two rounds. It then compares every
 * getter of SAMLWrapperIdpConfiguration between the original IdP object and the copy looked up by
 * entity ID.
 */
package com.priritor.samlwrapper.api;

import com.priritor.samlwrapper.api.test.SAMLWrapperIdpConfigurationForTests;

import java.lang.reflect.Method;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class ImmutableSAMLWrapperConfigurationTest {

	@Test
	public void idpValuesSurviveTheSnapshot() throws Exception {
		// Overriding these two getters gives them specific values too, so the reflective
		// comparison below also checks that the copy carries them.
		SAMLWrapperIdpConfigurationForTests idp = new SAMLWrapperIdpConfigurationForTests() {
			@Override
			public String getRequestUrlOverride() {
				return "https://override.example/sso";
			}

			@Override
			public List<String> getAcceptedIssuers() {
				return List.of("issuer-a", "issuer-b");
			}
		};
		// Each setter below sets a distinct value. A getter whose value is lost or reset in the
		// copy fails the loop below, and the assertion message is that getter's name.
		idp.setId(7);
		idp.setWeight(3);
		idp.setName("Other");
		idp.setDescription("Other IdP");
		idp.setEntityId("https://idp.example");
		idp.setPostBindingURL("https://idp.example/post");
		idp.setRedirectBindingURL("https://idp.example/redirect");
		idp.setPostBindingLogoutURL("https://idp.example/slo-post");
		idp.setPostBindingLogoutResponseURL("https://idp.example/slo-post-response");
		idp.setRedirectBindingLogoutURL("https://idp.example/slo-redirect");
		idp.setRedirectBindingLogoutResponseURL("https://idp.example/slo-redirect-response");
		idp.setUseUrlFromRequest(true);
		idp.setCertificatePEMs(List.of("CERT1", "CERT2"));
		idp.setEnableSingleLogout(true);
		idp.setRelayStateParameterName("RS");
		idp.setSignRequests(true);
		idp.setSelectedLoginBinding(SAMLWrapper.Binding.REDIRECT);
		idp.setSelectedLogoutBinding(SAMLWrapper.Binding.REDIRECT);
		idp.setAcceptUnsignedLogoutResponse(true);
		idp.setSignLogoutResponse(true);
		idp.setNameIdFormatInRequest(SAMLWrapper.NameIdFormat.PERSISTENT);
		idp.setAcceptUnsignedLogoutRequest(true);
		idp.setAcceptLogoutRequestWithoutSessionIndex(true);
		idp.setSendLogoutResonseAfterLogoutRequest(false);
		idp.setAuthnContextComparisonType(SAMLWrapperIdpConfiguration.AuthnContextComparisonType.minimum);
		idp.setAuthnContextClassRefs(List.of("classRef"));
		idp.setAuthnContextDeclRefs(List.of("declRef"));
		idp.setProtocolBindingOfResponse(SAMLWrapper.ProtocolBindingOfResponse.REDIRECT);
		idp.setCheckCertificateValidity(true);
		idp.setValidateAudience(true);
		idp.setValidateDestination(true);
		idp.setWantAssertionsSigned(SAMLWrapperConfiguration.TrueFalseNone.FALSE);
		idp.setAuthnRequestsSigned(SAMLWrapperConfiguration.TrueFalseNone.TRUE);
		idp.setIncludeSigningCertificateInMetadata(false);
		idp.setIncludeEncryptionCertificateInMetadata(true);
		idp.setIncludeLogoutUrlInMetadata(true);
		idp.setIncludeUrlInRelayState(true);
		idp.setForceAuthenticationForAdditionalAuthentication(true);

		// The inner instance is built from single values and the outer one from the inner
		// instance. The IdP list therefore has to survive being read back through the getters.
		SAMLWrapperConfiguration config = new ImmutableSAMLWrapperConfiguration(new ImmutableSAMLWrapperConfiguration(
				"https://sp.example/post", "https://sp.example/redirect", "https://sp.example", "CERT", "KEY",
				true, true, 30, false, true, true, List.of(idp), null, true, true, true,
				SAMLWrapperConfiguration.TrueFalseNone.FALSE, SAMLWrapperConfiguration.TrueFalseNone.TRUE));

		SAMLWrapperIdpConfiguration copy = config.getSAMLWrapperIdpConfigurationByEntityId("https://idp.example");
		Assert.assertNotNull(copy);
		// getMethods on the interface lists all its public methods, so a getter added later is
		// checked automatically. Every method must take no arguments, because invoke is called
		// without any.
		for (Method getter : SAMLWrapperIdpConfiguration.class.getMethods()) {
			Assert.assertEquals(getter.getName(), getter.invoke(idp), getter.invoke(copy));
		}
		// Two of the top-level values are checked as well: a boolean flag and a TrueFalseNone
		// argument must reach their getters.
		Assert.assertTrue(config.isAttachSamlAssertionToSession());
		Assert.assertEquals(SAMLWrapperConfiguration.TrueFalseNone.TRUE, config.getAuthnRequestsSigned());
	}
}
