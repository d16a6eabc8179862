/*
 * Acts as the service-provider side of SAML 2.0 single sign-on and single logout for a servlet
 * application, built on the OneLogin Java toolkit. configure must run first: it reads the SP key
 * and certificate and builds the helpers. setResponseIDStore supplies the store behind the
 * message-ID checks. Outgoing login and logout requests are built from toolkit settings that
 * getSettings assembles per IdP, then passed to the message sender for the IdP's selected binding.
 * Incoming messages enter through handleSAMLMessage, which reads them into SAMLMessageData and
 * dispatches on the root element name to the response, logout-response or logout-request handler.
 * The HTTP session carries state between these steps: the IdP entity ID, NameID and session index
 * written after a normal login are read back on re-authentication and on logout.
 */
package com.priritor.samlwrapper.osj;

import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.onelogin.saml2.authn.AuthnRequest;
import com.onelogin.saml2.authn.AuthnRequestParams;
import com.onelogin.saml2.logout.LogoutRequest;
import com.onelogin.saml2.logout.LogoutRequestParams;
import com.onelogin.saml2.settings.Saml2Settings;
import com.onelogin.saml2.settings.SettingsBuilder;
import com.onelogin.saml2.util.Util;
import com.priritor.samlwrapper.api.CertUtil;
import com.priritor.samlwrapper.api.IdPMetadata;
import com.priritor.samlwrapper.api.LoginHandler;
import com.priritor.samlwrapper.api.LoginInformation;
import com.priritor.samlwrapper.api.LogoutHandler;
import com.priritor.samlwrapper.api.LogoutPageMessage;
import com.priritor.samlwrapper.api.ProgressLogger;
import com.priritor.samlwrapper.api.ResponseIDStore;
import com.priritor.samlwrapper.api.SAMLWrapper;
import com.priritor.samlwrapper.api.SAMLWrapperConfiguration;
import com.priritor.samlwrapper.api.SAMLWrapperIdpConfiguration;
import com.priritor.samlwrapper.api.SAMLWrapperIdpConfiguration.AuthnContextComparisonType;
import com.priritor.samlwrapper.api.Utils;
import com.priritor.samlwrapper.api.exception.CertUtilException;
import com.priritor.samlwrapper.api.exception.IdPNotFoundException;
import com.priritor.samlwrapper.api.exception.LogoutHandlerException;
import com.priritor.samlwrapper.api.exception.MetadataException;
import com.priritor.samlwrapper.api.exception.NoSAMLSessionException;
import com.priritor.samlwrapper.api.exception.SAMLWrapperConfigurationException;
import com.priritor.samlwrapper.api.exception.SAMLWrapperException;
import com.priritor.samlwrapper.api.exception.SamlAuthenticationException;
import com.priritor.samlwrapper.api.exception.UnexpectedBindingException;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker.Level;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker.SamlStatus;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker.Status;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTrackerRepository;

import de.priritor.commons.cert.impl.CertUtilImpl;
import de.priritor.commons.util.StringUtil;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import okhttp3.HttpUrl;

import org.apache.xml.security.utils.XMLUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Registered as a Spring component and exported as a plugin service under both the interface and
 * the concrete class. All non-final fields are set by configure or setResponseIDStore and are then
 * shared by every request this instance handles.
 */
@Component
@ExportAsService({ SAMLWrapper.class, SAMLWrapperImpl.class })
public class SAMLWrapperImpl implements SAMLWrapper {
	private static final Logger logger = LoggerFactory.getLogger(SAMLWrapperImpl.class);

	// Exception text used by the re-authentication checks in handleSAMLResponse, after each check
	// has written the actual reason to the tracker.
	private static final String CANNOT_PROCEED_PLEASE_CHECK_THE_AUTHENTICATION_TRACKER_MENTIONED_ABOVE = "Cannot proceed, please check the authentication tracker mentioned above";

	// Parses PEM keys and certificates in configure, in the settings builders and in
	// getCertificates.
	private final CertUtil certUtil = new CertUtilImpl();

	private final MetadataReader metadataReader = new MetadataReader();

	private final SAMLResponseReader samlResponseReader = new SAMLResponseReader();
	private final LogoutRequestReader logoutRequestReader = new LogoutRequestReader();

	private final MessageCreator messageCreator = new MessageCreator();

	// Created in configure from the SP private key and certificate, so it stays null until
	// configure succeeds.
	private MessageSender messageSender;

	// Also used to decrypt an EncryptedAssertion when the assertion is attached to the session.
	private PrivateKey privateKey;

	// Built in configure with the configuration and tracker repository, and used by
	// handleSAMLMessage to turn a request into SAMLMessageData.
	private SAMLMessageDataReader messageReader;

	private MetadataCreator metadataCreator;

	// Used by handleLogoutRequest to look up the session's tracker or create a fresh one.
	private SAMLAuthenticationTrackerRepository<?> trackerRepository;

	private ResponseIDStore responseIDStore;
	// Created only in setResponseIDStore. Both the logout-request ID check and the optional
	// response-ID check call it, so setResponseIDStore must run before such messages are handled.
	private IDChecker idChecker;

	// Source of all SP-wide values and of the per-IdP configurations, which are looked up by
	// entity ID.
	private SAMLWrapperConfiguration samlWrapperConfiguration;

	public static final String PARAMETER_SAML_RESPONSE = "SAMLResponse";
	public static final String PARAMETER_SAML_REQUEST = "SAMLRequest";
	// The three node names are the values the dispatch switch in handleSAMLMessage compares
	// against the message type.
	public static final String NODE_NAME_SAMLRESPONSE = "Response";
	public static final String NODE_NAME_LOGOUTRESPONSE = "LogoutResponse";
	public static final String NODE_NAME_LOGOUTREQUEST = "LogoutRequest";

	// Sent as the original relay state by requestAdditionalAuthentication. handleSAMLResponse
	// compares a response's relay state with it to tell a re-authentication apart from a first
	// login.
	public static final String REAUTH_RELAYSTATE = "REAUTHENTICATE";

