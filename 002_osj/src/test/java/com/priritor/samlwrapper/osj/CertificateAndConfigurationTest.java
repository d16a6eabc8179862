package com.priritor.samlwrapper.osj;

import com.priritor.samlwrapper.api.CertUtil;
import com.priritor.samlwrapper.api.CertificateAndKey;
import com.priritor.samlwrapper.api.CertificateCheckResult;
import com.priritor.samlwrapper.api.ImmutableSAMLWrapperConfiguration;
import com.priritor.samlwrapper.api.SAMLWrapperConfiguration;
import com.priritor.samlwrapper.api.exception.CertUtilException;
import com.priritor.samlwrapper.api.exception.SAMLWrapperConfigurationException;
import com.priritor.samlwrapper.api.test.SAMLAuthenticationTrackerRepositoryForTests;
import com.priritor.samlwrapper.api.test.SAMLWrapperIdpConfigurationForTests;

import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class CertificateAndConfigurationTest {

	static SAMLWrapperConfiguration configuration(String certificatePEM, String privateKeyPEM) {
		return new ImmutableSAMLWrapperConfiguration("https://sp.example/saml", "https://sp.example/saml", "https://sp.example", certificatePEM,
				privateKeyPEM, true, true, 60, true, false, true, List.of(new SAMLWrapperIdpConfigurationForTests()), null, false, false, false,
				SAMLWrapperConfiguration.TrueFalseNone.TRUE, SAMLWrapperConfiguration.TrueFalseNone.NONE);
	}

	@Test
	public void certUtilCreatesAndChecksCertificates() throws Exception {
		CertUtil certUtil = new SAMLWrapperImpl().getCertUtil();
		CertificateAndKey created = certUtil.createCertificate("CN=sp.example");

		Assert.assertEquals("CN=sp.example", created.getCertificate().getSubjectX500Principal().getName());
		CertificateCheckResult valid = certUtil.check("-----BEGIN CERTIFICATE-----\n" + created.getCertificatePEM() + "\n-----END CERTIFICATE-----",
				created.getPrivateKeyPEM());
		Assert.assertTrue(valid.getMessage(), valid.isValid());
		Assert.assertTrue(valid.getReadable().contains("CN=sp.example"));

		CertificateCheckResult otherKey = certUtil.check(created.getCertificatePEM(), certUtil.encodeBase64(certUtil.createKeyPair().getPrivate()));
		Assert.assertFalse(otherKey.isValid());
		Assert.assertTrue(otherKey.isCertSet() && otherKey.hasPrivateKey());

		Assert.assertThrows(CertUtilException.class, () -> certUtil.readCertificate("bm8gY2VydGlmaWNhdGU="));
	}

	@Test
	public void configureReadsCertificateAndKey() throws Exception {
		CertificateAndKey created = new SAMLWrapperImpl().getCertUtil().createCertificate("CN=sp.example");
		SAMLWrapperImpl wrapper = new SAMLWrapperImpl();

		wrapper.configure(configuration(created.getCertificatePEM(), created.getPrivateKeyPEM()), new SAMLAuthenticationTrackerRepositoryForTests());

		Assert.assertThrows(SAMLWrapperConfigurationException.class, () -> wrapper.configure(configuration(created.getCertificatePEM(), "bm8ga2V5"),
				new SAMLAuthenticationTrackerRepositoryForTests()));
	}
}
