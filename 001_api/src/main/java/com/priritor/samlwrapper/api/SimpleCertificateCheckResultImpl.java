/*
 * Stores the five values of a certificate check result, fixed at construction, and prints them as
 * a multi-line summary.
 */
package com.priritor.samlwrapper.api;

public class SimpleCertificateCheckResultImpl implements
   CertificateCheckResult {

   private final boolean valid;
   private final String readable;
   private final boolean certSet;
   private final String message;
   private final boolean privateKey;

   /**
    * Positional calls must follow the order certSet, readable, valid, privateKey, message, which
    * differs from the getter order; CertificateCheckResultBuilder.build uses this order.
    */
   public SimpleCertificateCheckResultImpl(boolean certSet,
      final String readable, final boolean valid, final boolean privateKey,
      String message) {
      this.certSet = certSet;
      this.readable = readable;
      this.valid = valid;
      this.privateKey = privateKey;
      this.message = message;
   }

   @Override
   public boolean isValid() {
      return this.valid;
   }

   @Override
   public String getReadable() {
      return this.readable;
   }

   @Override
   public boolean isCertSet() {
      return certSet;
   }

   @Override
   public boolean hasPrivateKey() {
      return privateKey;
   }

   @Override
   public String getMessage() {
      return message;
   }

   /**
    * For valid true, certSet false, privateKey true, message "ok" and readable "x", the result is
    * "Valid: true", then lines " Set:         false", " Private Key: true", " Message:     ok" and
    * " Readable:    x"; every line after the first begins with a space.
    */
   @Override
   public String toString() {
      return "Valid: " + this.valid + "\n Set:         " + this.certSet
         + "\n Private Key: " + this.privateKey + "\n Message:     "
         + this.message + "\n Readable:    " + this.readable;
   }
}