	@Override
	public void configure(@Nonnull SAMLWrapperConfiguration config,
			@Nonnull SAMLAuthenticationTrackerRepository<? extends SAMLAuthenticationTracker> authenticationTrackerRepository)
			throws SAMLWrapperException {
		// The configuration is stored before the key and certificate are parsed. If parsing fails,
		// the new configuration is already in place but no new sender has been created.
		this.samlWrapperConfiguration = config;

		try {
			this.privateKey = this.certUtil.readPrivateKey(this.samlWrapperConfiguration.getPrivateKeyPEM());
			X509Certificate certificate = this.certUtil.readCertificate(this.samlWrapperConfiguration.getCertificatePEM());

			// The sender needs both the private key and the certificate, so it can only be built
			// after both parses have succeeded.
			this.messageSender = new MessageSender(this.privateKey, certificate);
		} catch (CertUtilException e) {
			throw new SAMLWrapperConfigurationException("Failed to created private key and certificate", null);
		}
		this.metadataCreator = new MetadataCreator(config);

		this.trackerRepository = authenticationTrackerRepository;

		// Built last because it needs both the stored configuration and the tracker repository
		// assigned just above.
		this.messageReader = new SAMLMessageDataReader(this.samlWrapperConfiguration, this.trackerRepository);
	}

	@Nonnull
	private Map<String, Object> createCommonSettings(@Nonnull SAMLWrapperConfiguration samlWrapperConfiguration) throws SAMLWrapperException {
		Map<String, Object> samlData = new HashMap<>();
		try {
			samlData.put("onelogin.saml2.strict", true);
			samlData.put("onelogin.saml2.debug", true);
			samlData.put("onelogin.saml2.security.want_xml_validation", samlWrapperConfiguration.isValidateSamlMessageXml());

			samlData.put("onelogin.saml2.sp.entityid", samlWrapperConfiguration.getEntityId());
			// The assertion consumer URL defaults to the SP's POST-binding URL.
			// triggerAuthentication can replace it per request through the additional settings.
			samlData.put("onelogin.saml2.sp.assertion_consumer_service.url", new URL(samlWrapperConfiguration.getPostBindingURL()));
			// SP single logout is advertised at the redirect-binding URL, and its binding is fixed
			// to Redirect to match.
			samlData.put("onelogin.saml2.sp.single_logout_service.url", new URL(samlWrapperConfiguration.getRedirectBindingURL()));
			samlData.put("onelogin.saml2.sp.single_logout_service.binding", SAMLWrapper.getBindingURI(Binding.REDIRECT));
			samlData.put("onelogin.saml2.sp.x509cert", this.certUtil.readCertificate(samlWrapperConfiguration.getCertificatePEM()));
			samlData.put("onelogin.saml2.sp.privatekey", this.certUtil.readPrivateKey(samlWrapperConfiguration.getPrivateKeyPEM()));

			samlData.put("onelogin.saml2.security.validate_timestamps", samlWrapperConfiguration.isEnforceResponseValidityDates());
			// The configured clock skew becomes the toolkit's allowed drift for timestamp checks.
			// Those checks only run when validity dates are enforced.
			samlData.put("onelogin.saml2.security.allowed_clock_drift", samlWrapperConfiguration.getClockSkew());
			// Recipient validation is set to false here for every IdP, whatever the IdP
			// configuration says.
			samlData.put("onelogin.saml2.security.validate_recipient", false);
			samlData.put("onelogin.saml2.security.accept_hok_like_bearer", samlWrapperConfiguration.isAcceptHolderOfKeyLikeBearer());
		} catch (MalformedURLException | CertUtilException e) {
			throw new SAMLWrapperException(e, null);
		}

		return samlData;
	}

	// Adds one IdP's keys to the map it is given, changing that map in place. The tracker may be
	// null; warnings then go to the class logger instead.
	private void addIdPSpecificSettings(@Nonnull Map<String, Object> dataForSamlSettings, @Nonnull SAMLWrapperIdpConfiguration idp,
			@Nullable SAMLAuthenticationTracker tracker)
			throws SAMLWrapperException {
		dataForSamlSettings.put("onelogin.saml2.unique_id_prefix", "RESOLUTION_");
		dataForSamlSettings.put("onelogin.saml2.security.want_nameid", false);

		dataForSamlSettings.put("onelogin.saml2.idp.single_sign_on_service.binding", SAMLWrapper.getBindingURI(idp.getSelectedLoginBinding()));
		dataForSamlSettings.put("onelogin.saml2.security.allow_duplicated_attribute_name", true);

		// The SSO URL follows the selected login binding. For a binding other than POST or
		// REDIRECT no SSO URL key is written at all.
		if (idp.getSelectedLoginBinding() == Binding.POST) {
			dataForSamlSettings.put("onelogin.saml2.idp.single_sign_on_service.url", idp.getPostBindingURL());
		}
		if (idp.getSelectedLoginBinding() == Binding.REDIRECT) {
			dataForSamlSettings.put("onelogin.saml2.idp.single_sign_on_service.url", idp.getRedirectBindingURL());
		}
		dataForSamlSettings.put("onelogin.saml2.idp.single_logout_service.binding", SAMLWrapper.getBindingURI(idp.getSelectedLogoutBinding()));

		// The logout URL follows the logout binding set above; it becomes the LogoutRequest's
		// Destination.
		if (idp.getSelectedLogoutBinding() == Binding.POST) {
			dataForSamlSettings.put("onelogin.saml2.idp.single_logout_service.url", idp.getPostBindingLogoutURL());
		}
		if (idp.getSelectedLogoutBinding() == Binding.REDIRECT) {
			dataForSamlSettings.put("onelogin.saml2.idp.single_logout_service.url", idp.getRedirectBindingLogoutURL());
		}
		List<String> configuredCertificatePEMS = idp.getCertificatePEMs();
		List<String> certificatePemsToUse = new ArrayList<>();
		// With the validity check enabled, each PEM is parsed and kept only if its notAfter date
		// has not yet passed. An unreadable PEM aborts the whole settings build. Without the
		// check, every configured PEM is used unchanged.
		if (idp.isCheckCertificateValidity()) {
			for (String pem : configuredCertificatePEMS) {
				try {
					if (isNotExpiredYet(this.certUtil.readCertificate(pem))) {
						certificatePemsToUse.add(pem);
					} else {
						if (tracker != null) {
							// The PEM is cut with Utils.truncateString at 20 and followed by "..."
							// so the log entry stays short.
							tracker.add(logger, Level.WARNING, "Certificate with PEM {} is expired and will not be used for validation.", Utils.truncateString(pem, 20) + "...");
						} else if (logger.isWarnEnabled()) {
							logger.warn("Certificate with PEM {} is expired and will not be used for validation.", Utils.truncateString(pem, 20) + "...");
						}
					}
				} catch (CertUtilException e) {
					throw new SAMLWrapperException("Failed to read certificate", e, tracker);
				}
			}
		} else {
			certificatePemsToUse.addAll(configuredCertificatePEMS);
		}
		// Kept PEMs become numbered keys in list order. For example, with three PEMs where the
		// second has expired, x509certMulti.0 holds the first and x509certMulti.1 holds the third.
		// If no PEM is kept, no certificate key is written.
		for (int i = 0; i < certificatePemsToUse.size(); i++) {
			dataForSamlSettings.put("onelogin.saml2.idp.x509certMulti." + i, certificatePemsToUse.get(i));
		}

		// AuthnRequest signing follows the IdP setting, while LogoutRequests are always signed.
		// Both use RSA-SHA256.
		dataForSamlSettings.put("onelogin.saml2.security.authnrequest_signed", idp.isSignRequests());
		dataForSamlSettings.put("onelogin.saml2.security.logoutrequest_signed", true);
		dataForSamlSettings.put("onelogin.saml2.security.signature_algorithm", "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256");

		// The IdP's NameID format is translated into the value the toolkit expects for the SP
		// NameID format.
		dataForSamlSettings.put("onelogin.saml2.sp.nameidformat", SAMLWrapperUtils.translateNameIdFormat(idp.getNameIdFormatInRequest()));

		dataForSamlSettings.put("onelogin.saml2.idp.entityid", idp.getEntityId());

		// Passes the IdP's accepted-issuer list to the toolkit under its own key.
		dataForSamlSettings.put("onelogin.saml2.idp.accepted_issuers", idp.getAcceptedIssuers());

		// The comparison and the class references are only requested when a comparison type other
		// than none is configured. For example, two references A and B are sent as "A,B".
		if (idp.getAuthnContextComparisonType() != AuthnContextComparisonType.none) {
			dataForSamlSettings.put("onelogin.saml2.security.requested_authncontextcomparison", idp.getAuthnContextComparisonType().toString());
			dataForSamlSettings.put("onelogin.saml2.security.requested_authncontext", String.join(",", idp.getAuthnContextClassRefs()));
		}

		// Destination and audience validation are chosen per IdP, unlike recipient validation,
		// which is fixed in the common settings.
		dataForSamlSettings.put("onelogin.saml2.security.validate_destination", idp.isValidateDestination());
		dataForSamlSettings.put("onelogin.saml2.security.validate_audience", idp.isValidateAudience());
	}

