/*
 * Read-only view of one SAML message: its base64 and XML strings, the parsed Document,
 * identifiers, relay states, binding and tracker. Getters marked @Nonnull promise a value;
 * inResponseTo and both relay states may be null.
 */
package com.priritor.samlwrapper.osj;

import com.priritor.samlwrapper.api.SAMLWrapper;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.w3c.dom.Document;

public interface SAMLMessageData {
	@Nonnull
		String getType();

	@Nonnull
		String getId();

	@Nonnull
		String getIssuer();

	@Nullable
		String getInResponseTo();

	@Nonnull
		String getBase64encoded();

	@Nonnull
		String getXml();

	@Nullable
		String getRelayState();

	@Nullable
		String getOriginalRelayState();

	@Nonnull
		SAMLAuthenticationTracker getTracker();

	@Nonnull
		SAMLWrapper.Binding getBinding();

	@Nonnull
		Document getXmlDoc();
}
