package com.priritor.samlwrapper.api;

import java.util.List;
import java.util.Map;

/**
 * What the metadata tells about one IdP; a caller builds its IdP configuration from these values.
 * URLs the metadata does not name are null.
 */
public interface IdPMetadata {

	/**
	 * The entity ID of the IdP as the metadata names it.
	 */
	String getEntityId();

	/**
	 * The single sign-on URLs of the IdP for the HTTP-POST and HTTP-Redirect bindings.
	 */
	String getPostBindingUrl();

	String getRedirectBindingUrl();

	String getPostBindingLogoutUrl();

	/**
	 * The LogoutResponse getters give the URL for logout responses, which may differ from the URL
	 * for logout requests.
	 */
	String getPostBindingLogoutResponseUrl();

	String getRedirectBindingLogoutUrl();

	String getRedirectBindingLogoutResponseUrl();

	/**
	 * The signing certificates in PEM format (not those marked for encryption).
	 */
	List<String> getSigningCertificates();

	/**
	 * Attribute Name to FriendlyName.
	 */
	Map<String, String> getAttributeMapping();

	/**
	 * Organization name by xml:lang.
	 */
	Map<String, String> getOrganizationNames();

	/**
	 * The IdP's EntityDescriptor as nested maps.
	 */
	Map<String, Object> getStructuredData();
}