	@Override
	public void initiateLogin(@Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp,
			@Nonnull String idpEntityId, @Nonnull String originalRelayState,
			@Nonnull Map<String, String> parametersToPassthrough, @Nonnull String spUrl, @Nonnull SAMLAuthenticationTracker tracker,
			@Nullable String loginHintParameterName, @Nullable String loginHintValue)
			throws SAMLWrapperException, IOException {
		PerformanceTestHelper.log("Initiating Login", tracker);
		// A normal login never forces authentication. The passthrough parameters and the login
		// hint go along unchanged.
		triggerAuthentication(false, resp, idpEntityId, originalRelayState, parametersToPassthrough, spUrl, tracker, loginHintParameterName, loginHintValue);
	}

	@Override
	public void requestAdditionalAuthentication(@Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp,
			@Nonnull String spUrl, @Nonnull SAMLAuthenticationTracker tracker) throws SAMLWrapperException, IOException {
		// getSession(false) does not create a session. Re-authentication needs the IdP that was
		// stored in an existing session at login.
		HttpSession session = req.getSession(false);
		if (session == null) {
			throw new SAMLWrapperException("There is no active session", tracker);
		}
		String idpEntityId = (String) session.getAttribute(SESSION_ATTRIBUTE_IDP);
		if (idpEntityId == null) {
			throw new SAMLWrapperException("There is no IdP EntityId in the session", tracker);
		}
		SAMLWrapperIdpConfiguration idpConfiguration = getIdPConfiguration(idpEntityId, tracker);

		// Whether ForceAuthn is set comes from the IdP configuration. The fixed REAUTH relay
		// state, with no passthrough parameters and no login hint, marks the response for
		// handleSAMLResponse.
		triggerAuthentication(idpConfiguration.isForceAuthenticationForAdditionalAuthentication(),
				resp, idpEntityId, REAUTH_RELAYSTATE, Collections.emptyMap(), spUrl, tracker, null, null);
	}

