/*
 * Tests the create, check and read operations of CertUtil, and that configuring the wrapper fails
 * when the SP private key cannot be read.
 */
package com.priritor.samlwrapper.osj;

import com.priritor.samlwrapper.api.CertUtil;
import com.priritor.samlwrapper.api.CertificateAndKey;
import com.priritor.samlwrapper.api.CertificateCheckResult;
import com.priritor.samlwrapper.api.exception.CertUtilException;
import com.priritor.samlwrapper.api.exception.SAMLWrapperConfigurationException;

import org.junit.Assert;
import org.junit.Test;

public class CertificateAndConfigurationTest {

	@Test
	public void certUtilCreatesAndChecksCertificates() throws Exception {
		CertUtil certUtil = new SAMLWrapperImpl().getCertUtil();
		CertificateAndKey created = certUtil.createCertificate("CN=sp.example");

		Assert.assertEquals("CN=sp.example", created.getCertificate().getSubjectX500Principal().getName());
		// check accepts the certificate wrapped in PEM header and footer lines. The check below
		// passes it without them, and the certificate is still reported as set.
		CertificateCheckResult valid = certUtil.check("-----BEGIN CERTIFICATE-----\n" + created.getCertificatePEM() + "\n-----END CERTIFICATE-----",
				created.getPrivateKeyPEM());
		Assert.assertTrue(valid.getMessage(), valid.isValid());
		Assert.assertTrue(valid.getReadable().contains("CN=sp.example"));

		// A newly generated private key does not belong to the certificate: both parts are
		// present, but the pair is not valid.
		CertificateCheckResult otherKey = certUtil.check(created.getCertificatePEM(), certUtil.encodeBase64(certUtil.createKeyPair().getPrivate()));
		Assert.assertFalse(otherKey.isValid());
		Assert.assertTrue(otherKey.isCertSet() && otherKey.hasPrivateKey());

		// A Base64 string that does not parse as a certificate is rejected with CertUtilException.
		Assert.assertThrows(CertUtilException.class, () -> certUtil.readCertificate("bm8gY2VydGlmaWNhdGU="));
	}

	@Test
	public void configureReadsCertificateAndKey() throws Exception {
		SamlTestSupport saml = new SamlTestSupport();
		Assert.assertNotNull(saml.wrapper().getIdPConfiguration(SamlTestSupport.IDP_ENTITY_ID, null));

		// A private key value that cannot be read makes wrapper() throw
		// SAMLWrapperConfigurationException.
		saml.privateKeyPEM = "bm8ga2V5";
		Assert.assertThrows(SAMLWrapperConfigurationException.class, saml::wrapper);
	}
}
