package com.priritor.samlwrapper.osj;

import com.onelogin.saml2.authn.SamlResponse;
import com.onelogin.saml2.exception.SettingsException;
import com.onelogin.saml2.exception.ValidationError;
import com.onelogin.saml2.settings.Saml2Settings;
import com.onelogin.saml2.util.Util;
import com.priritor.samlwrapper.api.LoginInformation;
import com.priritor.samlwrapper.api.LoginInformationBuilder;
import com.priritor.samlwrapper.api.SAMLWrapper;
import com.priritor.samlwrapper.api.SAMLWrapperIdpConfiguration;
import com.priritor.samlwrapper.api.exception.InvalidMessageException;
import com.priritor.samlwrapper.api.exception.MessageReadingException;
import com.priritor.samlwrapper.api.exception.MessageSignatureVerificationFailedException;
import com.priritor.samlwrapper.api.exception.UnexpectedMessageTypeException;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import jakarta.annotation.Nonnull;
import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * this class reads {@link LoginInformation} from given {@link SAMLMessageData}.
 */
public class SAMLResponseReader {

	private static final Logger logger = LoggerFactory.getLogger(SAMLResponseReader.class);
	public static final String XPATH_LOGOUTRESPONSE_SIGNATURE = "/samlp:LogoutResponse/ds:Signature";


	/**
	 * reads and validates the SAMLResponse in the given samlMessageData
	 * 
	 * @param samlMessageData
	 * @param request
	 * @param samlSettings
	 * @param idChecker
	 * @param enforceUniqueAssertionId
	 * @throws MessageReadingException
	 *             if validation or reading fails
	 * @throws InvalidMessageException
	 *             if the assertion ID was already present
	 */
	public LoginInformation validateSAMLResponseAndReadLoginInformation(
			SAMLMessageData samlMessageData,
			HttpServletRequest request,
			Saml2Settings samlSettings,
			IDChecker idChecker,
			boolean enforceUniqueAssertionId)
			throws MessageReadingException, InvalidMessageException {

		SAMLAuthenticationTracker tracker = samlMessageData.getTracker();

		// The type is the root element's local name set by SAMLMessageDataReader. Any other
		// message type is rejected before library validation.
		if (!samlMessageData.getType().equals(SAMLWrapperImpl.NODE_NAME_SAMLRESPONSE)) {
			throw new UnexpectedMessageTypeException(SAMLWrapperImpl.NODE_NAME_SAMLRESPONSE, samlMessageData.getType(), tracker);
		}

		SamlResponse samlResponse = readAndValidateSamlResponse(samlMessageData, samlSettings, request, tracker, idChecker, enforceUniqueAssertionId);
		return createLoginInformationFromValidatedSAMLResponse(samlResponse, samlMessageData, tracker);
	}

	/**
	 * re-creates the SamlResponse and checks the validation.
	 * 
	 * @param samlMessageData
	 * @param samlSettings
	 * @param request
	 *            request
	 * @param tracker
	 * @param idChecker
	 * @param enforceUniqueAssertionId
	 * @throws MessageReadingException
	 */
	private SamlResponse readAndValidateSamlResponse(@Nonnull SAMLMessageData samlMessageData, @Nonnull Saml2Settings samlSettings, @Nonnull HttpServletRequest request,
			@Nonnull SAMLAuthenticationTracker tracker, @Nonnull IDChecker idChecker, boolean enforceUniqueAssertionId)
			throws MessageReadingException, InvalidMessageException {
		try {
			SamlResponse samlResponse;
			if (samlMessageData.getBinding() == SAMLWrapper.Binding.REDIRECT) {
				// For REDIRECT the inflated XML is Base64-encoded again for the toolkit. The
				// query-string signature is checked separately, because a REDIRECT signature sits
				// in the URL rather than in the XML.
				samlResponse = new SamlResponse(samlSettings, request.getRequestURL().toString(), Util.base64encoder(samlMessageData.getXml()));

				if (!SAMLWrapperUtils.validateSignatureFromQueryString(request.getQueryString(), samlSettings.getIdpx509certMulti(), tracker)) {
					throw new MessageSignatureVerificationFailedException(tracker);
				}

				// The served toolkit always requires an XML signature on the Response as well.
				if (!samlResponse.isValid(null))
					throw samlResponse.getValidationException();
			} else {
				samlResponse = new SamlResponse(samlSettings, request.getRequestURL().toString(), samlMessageData.getBase64encoded());

				// For POST the Base64 value is passed as-is, and the library decodes it and checks
				// the embedded signature.
				if (!samlResponse.isValid(null))
					throw samlResponse.getValidationException();

				String assertionId = samlResponse.getAssertionId();
				String issuer = samlResponse.getAssertionIssuer();
				// The assertion-ID replay check runs only for POST and only when enabled. The
				// issuer is passed so IDs are scoped per IdP.
				if (enforceUniqueAssertionId) {
					idChecker.checkID(issuer, "Assertion", assertionId, tracker);
				}
			}

			return samlResponse;
		} catch (ValidationError e) {
			// Only an invalid signature and a status other than success are mapped to specific
			// exceptions. Every other code ends up in a generic message that includes the number.
			int errorCode = e.getErrorCode();
			if (errorCode == ValidationError.INVALID_SIGNATURE)
				throw new MessageSignatureVerificationFailedException(tracker);
			else if (errorCode == ValidationError.STATUS_CODE_IS_NOT_SUCCESS)
				throw new MessageReadingException("Reading SAMLResponse failed: Status code is not success: " + e.getMessage(), e, tracker);
			else
				throw new MessageReadingException("Reading SAMLResponse failed: " + errorCode + ": " + e.getMessage(), e, tracker);
		} catch (XPathExpressionException | ParserConfigurationException | SAXException | IOException
				| SettingsException e) {
			throw new MessageReadingException("Reading SAMLResponse failed", e, tracker);
		} catch (MessageReadingException | InvalidMessageException e) {
			throw e;
		} catch (Exception e) {
			throw new MessageReadingException("Something bad happened: " + e.getMessage(), e, tracker);
		}
	}