	// Builds an AuthnRequest with toolkit settings for the given IdP plus per-request overrides.
	// It records the request ID and the original relay state on the tracker, then has the sender
	// deliver the request over the IdP's selected login binding.
	public void triggerAuthentication(boolean forceAuthentication, @Nonnull HttpServletResponse resp, @Nonnull String idpEntityId, @Nonnull String originalRelayState,
			@Nonnull Map<String, String> parametersToPassthrough, @Nullable String spUrl, @Nonnull SAMLAuthenticationTracker tracker, @Nullable String loginHintParameterName,
			@Nullable String loginHintValue)
			throws SAMLWrapperException, IOException {
		ProgressLogger.log("Initiating SAML-authentication", tracker);
		SAMLWrapperIdpConfiguration idpConfiguration = getIdPConfiguration(idpEntityId, tracker);
		Map<String, Object> loginSettings = new HashMap<>();

		String relayState;
		// The relay state is the separator, the tracker ID, the separator again, and then either
		// the original relay state or the RELAYSTATE_IN_TRACKER marker. For example, tracker ID t1
		// and original /home with the URL included give SEP t1 SEP /home.
		if (idpConfiguration.isIncludeUrlInRelayState()) {
			relayState = SAMLAuthenticationTracker.TRACKER_ID_SEPARATOR + tracker.getTrackerId() + SAMLAuthenticationTracker.TRACKER_ID_SEPARATOR + originalRelayState;
		} else {
			relayState = SAMLAuthenticationTracker.TRACKER_ID_SEPARATOR + tracker.getTrackerId() + SAMLAuthenticationTracker.TRACKER_ID_SEPARATOR + RELAYSTATE_IN_TRACKER;
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Added tracker id to relay state: {}", Utils.replacePatternBreakingCharacters(relayState));
		}
		// The original relay state is stored on the tracker in both cases, including when only the
		// marker travels to the IdP.
		tracker.setOutgoingRelayState(originalRelayState);
		URL spConsumerUrl = null;
		// The request URL only replaces the configured consumer URL when the IdP allows it and a
		// URL was passed. A malformed spUrl throws MalformedURLException, which is an IOException.
		if (idpConfiguration.isUseUrlFromRequest() && spUrl != null) {
			spConsumerUrl = new URL(spUrl);
			loginSettings.put("onelogin.saml2.sp.assertion_consumer_service.url", spConsumerUrl);
			tracker.add(logger, Level.INFO, "Using SP-URL {} from initial request", spUrl);
		}

		// A NameIDPolicy is only included when the IdP has a NameID format other than NONE.
		boolean setNameIdPolicy = idpConfiguration.getNameIdFormatInRequest() != NameIdFormat.NONE;
		AuthnRequestParams authnRequestParams;
		// With no response binding configured, the request carries the toolkit's default
		// ProtocolBinding.
		if (idpConfiguration.getProtocolBindingOfResponse() == ProtocolBindingOfResponse.NONE) {
			authnRequestParams = new AuthnRequestParams(forceAuthentication, false, setNameIdPolicy, true);
		} else {
			String bindingString;
			// SAME_AS_REQUEST is mapped to HTTP-POST, not to the selected login binding. Every
			// value other than SAME_AS_REQUEST and POST is treated as Redirect.
			if (idpConfiguration.getProtocolBindingOfResponse() == ProtocolBindingOfResponse.SAME_AS_REQUEST
					|| idpConfiguration.getProtocolBindingOfResponse() == ProtocolBindingOfResponse.POST) {
				bindingString = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST";
			} else /* REDIRECT */ {
				bindingString = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect";
			}

			loginSettings.put("onelogin.saml2.sp.assertion_consumer_service.binding", bindingString);
			// The parameters are the same as in the NONE branch. The only difference between the
			// branches is the consumer-binding key added to loginSettings.
			authnRequestParams = new AuthnRequestParams(forceAuthentication, false, setNameIdPolicy, true);
		}
		// loginSettings are layered over the common and IdP settings, so an override consumer URL
		// or binding wins over the configured one.
		AuthnRequest authnRequest = new AuthnRequest(getSettings(idpEntityId, tracker, loginSettings), authnRequestParams);
		tracker.setSamlRequestId(authnRequest.getId());
		String xml = authnRequest.getAuthnRequestXml();
		ProgressLogger.log("Sending SAML message to IdP", tracker);
		// A configured request URL override wins over the binding URL. The login hint is then
		// appended to whichever URL was chosen.
		String destinationURL = idpConfiguration.getRequestUrlOverride();
		if (idpConfiguration.getSelectedLoginBinding() == Binding.REDIRECT) {
			if (destinationURL == null) {
				destinationURL = idpConfiguration.getRedirectBindingURL();
			}
			destinationURL = addLoginHint(loginHintParameterName, loginHintValue, destinationURL);

			this.messageSender.sendSAMLMessageWithRedirectBinding(resp, destinationURL, PARAMETER_SAML_REQUEST, xml,
					idpConfiguration.isSignRequests(), idpConfiguration.getRelayStateParameterName(), relayState, parametersToPassthrough, tracker);
			PerformanceTestHelper.log("Sent SAMLMessage with REDIRECT-Binding", tracker);
		} else if (idpConfiguration.getSelectedLoginBinding() == Binding.POST) {
			if (destinationURL == null) {
				destinationURL = idpConfiguration.getPostBindingURL();
			}
			destinationURL = addLoginHint(loginHintParameterName, loginHintValue, destinationURL);

			this.messageSender.sendSAMLMessageWithPOSTBinding(resp, destinationURL, PARAMETER_SAML_REQUEST, xml,
					idpConfiguration.isSignRequests(), idpConfiguration.getRelayStateParameterName(), relayState,
					parametersToPassthrough, tracker);
			PerformanceTestHelper.log("Sent SAMLMessage with POST-Binding", tracker);
		} else {
			// This branch is only reached after the request has been built and its ID stored on
			// the tracker.
			throw new UnexpectedBindingException(idpConfiguration.getSelectedLoginBinding(), tracker);
		}
	}

	// Returns destinationURL unchanged unless both the hint name and the hint value are non-empty
	// and OkHttp can parse the URL. HttpUrl.parse returns null for input it cannot parse.
	private static String addLoginHint(@Nullable String loginHintParameterName, @Nullable String loginHintValue, @Nonnull String destinationURL) {
		if (!StringUtil.isNullOrEmpty(loginHintParameterName)
				&& !StringUtil.isNullOrEmpty(loginHintValue)) {
			HttpUrl url = HttpUrl.parse(destinationURL);

			if (url != null) {
				return url.newBuilder()
						.addQueryParameter(loginHintParameterName, loginHintValue)
						.build()
						.toString();
			}
		}

		return destinationURL;
	}

	@Override
	public void initiateSingleLogout(@Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp, @Nonnull LogoutHandler logoutHandler,
			@Nonnull SAMLAuthenticationTracker tracker)
			throws SAMLWrapperException, ServletException, IOException, LogoutHandlerException {
		// Without an existing session there is nothing to log out, so a NoSAMLSessionException is
		// thrown rather than a session being created.
		HttpSession session = req.getSession(false);
		if (session == null) {
			throw new NoSAMLSessionException("There is no active session", tracker);
		}

		String idpId = (String) session.getAttribute(SESSION_ATTRIBUTE_IDP);
		if (idpId == null) {
			// A missing IdP is only logged here. The delegate treats a null idpId as a non-SAML
			// session.
			logger.debug("There is no IdPId in the session!");
		}
		// Each attribute is read and then removed before delegating, so a second logout in the
		// same session finds none of them.
		session.removeAttribute(SESSION_ATTRIBUTE_IDP);

		String sessionIndex = (String) session.getAttribute(SESSION_ATTRIBUTE_SESSION_INDEX);
		session.removeAttribute(SESSION_ATTRIBUTE_SESSION_INDEX);

		String nameId = (String) session.getAttribute(SESSION_ATTRIBUTE_NAMEID);
		session.removeAttribute(SESSION_ATTRIBUTE_NAMEID);

		initiateSingleLogout(req, resp, logoutHandler, tracker, sessionIndex, nameId, idpId);
	}

