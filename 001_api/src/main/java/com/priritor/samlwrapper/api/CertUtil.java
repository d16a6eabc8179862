package com.priritor.samlwrapper.api;

import com.priritor.samlwrapper.api.exception.CertUtilException;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

/**
 * <p>
 * A utility to read and write certificates and keys.
 * </p>
 *
 * <p>
 * The input and output of this class is done in PEM (which is really Base64
 * encoded DER)
 * </p>
 *
 * <p>
 * Most methods will throw a CertUtilException if something went wrong.
 * </p>
 *
 */
public interface CertUtil {

   /**
    * Many-in-one method to create a certificate and its corresponding key pair
    *
    * @param subjectDn
    *           string containing the subject of the certificate, i.e. CN=X509V3
    *           Certificate
    * @return a grab-bag containing the generated certificate and keys as PEM
    *         strings and the instances of the certificate and the private key
    * @throws com.priritor.samlwrapper.api.exception.CertUtilException
    *            if something went wrong.
    */
   CertificateAndKey createCertificate(String subjectDn) throws CertUtilException;

   /**
    * Creates a certificate for the given keys
    *
    * @param publicKey
    *           public key for the certificate
    * @param privateKey
    *           private key for the certificate
    * @param subjectDn
    *           string containing the subject of the certificate, i.e. CN=X509V3
    *           Certificate
    * @throws com.priritor.samlwrapper.api.exception.CertUtilException
    *            if something went wrong.
    */
   X509Certificate createCertificate(PublicKey publicKey,
      PrivateKey privateKey, String subjectDn) throws CertUtilException;

   /**
    * Creates a certificate for the given key pair
    *
    * @param keyPair
    *           the keypair used for the certificate
    * @return a certificate based on your keypair
    * @throws com.priritor.samlwrapper.api.exception.CertUtilException
    *            if something went wrong.
    */
   X509Certificate createCertificate(KeyPair keyPair, String subjectDn) throws CertUtilException;

   /**
    * Creates a new key pair
    *
    * @return a new private and public key
    * @throws com.priritor.samlwrapper.api.exception.CertUtilException
    *            if something went wrong.
    */
   KeyPair createKeyPair() throws CertUtilException;

   /**
    * Reads a Base64 encoded private key
    *
    * @return a ready to use private key
    * @throws com.priritor.samlwrapper.api.exception.CertUtilException
    *            if something went wrong.
    */
   PrivateKey readPrivateKey(String base64KeyBytes) throws CertUtilException;

   /**
    * Reads a Base64 encoded, password protected private key
    *
    * @return a ready to use private key
    * @throws com.priritor.samlwrapper.api.exception.CertUtilException
    *            if something went wrong.
    */
   PrivateKey readPrivateKey(String base64KeyBytes, String password) throws CertUtilException;

   /**
    * Encodes the private key as Base64 text; per the interface contract, failures are reported as
    * a CertUtilException rather than returning null.
    */
   String encodeBase64(PrivateKey privateKey) throws CertUtilException;

   /**
    * Converts an X509Certificate to the Base64 PEM format, and strip out the
    * preceding and trailing sections leaving only the Base64 encoded text.
    *
    * @param cert
    *           to be converted
    * @return a BASE64 encoded X509Certificate
    * @throws CertUtilException
    */
   String getPEM(X509Certificate cert) throws CertUtilException;

   /**
    * Checks the passed PEM strings and returns a proper readable information
    *
    * @return CertificateCheckResult containing information on the cert
    */
   CertificateCheckResult check(String publicCertPEM, String privateKeyPEM);

   /**
    * Reads a certificate from a base64 encoded PEM string
    *
    * @param publicCertPEM
    *           base64 encoded certificate in PEM format
    * @return the concreted X509Certificate object
    * @throws CertUtilException
    */
   X509Certificate readCertificate(String publicCertPEM)
      throws CertUtilException;
}
