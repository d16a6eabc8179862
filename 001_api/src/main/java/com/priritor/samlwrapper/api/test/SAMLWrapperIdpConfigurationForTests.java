/*
 * Provides a mutable SAMLWrapperIdpConfiguration for tests. Each property lives in a private field
 * set to a working default, each interface getter returns its field unchanged, and most properties
 * have a setter that overwrites the field without validation. A test builds an instance, changes
 * only what it needs, and hands it to code that reads the interface. Getters read the live fields,
 * so a setter called later changes what later reads see. List setters keep the caller's list
 * object itself, so the caller's later edits to that list also show through the getter.
 */
package com.priritor.samlwrapper.api.test;

import com.priritor.samlwrapper.api.SAMLWrapper;
import com.priritor.samlwrapper.api.SAMLWrapperConfiguration;
import com.priritor.samlwrapper.api.SAMLWrapperIdpConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

public class SAMLWrapperIdpConfigurationForTests implements SAMLWrapperIdpConfiguration {

	/**
	 * Starts at 0, not the -1 of EmptySAMLWrapperIdpConfiguration, so a fresh test instance and
	 * the empty configuration report different ids.
	 */
	private Integer id = 0;

	/**
	 * Defaults to 10. setWeight accepts any Integer, including null, because nothing here checks
	 * the value.
	 */
	private Integer weight = 10;

	private String name = "Test-IdP";

	private String description = "Configuration for the Test-IdP";

	/**
	 * Initialised to null and returned as is by getRequestUrlOverride, which the interface allows
	 * to be null.
	 */
	private String requestUrlOverride = null;

	/**
	 * The login endpoints for both bindings start as the same URL, so getPostBindingURL and
	 * getRedirectBindingURL return equal strings until a setter changes one of them.
	 */
	private String postBindingURL = "https://testidp.example/itests";

	/**
	 * All four logout endpoint fields start as null, so their getters return null until the
	 * matching setter fills them.
	 */
	private String postBindingLogoutURL = null;

	private String postBindingLogoutResponseURL = null;

	private String redirectBindingURL = "https://testidp.example/itests";

	private String redirectBindingLogoutURL = null;

	private String redirectBindingLogoutResponseURL = null;

	private boolean useUrlFromRequest = false;

	/**
	 * A mutable ArrayList, so a test can add PEM strings to the list that getCertificatePEMs
	 * returns, as well as replace the list with setCertificatePEMs.
	 */
	private List<String> certificatePEMs = new ArrayList<>();

	private boolean enableSingleLogout = false;

	private String entityId = "samlIntegrationTests";
	
	/**
	 * Collections.emptyList is immutable: adding to the list that getAcceptedIssuers returns
	 * throws UnsupportedOperationException, unlike the ArrayList defaults of the other list
	 * fields.
	 */
	private List<String> acceptedIssuers = Collections.emptyList();

	/**
	 * RelayState is the default parameter name, where EmptySAMLWrapperIdpConfiguration returns
	 * placeholder text.
	 */
	private String relayStateParameterName = "RelayState";

	private boolean signRequests = false;

	private SAMLWrapper.Binding selectedLoginBinding = SAMLWrapper.Binding.POST;

	private boolean acceptUnsignedLogoutResponse = false;

	private boolean signLogoutResponse = false;

	private SAMLWrapper.Binding selectedLogoutBinding = SAMLWrapper.Binding.POST;

	private SAMLWrapper.NameIdFormat nameIdFormatInRequest = SAMLWrapper.NameIdFormat.NONE;

	private boolean acceptUnsignedLogoutRequest = false;

	private boolean acceptLogoutRequestWithoutSessionIndex = false;

	/**
	 * One of two boolean fields that start true, together with
	 * includeSigningCertificateInMetadata. EmptySAMLWrapperIdpConfiguration returns false for this
	 * property.
	 */
	private boolean sendLogoutResponseAfterLogoutRequest = true;