	// Shared by the session-based overload above and by callers that pass session index, NameID
	// and IdP directly.
	@Override
	public void initiateSingleLogout(@Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp, @Nonnull LogoutHandler logoutHandler,
			@Nonnull SAMLAuthenticationTracker tracker, @Nonnull String sessionIndex, @Nonnull String nameId, @Nullable String idpId)
			throws SAMLWrapperException, ServletException, IOException, LogoutHandlerException {
		ProgressLogger.log("Initiating Single Logout", tracker);

		logger.debug("Calling Logout Handler");
		// The local logout through the handler always runs first, before it is decided whether a
		// SAML logout follows.
		logoutHandler.logout(req, resp, tracker);

		if (idpId == null) {
			tracker.add(logger, Level.INFO, "There is no IdP-Attribute in the session, assuming this is no SAML-session, just calling logoutHandler");
			logoutHandler.showLoggedOutPage(req, resp, tracker, Collections.emptyList());
			return;
		}

		SAMLWrapperIdpConfiguration idpConfiguration = getIdPConfiguration(idpId, tracker);
		// With single logout disabled for this IdP, the user is only shown the logged-out page,
		// with no messages.
		if (!idpConfiguration.isEnableSingleLogout()) {
			tracker.add(logger, Level.DEBUG, "Single sign out is not enabled for IdP {}, just redirecting to logged out page", idpId);
			logoutHandler.showLoggedOutPage(req, resp, tracker, Collections.emptyList());
			return;
		}

		Saml2Settings saml2Settings = getSettings(idpId, tracker);

		LogoutRequestParams logoutRequestParams = new LogoutRequestParams(sessionIndex, nameId);

		// The request carries the session index and NameID recorded at login. Its ID is stored on
		// the tracker before the request is sent.
		LogoutRequest logoutRequest = new LogoutRequest(saml2Settings, logoutRequestParams);
		String xml = logoutRequest.getLogoutRequestXml();
		tracker.setSamlLogoutRequestId(logoutRequest.getId());

		ProgressLogger.log("Sending SAML logout message", tracker);
		// The logout request is always signed and is sent without relay state or passthrough
		// parameters to the logout URL of the selected binding. The IdP's answer later comes back
		// through handleSAMLMessage as a LogoutResponse.
		if (idpConfiguration.getSelectedLogoutBinding() == Binding.POST) {
			this.messageSender.sendSAMLMessageWithPOSTBinding(resp, idpConfiguration.getPostBindingLogoutURL(), PARAMETER_SAML_REQUEST, xml, true, idpConfiguration.getRelayStateParameterName(), null, null,
					tracker);
		} else if (idpConfiguration.getSelectedLogoutBinding() == Binding.REDIRECT) {
			this.messageSender.sendSAMLMessageWithRedirectBinding(resp, idpConfiguration.getRedirectBindingLogoutURL(), PARAMETER_SAML_REQUEST, xml, true,
					idpConfiguration.getRelayStateParameterName(), null, null, tracker);
		} else {
			throw new UnexpectedBindingException(idpConfiguration.getSelectedLogoutBinding(), tracker);
		}
	}

	// Validates the IdP's LogoutResponse against the issuer's configuration and all of its
	// configured certificates. The validation result only decides which single message the
	// logged-out page shows: success or error.
	public void handleLogoutResponse(SAMLMessageData messageData, HttpServletRequest req, HttpServletResponse resp, LogoutHandler logoutHandler) throws SAMLWrapperException {
		logger.debug("Handling SAMLResponse from logout");
		ProgressLogger.log("Handling LogoutResponse", messageData.getTracker());
		try {
			boolean success = this.samlResponseReader.validateLogoutResponse(messageData, getIdPConfiguration(messageData.getIssuer(), messageData.getTracker()),
					getCertificates(messageData.getIssuer()), req);

			LogoutPageMessage message = success ? new LogoutPageMessage(LogoutPageMessage.MessageType.success, "Single logout at the IdP was successful")
					: new LogoutPageMessage(LogoutPageMessage.MessageType.error, "Single logout at the IdP failed");
			logoutHandler.showLoggedOutPage(req, resp, messageData.getTracker(), Collections.singletonList(message));
		} catch (IOException | ServletException e) {
			throw new SAMLWrapperException(e, messageData.getTracker());
		}
	}