	/**
	 * reads the relevant data from the SAMLResponse and converts it into a {@link LoginInformation}-object - all of this is probably already validated
	 * 
	 * @param samlResponse
	 * @param samlMessageData
	 * @param tracker
	 * @return an instance of {@link LoginInformation}
	 * @throws MessageReadingException
	 */
	private LoginInformation createLoginInformationFromValidatedSAMLResponse(@Nonnull SamlResponse samlResponse, @Nonnull SAMLMessageData samlMessageData,
			@Nonnull SAMLAuthenticationTracker tracker) throws MessageReadingException {
		try {
			LoginInformationBuilder loginInformationBuilder = new LoginInformationBuilder();
			loginInformationBuilder.nameId(samlResponse.getNameId());
			loginInformationBuilder.addAll(samlResponse.getAttributes());
			String relayState = samlMessageData.getRelayState();

			// RELAYSTATE_IN_TRACKER as RelayState means the real value was kept on the tracker
			// when the request was sent, so the outgoing RelayState is used instead.
			if (SAMLWrapper.RELAYSTATE_IN_TRACKER.equals(relayState)) {
				relayState = tracker.getOutgoingRelayState();
			}
			loginInformationBuilder.relayState(relayState);
			loginInformationBuilder.idp(samlMessageData.getIssuer());
			loginInformationBuilder.sessionIndex(samlResponse.getSessionIndex());

			LoginInformation loginInformation = loginInformationBuilder.build();
			// The result is stored on the tracker as well as returned, so later steps can read it
			// from the tracker.
			tracker.setLoginInformation(loginInformation);
			return loginInformation;
		} catch (Exception e) {
			throw new MessageReadingException("Creating LoginInformation failed: " + e.getMessage(), e, tracker);
		}
	}

	/**
	 * Verifies the received LogoutResponse
	 * 
	 * @param samlMessageData
	 * @param idpConfiguration
	 * @param idpCertificates
	 * @param request
	 * @return true, if everything is okay
	 * @throws MessageReadingException
	 */
	public boolean validateLogoutResponse(@Nonnull SAMLMessageData samlMessageData,
			SAMLWrapperIdpConfiguration idpConfiguration,
			@Nonnull List<X509Certificate> idpCertificates,
			@Nonnull HttpServletRequest request)
			throws MessageReadingException {

		SAMLAuthenticationTracker tracker = samlMessageData.getTracker();
		// The signature is checked only when unsigned LogoutResponses are not accepted. With that
		// flag on, the status is still checked but authenticity is not.
		if (!idpConfiguration.isAcceptUnsignedLogoutResponse()) {
			switch (samlMessageData.getBinding()) {
				case POST:
					// The POST signature must be an enveloped ds:Signature directly under the
					// LogoutResponse root. A signature elsewhere does not count.
					if (!Util.validateSign(samlMessageData.getXmlDoc(), idpCertificates, null, null, XPATH_LOGOUTRESPONSE_SIGNATURE)) {
						throw new MessageSignatureVerificationFailedException(tracker);
					}
					break;
				case REDIRECT:
					if (!SAMLWrapperUtils.validateSignatureFromQueryString(request.getQueryString(), idpCertificates, tracker)) {
						throw new MessageSignatureVerificationFailedException(tracker);
					}
					break;
				default:
					tracker.add(logger, SAMLAuthenticationTracker.Level.ERROR, "Unexpected Binding: ", samlMessageData.getBinding());
					tracker.setSingleLogoutStatus(SAMLAuthenticationTracker.SingleLogoutStatus.ERROR);
					return false;
			}
		}

		try {
			NodeList entries = Util.query(samlMessageData.getXmlDoc(), "/samlp:LogoutResponse/samlp:Status/samlp:StatusCode", null); // TODO Hardcoded Namespaces in query
			// Zero or several StatusCode elements at this path both count as a failure. A nested
			// second-level StatusCode is not matched by this absolute path.
			if (entries.getLength() != 1) {
				tracker.add(logger, SAMLAuthenticationTracker.Level.ERROR, "Response does not not contain exactly one Response-Status");
				tracker.setSingleLogoutStatus(SAMLAuthenticationTracker.SingleLogoutStatus.ERROR);
				return false;
			}
			// The Value attribute is assumed to be present. If it is missing, this throws a
			// NullPointerException, which is not caught here.
			String statusCode = entries.item(0).getAttributes().getNamedItem("Value").getNodeValue();

			if (!MessageCreator.STATUS_SUCCESS.equals(statusCode)) {
				tracker.add(logger, SAMLAuthenticationTracker.Level.ERROR, "LogoutResponse has unexpected status: ", statusCode);
				tracker.setSingleLogoutStatus(SAMLAuthenticationTracker.SingleLogoutStatus.ERROR);
				return false;
			}

		} catch (XPathExpressionException e) {
			throw new MessageReadingException("Failed to read Status from LogoutResponse", e, tracker);
		}

		// SUCCESS is set only after both the signature (when required) and the Success status
		// check have passed.
		tracker.setSingleLogoutStatus(SAMLAuthenticationTracker.SingleLogoutStatus.SUCCESS);
		return true;
	}

}