	private AuthnContextComparisonType authnContextComparisonType = AuthnContextComparisonType.none;

	/**
	 * Both authentication context reference lists start as empty ArrayLists, and the comparison
	 * type above starts as none.
	 */
	private List<String> authnContextClassRefs = new ArrayList<>();

	private List<String> authnContextDeclRefs = new ArrayList<>();

	/**
	 * SAME_AS_REQUEST here, while EmptySAMLWrapperIdpConfiguration returns NONE, so a test that
	 * wants NONE must call setProtocolBindingOfResponse.
	 */
	private SAMLWrapper.ProtocolBindingOfResponse protocolBindingOfResponse = SAMLWrapper.ProtocolBindingOfResponse.SAME_AS_REQUEST;

	private boolean checkCertificateValidity = false;

	/**
	 * The audience and destination fields carry an is prefix, so their setters, whose parameters
	 * share that name, must assign through this to reach the field.
	 */
	private boolean isValidateAudience = false;

	private boolean isValidateDestination = false;

	private boolean includeUrlInRelayState = false;

	/**
	 * The two tri-states start as TRUE and NONE, matching EmptySAMLWrapperIdpConfiguration.
	 */
	private SAMLWrapperConfiguration.TrueFalseNone wantAssertionsSigned = SAMLWrapperConfiguration.TrueFalseNone.TRUE;

	private SAMLWrapperConfiguration.TrueFalseNone authnRequestsSigned = SAMLWrapperConfiguration.TrueFalseNone.NONE;

	/**
	 * Starts true, as in EmptySAMLWrapperIdpConfiguration. The encryption certificate and logout
	 * URL metadata flags below start false.
	 */
	private boolean includeSigningCertificateInMetadata = true;
	
	private boolean includeEncryptionCertificateInMetadata = false;

	private boolean includeLogoutUrlInMetadata = false;

	private boolean forceAuthenticationForAdditionalAuthentication = false;

	public void setId(Integer id) {
		this.id = id;
	}