	public void handleLogoutRequest(@Nonnull SAMLMessageData messageData, @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp, @Nonnull LogoutHandler logoutHandler)
			throws SAMLWrapperException, LogoutHandlerException, IOException {
		// The tracker is resolved before anything else: the ID stored in the session is looked up
		// in the repository, otherwise a new tracker is created with a warning.
		HttpSession session = req.getSession(false);
		final SAMLAuthenticationTracker tracker;
		if (session != null) {
			String trackerId = (String) session.getAttribute(SESSION_ATTRIBUTE_TRACKER);
			if (trackerId != null) {
				tracker = this.trackerRepository.get(trackerId, true);
			} else {
				tracker = this.trackerRepository.create();
				tracker.add(logger, Level.WARNING, "Created a new tracker for Single Logout because there was no tracker id in the session");
			}
		} else {
			tracker = this.trackerRepository.create();
			tracker.add(logger, Level.WARNING, "Created a new tracker for Single Logout because there was no session");
			// A session is created when none existed, so the session-index lookup further down has
			// a session to read from.
			session = req.getSession(true);
		}

		ProgressLogger.log("Handling LogoutRequest", tracker);

		// The configuration is looked up directly rather than through getIdPConfiguration, so an
		// unknown issuer does not raise IdPNotFoundException here.
		SAMLWrapperIdpConfiguration idpConfiguration = this.samlWrapperConfiguration.getSAMLWrapperIdpConfigurationByEntityId(messageData.getIssuer());
		// The LogoutRequest ID is checked on every request through idChecker. For SAML responses
		// the same check only runs when response-ID uniqueness is enforced.
		this.idChecker.checkID(messageData.getIssuer(), NODE_NAME_LOGOUTREQUEST, messageData.getId(), tracker);
		// The session indexes are read from the request using the issuer's configuration and all
		// of its configured certificates.
		List<String> sessionIndexes = this.logoutRequestReader.readSessionIdsFromLogoutRequest(messageData, req, idpConfiguration, getCertificates(messageData.getIssuer()));

		// For each binding, a dedicated logout-response URL is used when it is non-blank,
		// otherwise the IdP's logout URL. A binding other than POST or REDIRECT leaves the URL
		// null and leads to the exception below.
		String destinationUrl = null;
		if (idpConfiguration.getSelectedLogoutBinding() == Binding.POST) {
			if (idpConfiguration.getPostBindingLogoutResponseURL() == null || idpConfiguration.getPostBindingLogoutResponseURL().trim().isEmpty()) {
				destinationUrl = idpConfiguration.getPostBindingLogoutURL();
			} else {
				destinationUrl = idpConfiguration.getPostBindingLogoutResponseURL();
			}
		} else if (idpConfiguration.getSelectedLogoutBinding() == Binding.REDIRECT) {
			if (idpConfiguration.getRedirectBindingLogoutResponseURL() == null || idpConfiguration.getRedirectBindingLogoutResponseURL().trim().isEmpty()) {
				destinationUrl = idpConfiguration.getRedirectBindingLogoutURL();
			} else {
				destinationUrl = idpConfiguration.getRedirectBindingLogoutResponseURL();
			}
		}
		if (destinationUrl == null) {
			throw new SAMLWrapperException("destinationUrl for Single Logout is null", tracker);
		}

		// When no user is logged in there is nothing to end, so a Success response is sent at once
		// and the tracker is marked LOGGED_OUT.
		if (!logoutHandler.isLoggedInUser(req)) {
			String logoutMessage = this.messageCreator.createLogoutResponse(this.samlWrapperConfiguration.getEntityId(), destinationUrl, messageData.getId(), MessageCreator.STATUS_SUCCESS);

			tracker.setStatus(Status.LOGGED_OUT);
			tracker.setSamlStatus(SamlStatus.PROCESSED_REQUEST);

			tracker.add(logger, Level.INFO, "No user logged in, just sending a success message");
			this.messageSender.sendSAMLMessage(idpConfiguration.getSelectedLogoutBinding(), resp, destinationUrl, PARAMETER_SAML_RESPONSE, logoutMessage, idpConfiguration.isSignLogoutResponse(),
					idpConfiguration.getRelayStateParameterName(), messageData.getOriginalRelayState(), null, tracker);
			return;
		}

		// Without the session index stored at login the request cannot be matched, so a Responder
		// status is returned.
		String sessionIndex = (String) session.getAttribute(SESSION_ATTRIBUTE_SESSION_INDEX);
		if (sessionIndex == null) {
			tracker.add(logger, Level.ERROR, "No Session-Index in session");
			String logoutMessage = this.messageCreator.createLogoutResponse(this.samlWrapperConfiguration.getEntityId(), destinationUrl, messageData.getId(), MessageCreator.STATUS_RESPONDER);
			this.messageSender.sendSAMLMessage(idpConfiguration.getSelectedLogoutBinding(), resp, destinationUrl, PARAMETER_SAML_RESPONSE, logoutMessage, idpConfiguration.isSignLogoutResponse(),
					idpConfiguration.getRelayStateParameterName(), messageData.getOriginalRelayState(), null, tracker);
			return;
		}

		// The request is accepted if it names this session's index, or if it names none and the
		// IdP allows that. For example, session idx1 with request [idx2] is rejected; an empty
		// list is accepted only with the flag on.
		if (!sessionIndexes.contains(sessionIndex) && !(sessionIndexes.isEmpty() && idpConfiguration.isAcceptLogoutRequestWithoutSessionIndex())) {
			tracker.add(logger, Level.ERROR, "Invalid Session Index");
			String logoutMessage = this.messageCreator.createLogoutResponse(this.samlWrapperConfiguration.getEntityId(), destinationUrl, messageData.getId(), MessageCreator.STATUS_RESPONDER);
			this.messageSender.sendSAMLMessage(idpConfiguration.getSelectedLogoutBinding(), resp, destinationUrl, PARAMETER_SAML_RESPONSE, logoutMessage, idpConfiguration.isSignLogoutResponse(),
					idpConfiguration.getRelayStateParameterName(), messageData.getOriginalRelayState(), null, tracker);
		} else {
			// The local logout runs before the Success response is built and sent.
			logoutHandler.logout(req, resp, tracker);
			String logoutMessage = this.messageCreator.createLogoutResponse(this.samlWrapperConfiguration.getEntityId(), destinationUrl, messageData.getId(), MessageCreator.STATUS_SUCCESS);
			this.messageSender.sendSAMLMessage(idpConfiguration.getSelectedLogoutBinding(), resp, destinationUrl, PARAMETER_SAML_RESPONSE, logoutMessage, idpConfiguration.isSignLogoutResponse(),
					idpConfiguration.getRelayStateParameterName(), messageData.getOriginalRelayState(), null, tracker);
		}
		// Set after either reply of the final check has been sent.
		tracker.setSamlStatus(SamlStatus.PROCESSED_REQUEST);
	}

	@Override
	public boolean handleSAMLMessage(@Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp, @Nonnull LoginHandler loginHandler,
			@Nonnull LogoutHandler logoutHandler) throws SAMLWrapperException, LogoutHandlerException, IOException {
		// Requests without either parameter are left untouched and false is returned, so callers
		// can pass other requests on.
		if (req.getParameter(PARAMETER_SAML_REQUEST) == null && req.getParameter(PARAMETER_SAML_RESPONSE) == null) {
			logger.debug("No SAMLResponse or SAMLRequest in request, returning false");
			return false;
		}

		SAMLMessageData samlMessageData = this.messageReader.readSAMLMessageData(req);
		// Request details are added to the tracker that came with the message data, next to its
		// own log entries.
		samlMessageData.getTracker().add(Utils.getRequestInfo(req));

		ProgressLogger.log("Loaded SAML message", samlMessageData.getTracker());

		PerformanceTestHelper.log("Loaded SAML-Message", samlMessageData.getTracker());

		if (logger.isDebugEnabled()) {
			logger.debug("Received SAML message of type {}: {}", StringUtil.sanitize(samlMessageData.getType()), StringUtil.sanitize(samlMessageData.getXml()));
		}

		switch (samlMessageData.getType()) {
			case NODE_NAME_SAMLRESPONSE:
				handleSAMLResponse(samlMessageData, req, resp, loginHandler);
				break;
			case NODE_NAME_LOGOUTRESPONSE:
				handleLogoutResponse(samlMessageData, req, resp, logoutHandler);
				break;
			case NODE_NAME_LOGOUTREQUEST:
				handleLogoutRequest(samlMessageData, req, resp, logoutHandler);
				break;
			default:
				// An unknown root element aborts handling with an exception that carries no
				// tracker.
				throw new SAMLWrapperException("Unexpected response " + samlMessageData.getType(), null);
		}

		PerformanceTestHelper.log("Done handling SAMLMessage", samlMessageData.getTracker());
		ProgressLogger.log("Done handling SAML message", samlMessageData.getTracker());
		return true;
	}

