package com.priritor.samlwrapper.api;

import com.priritor.samlwrapper.api.metadata.MetadataInformation;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTrackerRepository;

import java.util.List;

/**
 * Global settings of the service provider and the list of its IdP configurations. Implementations
 * are read through their getters only.
 */
public interface SAMLWrapperConfiguration {

	/**
	 * Tri-state for metadata attributes: NONE leaves the attribute out.
	 */
	public enum TrueFalseNone {
		/**
		 * TRUE and FALSE write the attribute with that value.
		 */
		TRUE, FALSE, NONE
	}

	/**
	 * Every IdP the service provider knows; an incoming message whose IdP is not among them cannot
	 * be read.
	 */
	public List<SAMLWrapperIdpConfiguration> getIdPConfigurations();

	public SAMLWrapperIdpConfiguration getFirstIdPConfiguration();

	/**
	 * @return the IdP configuration with this entity ID, or null if there is none
	 */
	public SAMLWrapperIdpConfiguration getSAMLWrapperIdpConfigurationByEntityId(String entityID);

	/**
	 * 
	 * @return The assertion consumer URL of this service provider (HTTP-POST)
	 */
	public String getPostBindingURL();

	/**
	 * 
	 * @return The single logout URL of this service provider (HTTP-Redirect)
	 */
	public String getRedirectBindingURL();

	public String getEntityId();

	/**
	 * Certificate and private key of the service provider, in PEM format.
	 */
	public String getCertificatePEM();

	/**
	 * Private key that goes with getCertificatePEM. A key that cannot be read makes configuring
	 * the wrapper fail with SAMLWrapperConfigurationException.
	 */
	public String getPrivateKeyPEM();

	public boolean isEnforceResponseIDUniqueness();

	public boolean isEnforceResponseValidityDates();

	public int getClockSkew();

	/**
	 * These three flags decide whether the signing certificate, the encryption certificate and the
	 * logout URL go into the service provider's metadata.
	 */
	public boolean isIncludeSigningCertificateInMetadata();

	public boolean isIncludeEncryptionCertificateInMetadata();

	public boolean isIncludeLogoutUrlInMetadata();

	public MetadataInformation getMetadataInformation();

	/**
	 * Where the tracker of each SAML flow is created and found again.
	 */
	public SAMLAuthenticationTrackerRepository<? extends SAMLAuthenticationTracker> getSAMLAuthenticationTrackerRepository();

	/**
	 * Set to true to validate incoming SAML messages against the SAML schema.
	 */
	public boolean isValidateSamlMessageXml();

	public boolean isAcceptHolderOfKeyLikeBearer();

	/**
	 * Set to true to keep the received assertion (Base64) in the session attribute samlAssertion.
	 */
	public boolean isAttachSamlAssertionToSession();

	/**
	 * True-False-None tri-state, used in the metadata when no specific IdP is chosen.
	 */
	public TrueFalseNone getWantAssertionsSigned();

	/**
	 * True-False-None tri-state, used in the metadata when no specific IdP is chosen.
	 */
	public TrueFalseNone getAuthnRequestsSigned();
}
