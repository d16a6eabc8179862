/*
 * Gathers the fields of a certificate check result through chainable setters, and build turns the
 * current state into a SimpleCertificateCheckResultImpl. Before any setter runs, the state is
 * invalid, with no certificate, no private key, readable text "no cert set" and an empty message.
 */
package com.priritor.samlwrapper.api;

public class CertificateCheckResultBuilder {
   private boolean valid = false;
   private String readable = "no cert set";
   private boolean certSet = false;
   private String message = "";
   private boolean privateKey = false;

   public CertificateCheckResultBuilder valid() {
      valid = true;
      return this;
   }

   public CertificateCheckResultBuilder privateKey() {
      privateKey = true;
      return this;
   }

   public CertificateCheckResultBuilder noPrivateKey() {
      privateKey = false;
      return this;
   }

   public CertificateCheckResultBuilder certSet() {
      certSet = true;
      return this;
   }

   public CertificateCheckResultBuilder noCertSet() {
      certSet = false;
      return this;
   }

   public CertificateCheckResultBuilder inValid() {
      valid = false;
      return this;
   }

   public CertificateCheckResultBuilder readable(String readable) {
      this.readable = readable;
      return this;
   }

   public CertificateCheckResultBuilder message(String message) {
      this.message = message;
      return this;
   }

   /**
    * Each call creates a new result from the fields as they are now, so the builder can be reused.
    * Arguments go in the constructor's order: certSet, readable, valid, privateKey, message.
    */
   public CertificateCheckResult build() {
      return new SimpleCertificateCheckResultImpl(certSet, readable, valid, privateKey, message);
   }
}
