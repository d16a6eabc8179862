/*
 * Holds a generated certificate and its private key in two forms, as objects and as PEM strings;
 * all four values are set once in the constructor. CertUtil.createCertificate(String) returns this
 * type.
 */
package com.priritor.samlwrapper.api;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * A simple bag structure containing a generated certificate and keypair
 */
public class CertificateAndKey {
   private final X509Certificate certificate;
   private final String certificatePEM;
   private final PrivateKey privateKey;
   private final String privateKeyPEM;

   /**
    * Stores each argument exactly as given, including null, and does not check that a PEM string
    * encodes the matching object.
    */
   public CertificateAndKey(X509Certificate certificate,
      String certificatePEM, PrivateKey privateKey, String privateKeyPEM) {
      this.certificate = certificate;
      this.certificatePEM = certificatePEM;
      this.privateKey = privateKey;
      this.privateKeyPEM = privateKeyPEM;
   }

   public X509Certificate getCertificate() {
      return certificate;
   }

   public PrivateKey getPrivateKey() {
      return privateKey;
   }

   public String getCertificatePEM() {
      return certificatePEM;
   }

   public String getPrivateKeyPEM() {
      return privateKeyPEM;
   }
}
