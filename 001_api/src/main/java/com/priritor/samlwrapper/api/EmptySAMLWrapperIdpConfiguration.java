/*
 * Supplies a fixed, stateless SAMLWrapperIdpConfiguration whose getters only return constants:
 * placeholder text for names and endpoints, -1 for id and weight, empty immutable lists, enum
 * defaults, and false for all but one boolean. Every instance answers identically and holds no
 * fields, so callers can read every property from it where no IdP has been set up. The one value
 * that is not filled in is the request URL override, which comes back null.
 */
package com.priritor.samlwrapper.api;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

public class EmptySAMLWrapperIdpConfiguration implements SAMLWrapperIdpConfiguration {

	/**
	 * Returns the same -1 as getWeight on every instance, so any two empty configurations report
	 * the same id.
	 */
	@Override
	public Integer getId() {
		return -1;
	}

	@Override
	public Integer getWeight() {
		return -1;
	}

	@Override
	public String getName() {
		return "Not Configured Yet!";
	}

	@Override
	public String getDescription() {
		return "Not Configured Yet!";
	}

	/**
	 * The only getter here that returns null. The interface marks it Nullable, and every other
	 * String getter returns the placeholder text instead.
	 */
	@Override
	public String getRequestUrlOverride() {
		return null;
	}

	@Override
	public String getPostBindingURL() {
		return "Not Configured Yet!";
	}

	@Override
	public String getEntityId() {
		return "Not Configured Yet!";
	}

	/**
	 * Collections.emptyList is immutable, so this keeps the Nonnull contract, while any attempt to
	 * add to the result throws UnsupportedOperationException.
	 */
	@Nonnull
	@Override
	public List<String> getAcceptedIssuers() {
		return Collections.emptyList();
	}

	@Override
	public String getPostBindingLogoutURL() {
		return "Not Configured Yet!";
	}

	@Override
	public String getRedirectBindingURL() {
		return "Not Configured Yet!";
	}

	@Override
	public String getRedirectBindingLogoutURL() {
		return "Not Configured Yet!";
	}

	@Override
	public List<String> getCertificatePEMs() {
		return Collections.emptyList();
	}

	@Override
	public String getRelayStateParameterName() {
		return "Not Configured Yet!";
	}

	@Override
	public String getPostBindingLogoutResponseURL() {
		return "Not Configured Yet!";
	}

	@Override
	public String getRedirectBindingLogoutResponseURL() {
		return "Not Configured Yet!";
	}

	@Override
	public boolean isSignRequests() {
		return false;
	}

	@Override
	public boolean isEnableSingleLogout() {
		return false;
	}

	/**
	 * Login and logout bindings are both POST, the same values SAMLWrapperIdpConfigurationForTests
	 * starts with.
	 */
	@Override
	public SAMLWrapper.Binding getSelectedLoginBinding() {
		return SAMLWrapper.Binding.POST;
	}

	@Override
	public SAMLWrapper.Binding getSelectedLogoutBinding() {
		return SAMLWrapper.Binding.POST;
	}

	@Override
	public SAMLWrapper.NameIdFormat getNameIdFormatInRequest() {
		return SAMLWrapper.NameIdFormat.NONE;
	}

	@Override
	public boolean isAcceptUnsignedLogoutResponse() {
		return false;
	}

	@Override
	public boolean isSignLogoutResponse() {
		return false;
	}

	@Override
	public boolean isAcceptUnsignedLogoutRequest() {
		return false;
	}

	@Override
	public boolean isAcceptLogoutRequestWithoutSessionIndex() {
		return false;
	}

	@Override
	public boolean isUseUrlFromRequest() {
		return false;
	}

	@Override
	public boolean isSendLogoutResponseAfterLogoutRequest() {
		return false;
	}

	@Override
	public AuthnContextComparisonType getAuthnContextComparisonType() {
		return AuthnContextComparisonType.none;
	}

	@Override
	public List<String> getAuthnContextClassRefs() {
		return Collections.emptyList();
	}

	@Override
	public List<String> getAuthnContextDeclRefs() {
		return Collections.emptyList();
	}

	/**
	 * NONE here, whereas SAMLWrapperIdpConfigurationForTests starts from SAME_AS_REQUEST.
	 */
	@Override
	public SAMLWrapper.ProtocolBindingOfResponse getProtocolBindingOfResponse() {
		return SAMLWrapper.ProtocolBindingOfResponse.NONE;
	}

	@Override
	public boolean isCheckCertificateValidity() {
		return false;
	}

	@Override
	public boolean isValidateAudience() {
		return false;
	}

	/**
	 * The tri-state is TRUE, while getAuthnRequestsSigned just below stays NONE.
	 */
	@Override
	public SAMLWrapperConfiguration.TrueFalseNone getWantAssertionsSigned() {
		return SAMLWrapperConfiguration.TrueFalseNone.TRUE;
	}

	@Override
	public SAMLWrapperConfiguration.TrueFalseNone getAuthnRequestsSigned() {
		return SAMLWrapperConfiguration.TrueFalseNone.NONE;
	}

	/**
	 * The only boolean getter in this class that returns true; each of the others returns false.
	 */
	@Override
	public boolean isIncludeSigningCertificateInMetadata() {
		return true;
	}
	
	@Override
	public boolean isIncludeEncryptionCertificateInMetadata() {
		return false;
	}

	@Override
	public boolean isValidateDestination() {
		return false;
	}

	@Override
	public boolean isIncludeLogoutUrlInMetadata() {
		return false;
	}

	@Override
	public boolean isIncludeUrlInRelayState() {
		return false;
	}

	@Override
	public boolean isForceAuthenticationForAdditionalAuthentication() {
		return false;
	}

}