	public void setWeight(Integer weight) {
		this.weight = weight;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public String getRequestUrlOverride() {
		return requestUrlOverride;
	}

	public void setPostBindingURL(String postBindingURL) {
		this.postBindingURL = postBindingURL;
	}

	public void setPostBindingLogoutURL(String postBindingLogoutURL) {
		this.postBindingLogoutURL = postBindingLogoutURL;
	}

	public void setPostBindingLogoutResponseURL(String postBindingLogoutResponseURL) {
		this.postBindingLogoutResponseURL = postBindingLogoutResponseURL;
	}

	public void setRedirectBindingURL(String redirectBindingURL) {
		this.redirectBindingURL = redirectBindingURL;
	}

	public void setRedirectBindingLogoutURL(String redirectBindingLogoutURL) {
		this.redirectBindingLogoutURL = redirectBindingLogoutURL;
	}

	public void setRedirectBindingLogoutResponseURL(String redirectBindingLogoutResponseURL) {
		this.redirectBindingLogoutResponseURL = redirectBindingLogoutResponseURL;
	}

	public void setUseUrlFromRequest(boolean useUrlFromRequest) {
		this.useUrlFromRequest = useUrlFromRequest;
	}

	/**
	 * Keeps the given list object itself, so the caller and this configuration share one list. A
	 * null argument is stored as is and then returned by getCertificatePEMs.
	 */
	public void setCertificatePEMs(List<String> certificatePEMs) {
		this.certificatePEMs = certificatePEMs;
	}

	public void setEnableSingleLogout(boolean enableSingleLogout) {
		this.enableSingleLogout = enableSingleLogout;
	}

	public void setEntityId(String entityId) {
		this.entityId = entityId;
	}

	public void setRelayStateParameterName(String relayStateParameterName) {
		this.relayStateParameterName = relayStateParameterName;
	}

	public void setSignRequests(boolean signRequests) {
		this.signRequests = signRequests;
	}

	public void setSelectedLoginBinding(SAMLWrapper.Binding selectedLoginBinding) {
		this.selectedLoginBinding = selectedLoginBinding;
	}

	public void setAcceptUnsignedLogoutResponse(boolean acceptUnsignedLogoutResponse) {
		this.acceptUnsignedLogoutResponse = acceptUnsignedLogoutResponse;
	}

	public void setSelectedLogoutBinding(SAMLWrapper.Binding selectedLogoutBinding) {
		this.selectedLogoutBinding = selectedLogoutBinding;
	}

	@Override
	public boolean isSignLogoutResponse() {
		return signLogoutResponse;
	}

	public void setSignLogoutResponse(boolean signLogoutResponse) {
		this.signLogoutResponse = signLogoutResponse;
	}

	public void setNameIdFormatInRequest(SAMLWrapper.NameIdFormat nameIdFormatInRequest) {
		this.nameIdFormatInRequest = nameIdFormatInRequest;
	}

	public void setAcceptUnsignedLogoutRequest(boolean acceptUnsignedLogoutRequest) {
		this.acceptUnsignedLogoutRequest = acceptUnsignedLogoutRequest;
	}

	public void setAcceptLogoutRequestWithoutSessionIndex(boolean acceptLogoutRequestWithoutSessionIndex) {
		this.acceptLogoutRequestWithoutSessionIndex = acceptLogoutRequestWithoutSessionIndex;
	}

	/**
	 * The setter spells the name differently from the interface getter, which is the only way this
	 * value is read back.
	 */
	public void setSendLogoutResonseAfterLogoutRequest(boolean sendLogoutResponseAfterLogoutRequest) {
		// Assigns the field that isSendLogoutResponseAfterLogoutRequest returns. Passing false is
		// the way to turn off this field's true default.
		this.sendLogoutResponseAfterLogoutRequest = sendLogoutResponseAfterLogoutRequest;
	}

	public void setAuthnContextComparisonType(AuthnContextComparisonType authnContextComparisonType) {
		this.authnContextComparisonType = authnContextComparisonType;
	}

	/**
	 * Like setCertificatePEMs, both context reference setters store the caller's list directly,
	 * with no copy and no null check.
	 */
	public void setAuthnContextClassRefs(List<String> authnContextClassRefs) {
		this.authnContextClassRefs = authnContextClassRefs;
	}

	public void setAuthnContextDeclRefs(List<String> authnContextDeclRefs) {
		this.authnContextDeclRefs = authnContextDeclRefs;
	}

	public void setProtocolBindingOfResponse(SAMLWrapper.ProtocolBindingOfResponse protocolBindingOfResponse) {
		this.protocolBindingOfResponse = protocolBindingOfResponse;
	}

	public void setCheckCertificateValidity(boolean checkCertificateValidity) {
		this.checkCertificateValidity = checkCertificateValidity;
	}

	public void setValidateAudience(boolean isValidateAudience) {
		this.isValidateAudience = isValidateAudience;
	}

	public void setValidateDestination(boolean isValidateDestination) {
		this.isValidateDestination = isValidateDestination;
	}

	@Override
	public Integer getId() {
		return id;
	}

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
	public String getPostBindingLogoutURL() {
		return postBindingLogoutURL;
	}

	@Override
	public String getPostBindingLogoutResponseURL() {
		return postBindingLogoutResponseURL;
	}

	@Override
	public String getRedirectBindingURL() {
		return redirectBindingURL;
	}

	@Override
	public String getRedirectBindingLogoutURL() {
		return redirectBindingLogoutURL;
	}

	@Override
	public String getRedirectBindingLogoutResponseURL() {
		return redirectBindingLogoutResponseURL;
	}

	@Override
	public boolean isUseUrlFromRequest() {
		return useUrlFromRequest;
	}

	@Override
	public List<String> getCertificatePEMs() {
		return certificatePEMs;
	}

	@Override
	public boolean isEnableSingleLogout() {
		return enableSingleLogout;
	}

	@Override
	public String getEntityId() {
		return entityId;
	}
	
	/**
	 * Returns the field unchanged. The Nonnull promise holds because the field keeps its non-null
	 * initial value.
	 */
	@Nonnull
	@Override
	public List<String> getAcceptedIssuers() {
		return acceptedIssuers;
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
	public SAMLWrapper.Binding getSelectedLoginBinding() {
		return selectedLoginBinding;
	}

	@Override
	public boolean isAcceptUnsignedLogoutResponse() {
		return acceptUnsignedLogoutResponse;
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
	public boolean isAcceptUnsignedLogoutRequest() {
		return acceptUnsignedLogoutRequest;
	}

	@Override
	public boolean isAcceptLogoutRequestWithoutSessionIndex() {
		return acceptLogoutRequestWithoutSessionIndex;
	}

	/**
	 * Reads the field written by setSendLogoutResonseAfterLogoutRequest, so the value is true
	 * unless a test passed false there.
	 */
	@Override
	public boolean isSendLogoutResponseAfterLogoutRequest() {
		return sendLogoutResponseAfterLogoutRequest;
	}

	@Override
	public AuthnContextComparisonType getAuthnContextComparisonType() {
		return authnContextComparisonType;
	}

	@Override
	public List<String> getAuthnContextClassRefs() {
		return authnContextClassRefs;
	}

	@Override
	public List<String> getAuthnContextDeclRefs() {
		return authnContextDeclRefs;
	}

	@Override
	public SAMLWrapper.ProtocolBindingOfResponse getProtocolBindingOfResponse() {
		return protocolBindingOfResponse;
	}

	@Override
	public boolean isCheckCertificateValidity() {
		return checkCertificateValidity;
	}

	@Override
	public boolean isValidateAudience() {
		return isValidateAudience;
	}

	@Override
	public boolean isValidateDestination() {
		return isValidateDestination;
	}

	/**
	 * Returns the enum value as stored. It can be null only if a test passed null to
	 * setWantAssertionsSigned.
	 */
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

	public void setWantAssertionsSigned(SAMLWrapperConfiguration.TrueFalseNone wantAssertionsSigned) {
		this.wantAssertionsSigned = wantAssertionsSigned;
	}

	public void setAuthnRequestsSigned(SAMLWrapperConfiguration.TrueFalseNone authnRequestsSigned) {
		this.authnRequestsSigned = authnRequestsSigned;
	}

	public void setIncludeSigningCertificateInMetadata(boolean includeSigningCertificateInMetadata) {
		this.includeSigningCertificateInMetadata = includeSigningCertificateInMetadata;
	}
	
	public void setIncludeEncryptionCertificateInMetadata(boolean includeEncryptionCertificateInMetadata) {
		this.includeEncryptionCertificateInMetadata = includeEncryptionCertificateInMetadata;
	}

	public void setIncludeLogoutUrlInMetadata(boolean includeLogoutUrlInMetadata) {
		this.includeLogoutUrlInMetadata = includeLogoutUrlInMetadata;
	}

	@Override
	public boolean isIncludeUrlInRelayState() {
		return includeUrlInRelayState;
	}

	public void setIncludeUrlInRelayState(boolean includeUrlInRelayState) {
		this.includeUrlInRelayState = includeUrlInRelayState;
	}

	@Override
	public boolean isForceAuthenticationForAdditionalAuthentication() {
		return forceAuthenticationForAdditionalAuthentication;
	}

	/**
	 * Overwrites the false default. As with the other setters, the new value is what every later
	 * call to the matching getter returns.
	 */
	public void setForceAuthenticationForAdditionalAuthentication(boolean forceAuthenticationForAdditionalAuthentication) {
		this.forceAuthenticationForAdditionalAuthentication = forceAuthenticationForAdditionalAuthentication;
	}

}