	// Handles a login or re-authentication response. The issuer's settings are built first, then
	// the optional ID check runs, then validation. The relay state then decides between comparing
	// the NameID with the session and starting a new login session.
	public void handleSAMLResponse(@Nonnull SAMLMessageData messageData, @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp,
			@Nonnull LoginHandler loginHandler)
			throws SAMLWrapperException {
		String idpEntityId = messageData.getIssuer();
		SAMLAuthenticationTracker tracker = messageData.getTracker();

		Saml2Settings saml2settings = getSettings(idpEntityId, tracker);

		if (this.samlWrapperConfiguration.isEnforceResponseIDUniqueness()) {
			// When uniqueness is enforced, the ID is checked here and idChecker is also passed to
			// the response reader along with the same flag.
			this.idChecker.checkID(messageData.getIssuer(), NODE_NAME_SAMLRESPONSE, messageData.getId(), tracker);
		}

		LoginInformation loginInformation = this.samlResponseReader.validateSAMLResponseAndReadLoginInformation(messageData, req, saml2settings, this.idChecker,
				this.samlWrapperConfiguration.isEnforceResponseIDUniqueness());

		// The REAUTH marker is what requestAdditionalAuthentication sent as the original relay
		// state.
		if (Objects.equals(loginInformation.getRelayState(), REAUTH_RELAYSTATE)) {
			tracker.add(logger, Level.INFO, "This is the response for an additional authentication request");

			HttpSession session = req.getSession(false);
			if (session == null) {
				tracker.add(logger, Level.ERROR, "No session present");
				tracker.setStatusMessage("No session present");
				tracker.setStatus(Status.FAILED);
				throw new SAMLWrapperException(CANNOT_PROCEED_PLEASE_CHECK_THE_AUTHENTICATION_TRACKER_MENTIONED_ABOVE, null, tracker);
			}
			String loggedInNameId = (String) session.getAttribute(SESSION_ATTRIBUTE_NAMEID);
			if (loggedInNameId == null) {
				tracker.add(logger, Level.ERROR, "Attribute {} is not present in session", SESSION_ATTRIBUTE_NAMEID);
				tracker.setStatusMessage("Attribute samlNameID is not present in session");
				tracker.setStatus(Status.FAILED);
				throw new SAMLWrapperException(CANNOT_PROCEED_PLEASE_CHECK_THE_AUTHENTICATION_TRACKER_MENTIONED_ABOVE, null, tracker);
			}
			String currentNameId = loginInformation.getNameId();
			// A re-authentication only succeeds when the response carries a non-empty NameID equal
			// to the one stored at login. Every failure marks the tracker FAILED with its reason
			// before throwing.
			if (currentNameId == null || currentNameId.isEmpty() || !Objects.equals(loggedInNameId, currentNameId)) {
				tracker.add(logger, Level.WARNING, "NameID {} from SAMLResponse does not match the NameID {} in the session", currentNameId, loggedInNameId);
				tracker.setStatusMessage("NameID " + currentNameId + " from SAMLResponse does not match the NameID " + loggedInNameId + " in the session");
				tracker.setStatus(Status.FAILED);
				throw new SAMLWrapperException(CANNOT_PROCEED_PLEASE_CHECK_THE_AUTHENTICATION_TRACKER_MENTIONED_ABOVE, null, tracker);
			}

			// On success the session is left as it is; only the tracker status changes before the
			// handler shows the result.
			tracker.setStatusMessage("Reauthentication was successful");
			tracker.setStatus(Status.REAUTHENTICATED);
			try {
				loginHandler.showAdditionalAuthenticationResult(tracker, req, resp);
			} catch (IOException e) {
				throw new SAMLWrapperException("Showing additional authentication result failed", e, tracker);
			}
		} else {
			// getSession() creates a session if none exists. The index, NameID and IdP are stored
			// before the login handler runs, so the handler and later logouts can read them.
			HttpSession session = req.getSession();
			session.setAttribute(SESSION_ATTRIBUTE_SESSION_INDEX, loginInformation.getSessionIndex());
			session.setAttribute(SESSION_ATTRIBUTE_NAMEID, loginInformation.getNameId());

			session.setAttribute(SESSION_ATTRIBUTE_IDP, idpEntityId);
			// The assertion is only copied into the session when the configuration asks for it.
			if (this.samlWrapperConfiguration.isAttachSamlAssertionToSession()) {
				addAssertionToSession(messageData, session);
			}

			try {
				ProgressLogger.log("Calling LoginHandler", tracker);
				loginHandler.login(req, resp, loginInformation, tracker, loginInformation.getSessionIndex(), loginInformation.getNameId(), idpEntityId);
			} catch (IOException e) {
				throw new SAMLWrapperException("Calling loginHandler.login() failed", e, tracker);
			} catch (SamlAuthenticationException e) {
				throw new SAMLWrapperException(e, tracker);
			}
		}
	}

