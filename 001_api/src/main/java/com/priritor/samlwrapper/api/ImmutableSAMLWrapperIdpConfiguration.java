/*
 * Copies every setting of one IdP configuration into final fields and returns them through the
 * SAMLWrapperIdpConfiguration getters. It can be built by reading another configuration through
 * that interface, or from one positional argument per setting. ImmutableSAMLWrapperConfiguration
 * uses the copy constructor for each IdP it stores and for each copy it hands out. Values are
 * stored as they arrive, with no defaults and no validation, so null strings, enums and
 * TrueFalseNone values stay null.
 */
package com.priritor.samlwrapper.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Field-by-field copy of an IdP configuration; scalar values are fixed after construction, but the
 * four string lists are returned directly by their getters.
 */
public class ImmutableSAMLWrapperIdpConfiguration implements
   SAMLWrapperIdpConfiguration {

   /**
    * id and weight are primitive ints. The copy constructor unboxes the source's Integer values,
    * and the getters box them again, so getId and getWeight never return null.
    */
   private final int id;
   private final int weight;
   private final String name;
   private final String description;
   private final String postBindingURL;
   private final String postBindingLogoutURL;
   private final String redirectBindingURL;
   private final String redirectBindingLogoutURL;
   /**
    * Each of the four lists starts empty here, and both constructors fill it with addAll. A list
    * therefore holds exactly the source elements in the source order, duplicates and null elements
    * included.
    */
   private final List<String> certificatePEMs = new ArrayList<String>();
   private final String relayStateParameterName;
   private final String entityId;
   private final boolean signRequests;
   private final boolean enableSingleLogout;
   /**
    * The binding, NameID-format and response-binding values are enum references stored as given;
    * nothing here checks that they fit together.
    */
   private final SAMLWrapper.Binding selectedLoginBinding;
   private final SAMLWrapper.Binding selectedLogoutBinding;
   private final SAMLWrapper.NameIdFormat nameIdFormatInRequest;
   private final SAMLWrapper.ProtocolBindingOfResponse protocolBindingOfResponse;
   private final boolean acceptUnsignedLogoutResponse;
   private final boolean acceptUnsignedLogoutRequest;
   private final boolean acceptLogoutRequestWithoutSessionIndex;
   private final boolean useUrlFromRequest;
   private final boolean sendLogoutResponseAfterLogoutRequest;
   /**
    * The comparison type is copied as a reference, and nothing ties it to whether the two
    * authentication-context lists below are empty.
    */
   private final AuthnContextComparisonType authnContextComparisonType;
   private final List<String> authnContextClassRefs = new ArrayList<String>();
   private final List<String> authnContextDeclRefs = new ArrayList<String>();
   private final String requestUrlOverride;
   private final String postBindingLogoutResponseURL;
   private final String redirectBindingLogoutResponseURL;
   private final List<String> acceptedIssuers = new ArrayList<String>();
   private final boolean signLogoutResponse;
   private final boolean checkCertificateValidity;
   private final boolean validateAudience;
   private final boolean validateDestination;
   /**
    * These two TrueFalseNone values are held per IdP, separately from the fields of the same names
    * in SAMLWrapperConfiguration; nothing here combines the two levels.
    */
   private final SAMLWrapperConfiguration.TrueFalseNone wantAssertionsSigned;
   private final SAMLWrapperConfiguration.TrueFalseNone authnRequestsSigned;
   private final boolean includeSigningCertificateInMetadata;
   private final boolean includeEncryptionCertificateInMetadata;
   private final boolean includeLogoutUrlInMetadata;
   private final boolean includeUrlInRelayState;
   /**
    * Every field is final, so the compiler rejects any constructor that leaves a new field
    * unassigned. Adding a setting means extending both constructors, and the copy constructor
    * needs a matching interface getter to read from.
    */
   private final boolean forceAuthenticationForAdditionalAuthentication;

   /**
    * Calls each getter of otherConfig once, in field order, and takes a snapshot of its values at
    * that moment. A null Integer from getId or getWeight throws NullPointerException on unboxing.
    * A null list from any of the four list getters throws NullPointerException from addAll.
    */
   public ImmutableSAMLWrapperIdpConfiguration(SAMLWrapperIdpConfiguration otherConfig) {
      // Unboxing happens here. For example, a source whose getId returns 7 gives a field of 7,
      // which getId returns again as Integer 7.
      this.id = otherConfig.getId();
      this.weight = otherConfig.getWeight();
      this.name = otherConfig.getName();
      this.description = otherConfig.getDescription();
      this.postBindingURL = otherConfig.getPostBindingURL();
      this.postBindingLogoutURL = otherConfig.getPostBindingLogoutURL();
      this.redirectBindingURL = otherConfig.getRedirectBindingURL();
      this.redirectBindingLogoutURL = otherConfig.getRedirectBindingLogoutURL();
      // Copies the elements rather than keeping the source list, so strings added to the source
      // list later do not appear here.
      this.certificatePEMs.addAll(otherConfig.getCertificatePEMs());
      this.relayStateParameterName = otherConfig.getRelayStateParameterName();
      this.entityId = otherConfig.getEntityId();
      this.signRequests = otherConfig.isSignRequests();
      this.enableSingleLogout = otherConfig.isEnableSingleLogout();
      this.selectedLoginBinding = otherConfig.getSelectedLoginBinding();
      this.selectedLogoutBinding = otherConfig.getSelectedLogoutBinding();
      this.nameIdFormatInRequest = otherConfig.getNameIdFormatInRequest();
      this.protocolBindingOfResponse = otherConfig.getProtocolBindingOfResponse();
      this.acceptUnsignedLogoutResponse = otherConfig.isAcceptUnsignedLogoutResponse();
      this.acceptUnsignedLogoutRequest = otherConfig.isAcceptUnsignedLogoutRequest();
      this.acceptLogoutRequestWithoutSessionIndex = otherConfig.isAcceptLogoutRequestWithoutSessionIndex();
      this.useUrlFromRequest = otherConfig.isUseUrlFromRequest();
      this.sendLogoutResponseAfterLogoutRequest = otherConfig.isSendLogoutResponseAfterLogoutRequest();
      this.authnContextComparisonType = otherConfig.getAuthnContextComparisonType();
      // Both authentication-context lists are copied element by element in their original order,
      // which keeps the order that later readers see.
      this.authnContextClassRefs.addAll(otherConfig.getAuthnContextClassRefs());
      this.authnContextDeclRefs.addAll(otherConfig.getAuthnContextDeclRefs());
      this.requestUrlOverride = otherConfig.getRequestUrlOverride();
      this.postBindingLogoutResponseURL = otherConfig.getPostBindingLogoutResponseURL();
      this.redirectBindingLogoutResponseURL = otherConfig.getRedirectBindingLogoutResponseURL();
      // acceptedIssuers is copied in the same way, so this object keeps the issuer list as it was
      // when the copy was made.
      this.acceptedIssuers.addAll(otherConfig.getAcceptedIssuers());
      this.signLogoutResponse = otherConfig.isSignLogoutResponse();
      this.checkCertificateValidity = otherConfig.isCheckCertificateValidity();
      this.validateAudience = otherConfig.isValidateAudience();
      this.validateDestination = otherConfig.isValidateDestination();
      this.wantAssertionsSigned = otherConfig.getWantAssertionsSigned();
      this.authnRequestsSigned = otherConfig.getAuthnRequestsSigned();
      this.includeSigningCertificateInMetadata = otherConfig.isIncludeSigningCertificateInMetadata();
      this.includeEncryptionCertificateInMetadata = otherConfig.isIncludeEncryptionCertificateInMetadata();
      this.includeLogoutUrlInMetadata = otherConfig.isIncludeLogoutUrlInMetadata();
      this.includeUrlInRelayState = otherConfig.isIncludeUrlInRelayState();
      this.forceAuthenticationForAdditionalAuthentication = otherConfig.isForceAuthenticationForAdditionalAuthentication();
   }

   /**
    * spConsumerUrl is accepted but never stored or read.
    */
   public ImmutableSAMLWrapperIdpConfiguration(int id, int weight, String name, String description,
                                               String postBindingURL,
                                               String postBindingLogoutURL,
                                               String redirectBindingURL,
                                               String redirectBindingLogoutURL,
                                               List<String> certificatePEMs,
                                               String relayStateParameterName,
                                               String entityId,
                                               String spConsumerUrl,
                                               boolean signRequests,
                                               boolean enableSingleLogout,
                                               SAMLWrapper.Binding selectedLoginBinding,
                                               SAMLWrapper.Binding selectedLogoutBinding,
                                               SAMLWrapper.NameIdFormat nameIdFormatInRequest,
                                               SAMLWrapper.ProtocolBindingOfResponse protocolBindingOfResponse,
                                               boolean acceptUnsignedLogoutResponse,
                                               boolean acceptUnsignedLogoutRequest,
                                               boolean acceptLogoutRequestWithoutSessionIndex,
                                               boolean useUrlFromRequest,
                                               boolean sendLogoutResponseAfterLogoutRequest,
                                               AuthnContextComparisonType authnContextComparisonType,
                                               List<String> authnContextClassRefs,
                                               List<String> authnContextDeclRefs,
                                               String requestUrlOverride,
                                               String postBindingLogoutResponseURL,
                                               String redirectBindingLogoutResponseURL,
                                               List<String> acceptedIssuers,
                                               boolean signLogoutResponse,
                                               boolean checkCertificateValidity,
                                               boolean validateAudience,
                                               boolean validateDestination,
                                               SAMLWrapperConfiguration.TrueFalseNone wantAssertionsSigned,
                                               SAMLWrapperConfiguration.TrueFalseNone authnRequestsSigned,
                                               boolean includeSigningCertificateInMetadata,
                                               boolean includeEncryptionCertificateInMetadata,
                                               boolean includeLogoutUrlInMetadata,
                                               boolean includeUrlInRelayState,
                                               boolean forceAuthenticationForAdditionalAuthentication) {
      // Assigns the arguments in parameter order. Many neighbouring parameters share the type
      // boolean or String, so a caller that swaps two of them still compiles and silently stores
      // the values in the wrong fields.
      this.id = id;
      this.weight = weight;
      this.name = name;
      this.description = description;
      this.postBindingURL = postBindingURL;
      this.postBindingLogoutURL = postBindingLogoutURL;
      this.redirectBindingURL = redirectBindingURL;
      this.redirectBindingLogoutURL = redirectBindingLogoutURL;
      // Copies the caller's list. A null certificatePEMs, authnContextClassRefs,
      // authnContextDeclRefs or acceptedIssuers argument throws NullPointerException at its
      // addAll.
      this.certificatePEMs.addAll(certificatePEMs);
      this.relayStateParameterName = relayStateParameterName;
      this.entityId = entityId;
      this.signRequests = signRequests;
      this.enableSingleLogout = enableSingleLogout;
      this.selectedLoginBinding = selectedLoginBinding;
      this.selectedLogoutBinding = selectedLogoutBinding;
      this.nameIdFormatInRequest = nameIdFormatInRequest;
      this.protocolBindingOfResponse = protocolBindingOfResponse;
      this.acceptUnsignedLogoutResponse = acceptUnsignedLogoutResponse;
      this.acceptUnsignedLogoutRequest = acceptUnsignedLogoutRequest;
      this.acceptLogoutRequestWithoutSessionIndex = acceptLogoutRequestWithoutSessionIndex;
      this.useUrlFromRequest = useUrlFromRequest;
      this.sendLogoutResponseAfterLogoutRequest = sendLogoutResponseAfterLogoutRequest;
      this.authnContextComparisonType = authnContextComparisonType;
      // Both context lists are appended to the empty lists created at declaration, so their
      // contents match the arguments element for element.
      this.authnContextClassRefs.addAll(authnContextClassRefs);
      this.authnContextDeclRefs.addAll(authnContextDeclRefs);
      this.requestUrlOverride = requestUrlOverride;
      this.postBindingLogoutResponseURL = postBindingLogoutResponseURL;
      this.redirectBindingLogoutResponseURL = redirectBindingLogoutResponseURL;
      this.acceptedIssuers.addAll(acceptedIssuers);
      this.signLogoutResponse = signLogoutResponse;
      this.checkCertificateValidity = checkCertificateValidity;
      this.validateAudience = validateAudience;
      this.validateDestination = validateDestination;
      this.wantAssertionsSigned = wantAssertionsSigned;
      this.authnRequestsSigned = authnRequestsSigned;
      this.includeSigningCertificateInMetadata = includeSigningCertificateInMetadata;
      this.includeEncryptionCertificateInMetadata = includeEncryptionCertificateInMetadata;
      this.includeLogoutUrlInMetadata = includeLogoutUrlInMetadata;
      this.includeUrlInRelayState = includeUrlInRelayState;
      this.forceAuthenticationForAdditionalAuthentication = forceAuthenticationForAdditionalAuthentication;
   }

   /**
    * Boxes the stored int, so the result is never null even when the interface type would allow
    * it.
    */
   @Override
   @Deprecated
   public Integer getId() {
      return id;
   }

   /**
    * Like getId, this boxes the stored int and never returns null.
    */
   @Override
   public Integer getWeight() {
      return weight;
   }

   @Override
   public String getName() {
      return name;
   }

   @Override
   public String getDescription() {
      return description;
   }

   @Override
   public String getPostBindingURL() {
      return postBindingURL;
   }

   @Override
   public String getEntityId() {
      return entityId;
   }

   @Override
   public String getPostBindingLogoutURL() {
      return postBindingLogoutURL;
   }

   @Override
   public String getRedirectBindingURL() {
      return redirectBindingURL;
   }

   @Override
   public String getRedirectBindingLogoutURL() {
      return redirectBindingLogoutURL;
   }

   /**
    * Returns the list field itself, so consecutive calls return the same list object.
    */
   @Override
   public List<String> getCertificatePEMs() {
      return certificatePEMs;
   }

   @Override
   public String getRelayStateParameterName() {
      return relayStateParameterName;
   }

   @Override
   public boolean isSignRequests() {
      return signRequests;
   }

   @Override
   public boolean isEnableSingleLogout() {
      return enableSingleLogout;
   }

   @Override
   public SAMLWrapper.Binding getSelectedLoginBinding() {
      return selectedLoginBinding;
   }

   @Override
   public SAMLWrapper.Binding getSelectedLogoutBinding() {
      return selectedLogoutBinding;
   }

   @Override
   public SAMLWrapper.NameIdFormat getNameIdFormatInRequest() {
      return nameIdFormatInRequest;
   }

   @Override
   public SAMLWrapper.ProtocolBindingOfResponse getProtocolBindingOfResponse() {
      return protocolBindingOfResponse;
   }

   @Override
   public boolean isAcceptUnsignedLogoutResponse() {
      return acceptUnsignedLogoutResponse;
   }

   @Override
   public boolean isAcceptUnsignedLogoutRequest() {
      return acceptUnsignedLogoutRequest;
   }

   @Override
   public boolean isAcceptLogoutRequestWithoutSessionIndex() {
      return acceptLogoutRequestWithoutSessionIndex;
   }

   @Override
   public boolean isUseUrlFromRequest() {
      return useUrlFromRequest;
   }

   @Override
   public boolean isSendLogoutResponseAfterLogoutRequest() {
      return sendLogoutResponseAfterLogoutRequest;
   }

   @Override
   public AuthnContextComparisonType getAuthnContextComparisonType() {
      return authnContextComparisonType;
   }

   /**
    * As with the other list getters, every call returns the same list object that the constructor
    * filled.
    */
   @Override
   public List<String> getAuthnContextClassRefs() {
      return authnContextClassRefs;
   }

   @Override
   public List<String> getAuthnContextDeclRefs() {
      return authnContextDeclRefs;
   }

   @Override
   public String getRequestUrlOverride() {
      return requestUrlOverride;
   }

   @Override
   public String getPostBindingLogoutResponseURL() {
      return postBindingLogoutResponseURL;
   }

   @Override
   public String getRedirectBindingLogoutResponseURL() {
      return redirectBindingLogoutResponseURL;
   }

   /**
    * Returns the issuer list filled at construction, in the order it was copied.
    */
   @Override
   public List<String> getAcceptedIssuers() {
      return acceptedIssuers;
   }

   @Override
   public boolean isSignLogoutResponse() {
      return signLogoutResponse;
   }

   @Override
   public boolean isCheckCertificateValidity() {
      return checkCertificateValidity;
   }

   @Override
   public boolean isValidateAudience() {
      return validateAudience;
   }

   @Override
   public boolean isValidateDestination() {
      return validateDestination;
   }

   @Override
   public SAMLWrapperConfiguration.TrueFalseNone getWantAssertionsSigned() {
      return wantAssertionsSigned;
   }

   @Override
   public SAMLWrapperConfiguration.TrueFalseNone getAuthnRequestsSigned() {
      return authnRequestsSigned;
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

   @Override
   public boolean isIncludeUrlInRelayState() {
      return includeUrlInRelayState;
   }

   @Override
   public boolean isForceAuthenticationForAdditionalAuthentication() {
      // The last of the forty fields, each read through one getter that returns it unchanged.
      return forceAuthenticationForAdditionalAuthentication;
   }

}
