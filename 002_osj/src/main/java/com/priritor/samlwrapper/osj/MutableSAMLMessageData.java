/*
 * Holds the pieces of one SAML message, filled in one at a time through setters and read back
 * through the SAMLMessageData getters. Getters for required values throw IllegalStateException if
 * their setter has not yet run, so a reader must only ask after all of those setters have been
 * called. inResponseTo, relayState and originalRelayState may stay null. Nothing here checks that
 * the base64 string, the XML string and the parsed Document agree with each other.
 */
package com.priritor.samlwrapper.osj;

import com.priritor.samlwrapper.api.SAMLWrapper;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.w3c.dom.Document;

public class MutableSAMLMessageData implements SAMLMessageData {
	private String base64encoded;
	private String xml;
	private Document xmlDoc;
	private String type;
	private String id;
	private String issuer;
	private String inResponseTo;
	private String relayState;
	private String originalRelayState;
	private SAMLWrapper.Binding binding;
	private SAMLAuthenticationTracker tracker;

	public MutableSAMLMessageData() {
	}

	public void setBase64encoded(@Nonnull String base64encoded) {
		this.base64encoded = base64encoded;
	}

	public void setXml(@Nonnull String xml) {
		this.xml = xml;
	}

	public void setType(@Nonnull String type) {
		this.type = type;
	}

	public void setId(@Nonnull String id) {
		this.id = id;
	}

	public void setIssuer(@Nonnull String issuer) {
		this.issuer = issuer;
	}

	public void setInResponseTo(@Nonnull String inResponseTo) {
		this.inResponseTo = inResponseTo;
	}

	/**
	 * The relay state setters accept null, and their getters return it unchanged.
	 */
	public void setRelayState(String relayState) {
		this.relayState = relayState;
	}

	public void setOriginalRelayState(String originalRelayState) {
		this.originalRelayState = originalRelayState;
	}

	public void setTracker(@Nonnull SAMLAuthenticationTracker tracker) {
		this.tracker = tracker;
	}
	public void setBinding(@Nonnull SAMLWrapper.Binding binding) {
		this.binding = binding;
	}
	/**
	 * Calling a setter again replaces the earlier value, so the last call wins.
	 */
	public void setXmlDoc(@Nonnull Document xmlDoc) {
		this.xmlDoc = xmlDoc;
	}

	@Nonnull
	@Override
	public String getType() {
		// Without this check, a read before setType would return null despite the @Nonnull
		// contract; failing here points at the missing setter call.
		if (type == null) {
			throw new IllegalStateException("type is not set yet!");
		}
		return type;
	}

	@Nonnull
	@Override
	public String getId() {
		if (id == null) {
			throw new IllegalStateException("id is not set yet!");
		}
		return id;
	}

	@Nonnull
	@Override
	public String getIssuer() {
		if (issuer == null) {
			throw new IllegalStateException("issuer is not set yet!");
		}
		return issuer;
	}

	@Nullable
	@Override
	public String getInResponseTo() {
		// There is no null check here, so this returns null until setInResponseTo runs.
		return inResponseTo;
	}

	@Nonnull
	@Override
	public String getBase64encoded() {
		if (base64encoded == null) {
			throw new IllegalStateException("base64encoded is not set yet!");
		}
		return base64encoded;
	}

	@Nonnull
	@Override
	public String getXml() {
		if (xml == null) {
			throw new IllegalStateException("xml is not set yet!");
		}
		return xml;
	}

	@Nullable
	@Override
	public String getRelayState() {
		return relayState;
	}

	@Nullable
	@Override
	public String getOriginalRelayState() {
		return originalRelayState;
	}

	@Nonnull
	@Override
	public SAMLAuthenticationTracker getTracker() {
		if (tracker == null) {
			throw new IllegalStateException("Tracker is not set yet!");
		}
		return tracker;
	}

	@Nonnull
	@Override
	public SAMLWrapper.Binding getBinding() {
		if (binding == null) {
			throw new IllegalStateException("Binding is not set yet!");
		}
		return binding;
	}

	@Nonnull
	@Override
	public Document getXmlDoc() {
		if (xmlDoc == null) {
			throw new IllegalStateException("xmlDoc is not set yet!");
		}
		return xmlDoc;
	}
}
