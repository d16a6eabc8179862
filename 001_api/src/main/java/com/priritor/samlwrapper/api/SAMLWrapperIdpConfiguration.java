package com.priritor.samlwrapper.api;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Settings for one identity provider. Implementations are read through their getters only, and
 * SAMLWrapper methods look up a configuration by its getId value.
 */
public interface SAMLWrapperIdpConfiguration {

	/**
	 * Lower-case constants mirror the comparison attribute values used in SAML. NONE is an extra
	 * value that lies outside that set.
	 */
	public enum AuthnContextComparisonType {
		exact, minimum, maximum, better, none
	}

	/**
	 * The unique id of this IdP configuration. The {@link SAMLWrapper} methods
	 * expect this Integer as identification parameter of the IdP Configs.
	 * 
	 * @return The Id of this IdP Configuration
	 */
	public Integer getId();

	/**
	 * The weight of this IdP configuration.
	 * 
	 * @return The weight of this IdP Configuration
	 */
	public Integer getWeight();

	/**
	 * The human readable name of this IdP configuration.
	 * 
	 * @return The name of this IdP Configuration
	 */
	public String getName();

	/**
	 * A human readable description of this IdP configuration.
	 * 
	 * @return The description of this IdP Configuration
	 */
	public String getDescription();

	/**
	 * Override for the hostname URL.
	 * 
	 * @return Use this if you need a fixed URL instead of the one from the
	 *         actual request to avoid that the incorrect hostname from the
	 *         original request gets used in the request step of an auth flow
	 */
	@Nullable
	public String getRequestUrlOverride();

	/**
	 * 
	 * @return The HTTP-POST binding endpoint
	 */
	public String getPostBindingURL();

	/**
	 * 
	 * @return The HTTP-POST binding logout endpoint
	 */
	public String getPostBindingLogoutURL();

	/**
	 * 
	 * @return The HTTP-POST binding logout response endpoint
	 */
	public String getPostBindingLogoutResponseURL();

	/**
	 * 
	 * @return The HTTP-Redirect binding endpoint
	 */
	public String getRedirectBindingURL();

	/**
	 * 
	 * @return The HTTP-Redirect binding logout endpoint
	 */
	public String getRedirectBindingLogoutURL();

	/**
	 * 
	 * @return The HTTP-Redirect binding logout response endpoint
	 */
	public String getRedirectBindingLogoutResponseURL();

	/**
	 * Immer das aktuelle Schema, Server und Port verwenden statt den Hostnamen
	 * aus der Konfig.
	 */
	public boolean isUseUrlFromRequest();

	/**
	 * 
	 * @return A list of certificates belonging to this IdP, Certificates are
	 *         always in PEM format and the list is used for signature
	 *         validation.
	 */
	public List<String> getCertificatePEMs();

	/**
	 * 
	 * @return True if single logout should be attempted when returning from the
	 *         IdP
	 */
	public boolean isEnableSingleLogout();

	/**
	 * 
	 * @return The expected entityId of this IdP as it appears in the response
	 */
	public String getEntityId();

	/**
	 * 
	 * @return list of entityIds that should be accepted as response issuer.
	 */
	@Nonnull
	public List<String> getAcceptedIssuers();

	/**
	 * 
	 * @return The parameter that should be used when sending the state to the
	 *         IdP
	 */
	public String getRelayStateParameterName();

	/**
	 * 
	 * @return True if auth requests should be signed
	 */
	public boolean isSignRequests();

	/**
	 * Chooses which binding is used to send the login request. The POST and Redirect URL getters
	 * each supply the endpoint for one binding.
	 */
	public SAMLWrapper.Binding getSelectedLoginBinding();

	public boolean isAcceptUnsignedLogoutResponse();

	public boolean isSignLogoutResponse();

	/**
	 * Chooses which binding is used to send the logout request. It is independent of the login
	 * binding.
	 */
	public SAMLWrapper.Binding getSelectedLogoutBinding();

	public SAMLWrapper.NameIdFormat getNameIdFormatInRequest();

	public boolean isAcceptUnsignedLogoutRequest();

	/**
	 * When true, a logout request that has no SessionIndex is still accepted.
	 */
	public boolean isAcceptLogoutRequestWithoutSessionIndex();

	/**
	 * Controls whether a LogoutResponse is returned after a LogoutRequest from the IdP has been
	 * handled.
	 */
	public boolean isSendLogoutResponseAfterLogoutRequest();

	public AuthnContextComparisonType getAuthnContextComparisonType();

	/**
	 * The class refs and decl refs are both sent together with the comparison type. An empty list
	 * means no refs are sent.
	 */
	public List<String> getAuthnContextClassRefs();

	public List<String> getAuthnContextDeclRefs();

	public SAMLWrapper.ProtocolBindingOfResponse getProtocolBindingOfResponse();

	/**
	 * Set to true to activate certificate validation.
	 */
	public boolean isCheckCertificateValidity();

	/**
	 * Set to true to activate Audience validation.
	 */
	public boolean isValidateAudience();

	/**
	 * Counterpart of isValidateAudience, applied to the Destination of incoming messages.
	 */
	public boolean isValidateDestination();

	/**
	 * True-False-None tri-state.
	 */
	public SAMLWrapperConfiguration.TrueFalseNone getWantAssertionsSigned();

	/**
	 * True-False-None tri-state.
	 */
	public SAMLWrapperConfiguration.TrueFalseNone getAuthnRequestsSigned();

	/**
	 * The four metadata and relay-state flags are independent of one another. Each one only adds
	 * content when it is true.
	 */
	public boolean isIncludeSigningCertificateInMetadata();
	
	public boolean isIncludeEncryptionCertificateInMetadata();

	public boolean isIncludeLogoutUrlInMetadata();

	public boolean isIncludeUrlInRelayState();

	/**
	 * Set to true to ask the IdP for ForceAuthn when additional authentication is requested.
	 */
	public boolean isForceAuthenticationForAdditionalAuthentication();
}
