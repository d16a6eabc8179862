package com.priritor.samlwrapper.api;

/**
 * Results of a certificate/private key check
 */
public interface CertificateCheckResult {
   /**
    * @return <code>true</code> if the certificate is valid
    */
   boolean isValid();

   /**
    * @return a human readable summary of the certificate
    */
   String getReadable();

   /**
    * @return <code>true</code> if a certificate is set (even if it is not valid)
    */
   boolean isCertSet();

   /**
    * @return <code>true</code> if a private key is set (even if it is not valid)
    */
   boolean hasPrivateKey();

   /**
    * @return a message explaining the validity (or lack thereof)
    */
   String getMessage();
}
