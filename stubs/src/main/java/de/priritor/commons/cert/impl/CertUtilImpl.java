package de.priritor.commons.cert.impl;

import com.priritor.samlwrapper.api.CertUtil;
import com.priritor.samlwrapper.api.CertificateAndKey;
import com.priritor.samlwrapper.api.CertificateCheckResult;
import com.priritor.samlwrapper.api.CertificateCheckResultBuilder;
import com.priritor.samlwrapper.api.exception.CertUtilException;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;

/**
 * Stand-in for the maker's commons certificate utility: a working CertUtil that hands on to the
 * JDK and BouncyCastle. PEM here means bare Base64 of the DER bytes; input may also carry BEGIN/END
 * lines and line breaks.
 */
public class CertUtilImpl implements CertUtil {

   private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";
   private static final long VALIDITY_DAYS = 3650;
   private static final BouncyCastleProvider PROVIDER = new BouncyCastleProvider();

   @Override
   public CertificateAndKey createCertificate(String subjectDn) throws CertUtilException {
      KeyPair keyPair = createKeyPair();
      X509Certificate certificate = createCertificate(keyPair, subjectDn);
      return new CertificateAndKey(certificate, getPEM(certificate), keyPair.getPrivate(), encodeBase64(keyPair.getPrivate()));
   }

   @Override
   public X509Certificate createCertificate(PublicKey publicKey, PrivateKey privateKey, String subjectDn) throws CertUtilException {
      try {
         X500Name subject = new X500Name(subjectDn);
         long now = System.currentTimeMillis();
         JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(subject, new BigInteger(64, new SecureRandom()),
            new Date(now), new Date(now + TimeUnit.DAYS.toMillis(VALIDITY_DAYS)), subject, publicKey);
         return new JcaX509CertificateConverter().getCertificate(
            builder.build(new JcaContentSignerBuilder(SIGNATURE_ALGORITHM).build(privateKey)));
      } catch (Exception e) {
         throw new CertUtilException("Creating certificate for " + subjectDn + " failed", e);
      }
   }

   @Override
   public X509Certificate createCertificate(KeyPair keyPair, String subjectDn) throws CertUtilException {
      return createCertificate(keyPair.getPublic(), keyPair.getPrivate(), subjectDn);
   }

   @Override
   public KeyPair createKeyPair() throws CertUtilException {
      try {
         KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
         generator.initialize(2048);
         return generator.generateKeyPair();
      } catch (GeneralSecurityException e) {
         throw new CertUtilException("Creating key pair failed", e);
      }
   }

   @Override
   public PrivateKey readPrivateKey(String base64KeyBytes) throws CertUtilException {
      try {
         return new JcaPEMKeyConverter().getPrivateKey(PrivateKeyInfo.getInstance(decode(base64KeyBytes)));
      } catch (Exception e) {
         throw new CertUtilException("Reading private key failed", e);
      }
   }

   @Override
   public PrivateKey readPrivateKey(String base64KeyBytes, String password) throws CertUtilException {
      try {
         PKCS8EncryptedPrivateKeyInfo encrypted = new PKCS8EncryptedPrivateKeyInfo(decode(base64KeyBytes));
         PrivateKeyInfo keyInfo = encrypted.decryptPrivateKeyInfo(
            new JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider(PROVIDER).build(password.toCharArray()));
         return new JcaPEMKeyConverter().getPrivateKey(keyInfo);
      } catch (Exception e) {
         throw new CertUtilException("Reading encrypted private key failed", e);
      }
   }

   @Override
   public String encodeBase64(PrivateKey privateKey) throws CertUtilException {
      if (privateKey == null || privateKey.getEncoded() == null) {
         throw new CertUtilException("Private key cannot be encoded");
      }
      return Base64.getEncoder().encodeToString(privateKey.getEncoded());
   }

   @Override
   public String getPEM(X509Certificate cert) throws CertUtilException {
      try {
         return Base64.getEncoder().encodeToString(cert.getEncoded());
      } catch (CertificateException | NullPointerException e) {
         throw new CertUtilException("Encoding certificate failed", e);
      }
   }

   @Override
   public CertificateCheckResult check(String publicCertPEM, String privateKeyPEM) {
      CertificateCheckResultBuilder builder = new CertificateCheckResultBuilder();
      if (publicCertPEM == null || publicCertPEM.trim().isEmpty()) {
         return builder.message("No certificate set").build();
      }
      X509Certificate certificate;
      try {
         certificate = readCertificate(publicCertPEM);
      } catch (CertUtilException e) {
         return builder.message(e.getMessage() + ": " + e.getCause().getMessage()).build();
      }
      builder.certSet().readable("Subject: " + certificate.getSubjectX500Principal().getName()
         + "\nIssuer: " + certificate.getIssuerX500Principal().getName()
         + "\nValid from: " + certificate.getNotBefore()
         + "\nValid until: " + certificate.getNotAfter());
      if (privateKeyPEM == null || privateKeyPEM.trim().isEmpty()) {
         return builder.message("No private key set").build();
      }
      PrivateKey privateKey;
      try {
         privateKey = readPrivateKey(privateKeyPEM);
      } catch (CertUtilException e) {
         return builder.message(e.getMessage() + ": " + e.getCause().getMessage()).build();
      }
      builder.privateKey();
      try {
         certificate.checkValidity();
      } catch (CertificateException e) {
         return builder.message("Certificate is outside its validity period: " + e.getMessage()).build();
      }
      if (!belongTogether(certificate, privateKey)) {
         return builder.message("The private key does not belong to the certificate").build();
      }
      return builder.valid().message("Certificate and private key are valid").build();
   }

   @Override
   public X509Certificate readCertificate(String publicCertPEM) throws CertUtilException {
      try {
         CertificateFactory factory = CertificateFactory.getInstance("X.509");
         return (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(decode(publicCertPEM)));
      } catch (Exception e) {
         throw new CertUtilException("Reading certificate failed", e);
      }
   }

   /**
    * Signs a probe with the private key and verifies it with the certificate's public key.
    */
   private static boolean belongTogether(X509Certificate certificate, PrivateKey privateKey) {
      try {
         byte[] probe = "probe".getBytes(StandardCharsets.UTF_8);
         String algorithm = "SHA256with" + ("EC".equals(privateKey.getAlgorithm()) ? "ECDSA" : privateKey.getAlgorithm());
         Signature signer = Signature.getInstance(algorithm);
         signer.initSign(privateKey);
         signer.update(probe);
         byte[] signature = signer.sign();
         Signature verifier = Signature.getInstance(algorithm);
         verifier.initVerify(certificate.getPublicKey());
         verifier.update(probe);
         return verifier.verify(signature);
      } catch (GeneralSecurityException e) {
         return false;
      }
   }

   /**
    * Drops BEGIN/END lines and whitespace, then decodes the Base64.
    */
   private static byte[] decode(String pem) {
      return Base64.getDecoder().decode(pem.replaceAll("-----[^-]*-----", "").replaceAll("\\s", ""));
   }
}
