/*
 * Holds a SAML wrapper configuration as final fields filled at construction, plus an
 * authentication tracker repository that each instance creates for itself. There are two ways to
 * build one: copy another SAMLWrapperConfiguration through its getters, or pass every value as an
 * argument. Both routes end in the main constructor, which wraps each IdP configuration in a new
 * ImmutableSAMLWrapperIdpConfiguration and keeps the caller's order. Readers can get the first
 * IdP, find an IdP by entity ID, or get a fresh copy of the whole IdP list.
 */
package com.priritor.samlwrapper.api;

import com.priritor.samlwrapper.api.metadata.EmptyMetadataInformation;
import com.priritor.samlwrapper.api.metadata.MetadataInformation;
import com.priritor.samlwrapper.api.tracker.MapBasedSAMLAuthenticationTrackerRepository;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTrackerRepository;
import com.priritor.samlwrapper.api.tracker.SimpleSAMLAuthenticationTracker;
import com.priritor.samlwrapper.api.tracker.SimpleSAMLAuthenticationTrackerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ImmutableSAMLWrapperConfiguration implements
   SAMLWrapperConfiguration {

   private final String postBindingURL;
   private final String redirectBindingURL;
   private final String entityId;
   private final String certificatePEM;
   private final String privateKeyPEM;
   private final List<SAMLWrapperIdpConfiguration> idpConfigurations;
   private final boolean enforceResponseIDUniqueness;
   private final boolean enforceResponseValidityDates;
   private final boolean includeSigningCertificateInMetadata;
   private final boolean includeEncryptionCertificateInMetadata;
   private final boolean includeLogoutUrlInMetadata;
   private final int clockSkew;
   private final MetadataInformation metadataInformation;
   private final boolean validateSamlMessageXml;
   private final boolean acceptHolderOfKeyLikeBearer;
   private final boolean attachSamlAssertionToSession;
   private final TrueFalseNone wantAssertionsSigned;
   private final TrueFalseNone authnRequestsSigned;
   /**
    * Created by the field initializer, never taken from a constructor argument. The copy
    * constructor therefore gives the new configuration its own repository rather than the one held
    * by the configuration it copies.
    */
   private final SAMLAuthenticationTrackerRepository<SimpleSAMLAuthenticationTracker> authenticationTrackerRepository
      = new MapBasedSAMLAuthenticationTrackerRepository<SimpleSAMLAuthenticationTracker>(new SimpleSAMLAuthenticationTrackerFactory());

   /**
    * Reads each getter of other once and delegates to the main constructor. The main constructor
    * copies the returned IdP configurations again, so the result shares no IdP objects with other.
    */
   public ImmutableSAMLWrapperConfiguration(SAMLWrapperConfiguration other) {
      this(other.getPostBindingURL(), other.getRedirectBindingURL(),
         other.getEntityId(), other.getCertificatePEM(),
         other.getPrivateKeyPEM(), other.isEnforceResponseIDUniqueness(),
         other.isEnforceResponseValidityDates(), other.getClockSkew(),
         other.isIncludeSigningCertificateInMetadata(),
         other.isIncludeEncryptionCertificateInMetadata(),
         other.isIncludeLogoutUrlInMetadata(),
         other.getIdPConfigurations(),
         other.getMetadataInformation(),
         other.isValidateSamlMessageXml(),
         other.isAcceptHolderOfKeyLikeBearer(),
         other.isAttachSamlAssertionToSession(),
         other.getWantAssertionsSigned(),
         other.getAuthnRequestsSigned());
   }

   /**
    * Stores every argument without checks, except that a null metadataInformation is replaced.
    * idpConfigurations must not be null, because size() is called on it. The order of its elements
    * sets which IdP getFirstIdPConfiguration returns and which one wins a duplicate entity-ID
    * lookup.
    */
   public ImmutableSAMLWrapperConfiguration(String postBindingURL, String redirectBindingUrl,
                                            String entityId, String certificatePEM,
                                            String privateKeyPEM, boolean enforceResponseIDUniqueness,
                                            boolean enforceResponseValidityDates, int clockSkew,
                                            boolean includeSigningCertificateInMetadata,
                                            boolean includeEncryptionCertificateInMetadata,
                                            boolean includeLogoutUrlInMetadata,
                                            Collection<? extends SAMLWrapperIdpConfiguration> idpConfigurations,
                                            MetadataInformation metadataInformation,
                                            boolean validateSamlMessageXml,
                                            boolean acceptHolderOfKeyLikeBearer,
                                            boolean attachSamlAssertionToSession,
                                            TrueFalseNone wantAssertionsSigned,
                                            TrueFalseNone authnRequestsSigned) {
      this.postBindingURL = postBindingURL;
      this.redirectBindingURL = redirectBindingUrl;
      this.entityId = entityId;
      this.certificatePEM = certificatePEM;
      this.privateKeyPEM = privateKeyPEM;
      this.enforceResponseIDUniqueness = enforceResponseIDUniqueness;
      this.enforceResponseValidityDates = enforceResponseValidityDates;
      this.clockSkew = clockSkew;
      this.includeSigningCertificateInMetadata = includeSigningCertificateInMetadata;
      this.includeEncryptionCertificateInMetadata = includeEncryptionCertificateInMetadata;
      this.includeLogoutUrlInMetadata = includeLogoutUrlInMetadata;
      this.validateSamlMessageXml = validateSamlMessageXml;
      this.acceptHolderOfKeyLikeBearer = acceptHolderOfKeyLikeBearer;
      this.attachSamlAssertionToSession = attachSamlAssertionToSession;
      this.wantAssertionsSigned = wantAssertionsSigned;
      this.authnRequestsSigned = authnRequestsSigned;
      // The list is presized to the input size, and each element is copied. Later changes to the
      // caller's IdP objects therefore do not reach this configuration.
      this.idpConfigurations = new ArrayList<SAMLWrapperIdpConfiguration>(idpConfigurations.size());
      for (SAMLWrapperIdpConfiguration cfg : idpConfigurations) {
         this.idpConfigurations.add(new ImmutableSAMLWrapperIdpConfiguration(cfg));
      }
      // A null value is replaced with an EmptyMetadataInformation, so getMetadataInformation
      // never returns null.
      if (metadataInformation == null) {
         this.metadataInformation = new EmptyMetadataInformation();
      } else {
         this.metadataInformation = metadataInformation;
      }
   }

   /**
    * Builds a new list of new copies on every call. A caller that edits the returned list or its
    * elements leaves this configuration unchanged, but each call costs a full copy of every IdP
    * configuration.
    */
   @Override
   public List<SAMLWrapperIdpConfiguration> getIdPConfigurations() {
      List<SAMLWrapperIdpConfiguration> ret = new ArrayList<SAMLWrapperIdpConfiguration>(idpConfigurations.size());
      for (SAMLWrapperIdpConfiguration cfg : idpConfigurations) {
         ret.add(new ImmutableSAMLWrapperIdpConfiguration(cfg));
      }
      return ret;
   }

   @Override
   public String getPostBindingURL() {
      return postBindingURL;
   }

   @Override
   public String getRedirectBindingURL() {
      return redirectBindingURL;
   }

   @Override
   public String getEntityId() {
      return entityId;
   }

   @Override
   public String getCertificatePEM() {
      return certificatePEM;
   }

   @Override
   public String getPrivateKeyPEM() {
      return privateKeyPEM;
   }

   @Override
   public boolean isEnforceResponseIDUniqueness() {
      return enforceResponseIDUniqueness;
   }

   @Override
   public boolean isEnforceResponseValidityDates() {
      return enforceResponseValidityDates;
   }

   @Override
   public int getClockSkew() {
      return clockSkew;
   }

   @Override
   public boolean isIncludeSigningCertificateInMetadata() {
      return includeSigningCertificateInMetadata;
   }

   @Override
   public boolean isIncludeEncryptionCertificateInMetadata() {
      return includeEncryptionCertificateInMetadata;
   }

   @Override
   public boolean isIncludeLogoutUrlInMetadata() {
      return includeLogoutUrlInMetadata;
   }

   /**
    * Returns the stored instance itself, not a copy as getIdPConfigurations does. It throws
    * IllegalStateException when the configuration was built with an empty IdP collection.
    */
   @Override
   public SAMLWrapperIdpConfiguration getFirstIdPConfiguration() {
      if (idpConfigurations.isEmpty()) {
         throw new IllegalStateException("There is no IdPConfiguration");
      }
      return idpConfigurations.get(0);
   }

   /**
    * Scans the stored IdPs in list order and returns the first whose entity ID equals the
    * argument, so among duplicates the earliest wins. It returns null when nothing matches; a null
    * argument also yields null, because equals(null) is false. A stored IdP with a null entity ID
    * makes the scan throw NullPointerException when it is reached. The match is the stored
    * instance, not a copy.
    */
   @Override
   public SAMLWrapperIdpConfiguration getSAMLWrapperIdpConfigurationByEntityId(String entityID) {
      for (SAMLWrapperIdpConfiguration config : this.idpConfigurations) {
         if (config.getEntityId().equals(entityID)) {
            return config;
         }
      }
      return null;
   }

   @Override
   public MetadataInformation getMetadataInformation() {
      return metadataInformation;
   }

   @Override
   public boolean isValidateSamlMessageXml() {
      return validateSamlMessageXml;
   }

   @Override
   public boolean isAcceptHolderOfKeyLikeBearer() {
      return acceptHolderOfKeyLikeBearer;
   }

   @Override
   public boolean isAttachSamlAssertionToSession() {
      return attachSamlAssertionToSession;
   }

   @Override
   public TrueFalseNone getWantAssertionsSigned() {
      return wantAssertionsSigned;
   }

   @Override
   public TrueFalseNone getAuthnRequestsSigned() {
      return authnRequestsSigned;
   }

   /**
    * Returns the same repository object on every call, so all callers share its state.
    */
   @Override
   public SAMLAuthenticationTrackerRepository getSAMLAuthenticationTrackerRepository() {
      return authenticationTrackerRepository;
   }
}
