/*
 * Holds the values read from one IdP's metadata and returns each one through the IdPMetadata
 * getters exactly as it was passed to the constructor. Nothing is checked, defaulted or copied: a
 * URL the metadata lacks stays null, and the lists and maps remain the caller's own objects. Any
 * later change to those objects therefore shows through the getters.
 */
package com.priritor.samlwrapper.api;

import java.util.List;
import java.util.Map;

/**
 * Plain value holder built by the metadata reader; no field is checked and the collections are kept
 * as given.
 */
public class SimpleIdPMetadata implements IdPMetadata {

	private final String entityId;
	private final String postBindingUrl;
	private final String redirectBindingUrl;
	private final String postBindingLogoutUrl;
	private final String postBindingLogoutResponseUrl;
	private final String redirectBindingLogoutUrl;
	private final String redirectBindingLogoutResponseUrl;
	/**
	 * Kept by reference, so whoever built this object can still change what getSigningCertificates
	 * returns.
	 */
	private final List<String> signingCertificates;
	private final Map<String, String> attributeMapping;
	private final Map<String, String> organizationNames;
	private final Map<String, Object> structuredData;

	/**
	 * The parameters follow the field order. Seven of them are Strings, so two URL arguments can
	 * be swapped without any compile error; check every call site when adding or moving one.
	 */
	public SimpleIdPMetadata(String entityId, String postBindingUrl, String redirectBindingUrl, String postBindingLogoutUrl,
			String postBindingLogoutResponseUrl, String redirectBindingLogoutUrl, String redirectBindingLogoutResponseUrl,
			List<String> signingCertificates, Map<String, String> attributeMapping, Map<String, String> organizationNames,
			Map<String, Object> structuredData) {
		this.entityId = entityId;
		this.postBindingUrl = postBindingUrl;
		this.redirectBindingUrl = redirectBindingUrl;
		this.postBindingLogoutUrl = postBindingLogoutUrl;
		this.postBindingLogoutResponseUrl = postBindingLogoutResponseUrl;
		this.redirectBindingLogoutUrl = redirectBindingLogoutUrl;
		this.redirectBindingLogoutResponseUrl = redirectBindingLogoutResponseUrl;
		this.signingCertificates = signingCertificates;
		this.attributeMapping = attributeMapping;
		this.organizationNames = organizationNames;
		this.structuredData = structuredData;
	}

	@Override
	public String getEntityId() {
		return entityId;
	}

	@Override
	public String getPostBindingUrl() {
		return postBindingUrl;
	}

	@Override
	public String getRedirectBindingUrl() {
		return redirectBindingUrl;
	}

	@Override
	public String getPostBindingLogoutUrl() {
		return postBindingLogoutUrl;
	}

	@Override
	public String getPostBindingLogoutResponseUrl() {
		return postBindingLogoutResponseUrl;
	}

	@Override
	public String getRedirectBindingLogoutUrl() {
		return redirectBindingLogoutUrl;
	}

	@Override
	public String getRedirectBindingLogoutResponseUrl() {
		return redirectBindingLogoutResponseUrl;
	}

	@Override
	public List<String> getSigningCertificates() {
		return signingCertificates;
	}

	@Override
	public Map<String, String> getAttributeMapping() {
		return attributeMapping;
	}

	@Override
	public Map<String, String> getOrganizationNames() {
		return organizationNames;
	}

	@Override
	public Map<String, Object> getStructuredData() {
		// Returns the same map on every call without wrapping it read-only, so a caller that
		// changes it changes it for every other reader.
		return structuredData;
	}
}