	// Stores the first SAML assertion of the response in the session attribute samlAssertion, as
	// Base64 text of its serialized XML. It returns without storing anything when the response has
	// neither an Assertion nor an EncryptedAssertion.
	private void addAssertionToSession(@Nonnull SAMLMessageData messageData, @Nonnull HttpSession session) {
		Document doc = messageData.getXmlDoc();

		NodeList assertions = doc.getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:assertion", "Assertion");
		if (assertions.getLength() == 0) {
			logger.debug("No Assertion found in SAMLResponse, trying to find EncryptedAssertion");
			// Try to decrypt the EncryptedAssertion
			NodeList encryptedAssertions = doc.getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:assertion", "EncryptedAssertion");
			if (encryptedAssertions.getLength() == 0) {
				logger.warn("No Assertion or EncryptedAssertion found in SAMLResponse, cannot add it to the session");
				return;
			}

			// Only the first EncryptedAssertion is decrypted, with the SP private key. The
			// document belongs to messageData, so the decryption changes that shared document.
			Element encryptedAssertion = (Element) encryptedAssertions.item(0);
			Util.decryptElement(encryptedAssertion, this.privateKey);

			// Try to find the Assertion again
			assertions = doc.getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:assertion", "Assertion");
			logger.debug("Decrypted EncryptedAssertion");
		}

		if (assertions.getLength() > 0) {
			Node assertionNode = assertions.item(0);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// The node is serialized without pretty-printing and then Base64-encoded with the
			// toolkit's encoder.
			XMLUtils.outputDOM(assertionNode, baos, false);
			String base64EncodedAssertion = Util.base64encoder(baos.toByteArray());
			logger.debug("Extracted and re-encoded assertion: {}", base64EncodedAssertion);
			session.setAttribute("samlAssertion", base64EncodedAssertion);
		} else {
			logger.warn("No Assertion found in SAMLResponse, cannot add it to the session");
		}
	}

	@Override
	public IdPMetadata readIdPMetadata(@Nonnull String source, boolean ignoreCertIssues, @Nullable String certificatePEM)
			throws MetadataException {
		// An empty list is rejected. With several IdPs only the first, in reader order, is
		// returned and a warning is logged.
		List<IdPMetadata> metadataList = this.metadataReader.readMetadata(source, ignoreCertIssues, certificatePEM);

		if (metadataList.isEmpty()) {
			throw new MetadataException("Metadata-collection is empty");
		}

		if (metadataList.size() > 1) {
			logger.warn("Read Metadata contains {} IdPs, only returning the first one.", metadataList.size());
		}
		return metadataList.get(0);
	}

	@Override
	public Collection<IdPMetadata> readMultipleIdPMetadata(@Nonnull String source, boolean ignoreCertIssues, @Nullable String certificatePEM)
			throws MetadataException {
		// Returns the reader's full list without the emptiness check of readIdPMetadata.
		return this.metadataReader.readMetadata(source, ignoreCertIssues, certificatePEM);
	}

	private Saml2Settings getSettings(@Nonnull String idpEntityId, @Nullable SAMLAuthenticationTracker tracker) throws SAMLWrapperConfigurationException {
		// Used wherever no per-request overrides apply: responses, logout requests and
		// re-authentication.
		return getSettings(idpEntityId, tracker, Collections.emptyMap());
	}

	// The additional settings, e.g. those of one login request, are put over the common and IdP
	// settings.
	private Saml2Settings getSettings(@Nonnull String idpEntityId, @Nullable SAMLAuthenticationTracker tracker,
			@Nonnull Map<String, Object> additionalSettings) throws SAMLWrapperConfigurationException {
		SAMLWrapperIdpConfiguration idpConfiguration;
		try {
			// An unknown IdP is reported as a configuration error rather than an
			// IdPNotFoundException.
			idpConfiguration = getIdPConfiguration(idpEntityId, tracker);
		} catch (IdPNotFoundException e) {
			throw new SAMLWrapperConfigurationException("No IdP-configuration found for " + idpEntityId, tracker);
		}
		Map<String, Object> dataForSamlSettings;
		try {
			dataForSamlSettings = createCommonSettings(this.samlWrapperConfiguration);
			addIdPSpecificSettings(dataForSamlSettings, idpConfiguration, tracker);
			// putAll replaces keys that are already present. For example, a consumer URL passed by
			// triggerAuthentication replaces the SP's POST-binding URL set in the common settings.
			dataForSamlSettings.putAll(additionalSettings);

			// The settings are rebuilt from the configuration on every call, so configuration
			// changes take effect with the next message.
			return new SettingsBuilder().fromValues(dataForSamlSettings).build();
		} catch (SAMLWrapperException e) {
			throw new SAMLWrapperConfigurationException("Failed to create common settings", e, tracker);
		}
	}

	@Override
	public String createMetadata(@Nonnull String postBindingUrl, @Nonnull String spEntityId, int idpId)
			throws MetadataException {
		// Only the POST-binding URL and the IdP number are passed on to the metadata creator.
		return this.metadataCreator.createMetadata(postBindingUrl, idpId);
	}

	@Override
	public void setResponseIDStore(@Nonnull ResponseIDStore responseIdStore) {
		// Replacing the store also replaces the checker, so all later ID checks use the new store.
		this.responseIDStore = responseIdStore;
		this.idChecker = new IDChecker(responseIdStore);
	}

	@Nonnull
	@Override
	public ResponseIDStore getResponseIdStore() {
		// Returns the store passed to the last setResponseIDStore call.
		return this.responseIDStore;
	}

	@Override
	@Nonnull
	public SAMLWrapperIdpConfiguration getIdPConfiguration(@Nonnull String idpEntityId, @Nullable SAMLAuthenticationTracker tracker) throws IdPNotFoundException {
		// A missing configuration becomes an IdPNotFoundException carrying the tracker, which may
		// be null.
		SAMLWrapperIdpConfiguration idpConfiguration = this.samlWrapperConfiguration.getSAMLWrapperIdpConfigurationByEntityId(idpEntityId);
		if (idpConfiguration == null) {
			throw new IdPNotFoundException(idpEntityId, tracker);
		}
		return idpConfiguration;
	}

	@Override
	@Nonnull
	public List<X509Certificate> getCertificates(@Nonnull String idpId) throws SAMLWrapperException {
		SAMLWrapperIdpConfiguration idpConfiguration = getIdPConfiguration(idpId, null);

		List<X509Certificate> certificates = new ArrayList<>();

		for (String certPEM : idpConfiguration.getCertificatePEMs()) {
			try {
				certificates.add(this.certUtil.readCertificate(certPEM));
			} catch (CertUtilException e) {
				throw new SAMLWrapperConfigurationException("Reading one of the certificates for " + idpId + " failed", e, null);
			}
		}
		return certificates;
	}

	@Override
	@Nonnull
	public CertUtil getCertUtil() {
		return this.certUtil;
	}

	// True while notAfter is now or later. For example, a certificate that expires tomorrow
	// counts, one that expired yesterday does not. notBefore is not checked, so a certificate that
	// is not yet valid still counts.
	private static boolean isNotExpiredYet(@Nonnull X509Certificate certificate) {
		return !certificate.getNotAfter().before(new Date());
	}
}
