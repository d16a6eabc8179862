package com.priritor.samlwrapper.osj;

import com.onelogin.saml2.util.Util;
import com.priritor.samlwrapper.api.SAMLWrapper;
import com.priritor.samlwrapper.api.SAMLWrapperConfiguration;
import com.priritor.samlwrapper.api.SAMLWrapperIdpConfiguration;
import com.priritor.samlwrapper.api.exception.MessageReadingException;
import com.priritor.samlwrapper.api.tracker.RelayStateTrackerIdExtractor;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTrackerRepository;
import com.priritor.samlwrapper.api.tracker.SAMLMessageInformation;

import de.priritor.commons.util.StringUtil;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Objects;

import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Extracts binding, XML, type, ID, InResponseTo, Issuer and RelayState from an incoming SAML
 * message and attaches a tracker. The parsed document is kept on the message data so later
 * validation can reuse it without parsing again.
 */
public class SAMLMessageDataReader {

	private static final Logger logger = LoggerFactory.getLogger(SAMLMessageDataReader.class);

	public static final String PARAMETER_SAML_RESPONSE = "SAMLResponse";
	public static final String PARAMETER_SAML_REQUEST = "SAMLRequest";
	public static final String ATTRIBUTE_NAME_INRESPONSETO = "InResponseTo";
	public static final String ATTRIBUTE_NAME_ID = "ID";

	private final SAMLWrapperConfiguration samlWrapperConfiguration;
	private final SAMLAuthenticationTrackerRepository<?> trackerRepository;


	public SAMLMessageDataReader(SAMLWrapperConfiguration samlWrapperConfiguration,
			SAMLAuthenticationTrackerRepository<?> trackerRepository) {
		this.samlWrapperConfiguration = samlWrapperConfiguration;
		this.trackerRepository = trackerRepository;
	}

	/**
	 * Returns true if the given {@link HttpServletRequest} contains SAML-related parameters. This may be used by callers to recognize
	 * SAML-messages and react accordingly
	 * 
	 * @param request the request
	 * @return true if the given {@link HttpServletRequest} contains SAML-related parameters and false otherwise.
	 */
	public boolean containsSAMLMessage(@Nonnull HttpServletRequest request) {
		return request.getParameter(PARAMETER_SAML_REQUEST) != null || request.getParameter(PARAMETER_SAML_RESPONSE) != null;
	}

	/**
	 * Reads the {@link SAMLMessageData} from a received HttpServletRequest. This is the main method in this class. Examines the method type of the request to identify
	 * if the message binding is POST or REDIRECT and calls readSAMLMessageData(SAMLWrapper.Binding, String) accordingly. (If the method-type is not GET or POST, a
	 * MessageReadingException is thrown.)
	 * 
	 * @param request a received {@link HttpServletRequest}
	 * @return an {@link SAMLMessageData} containing all data that could be extracted from the request
	 * @throws MessageReadingException if the request cannot be properly assigned to either HttpPost or HttpGet, if it is not Base64-encoded or if any other processing of the
	 *                                 message fails.
	 */
	public SAMLMessageData readSAMLMessageData(@Nonnull HttpServletRequest request)
			throws MessageReadingException {

		SAMLWrapper.Binding binding;

		// The HTTP method alone decides the binding: GET is treated as REDIRECT (deflated
		// payload), POST as POST (plain Base64). Any other method is rejected before the
		// parameters are read.
		if (request.getMethod().equals("GET")) {
			binding = SAMLWrapper.Binding.REDIRECT;
		} else if (request.getMethod().equals("POST")) {
			binding = SAMLWrapper.Binding.POST;
		} else {
			throw new MessageReadingException("Unexpected request-method " + request.getMethod(), null);
		}

		// SAMLResponse takes precedence over SAMLRequest when both parameters are present.
		String base64EncodedMessage = getBase64FromRequestOrResponse(request);
		MutableSAMLMessageData samlMessageData = readSAMLMessageData(binding, base64EncodedMessage);

		// The Issuer comes from the unverified message, so the IdP configuration, and with it the
		// RelayState parameter name, is chosen before any signature check.
		String idpEntityId = samlMessageData.getIssuer();
		SAMLWrapperIdpConfiguration idpConfiguration = samlWrapperConfiguration.getSAMLWrapperIdpConfigurationByEntityId(idpEntityId);
		if (idpConfiguration == null) {
			throw new MessageReadingException("No IdP-configuration found for " + idpEntityId, null);
		}

		String relayStateParameterValue = request.getParameter(idpConfiguration.getRelayStateParameterName());
		readRelayStateAndFindTracker(samlMessageData, relayStateParameterValue, request);

		// The tracker is never null here, because readRelayStateAndFindTracker always assigns one,
		// creating it if needed. The status is set to PROCESSED_RESPONSE even when the message was
		// a SAMLRequest.
		SAMLAuthenticationTracker tracker = samlMessageData.getTracker();
		tracker.add(new SAMLMessageInformation(SAMLWrapperUtils.prettyPrintXML(samlMessageData.getXmlDoc()), samlMessageData.getBinding(), SAMLMessageInformation.Direction.RECEIVED));
		tracker.setSamlStatus(SAMLAuthenticationTracker.SamlStatus.PROCESSED_RESPONSE);

		return samlMessageData;
	}

	/**
	 * Reads the {@link SAMLMessageData} from a Base64-encoded message. This is method basically decodes the given messageAsBase64 (with inflating it, if
	 * the binding is REDIRECT) and calls readTypeAndIdAndInResponseToAndIssuer(SAMLMessageData).
	 * 
	 * @param binding         the binding (POST or REDIRECT) of the message
	 * @param messageAsBase64 the received SAML message
	 * @return an {@link SAMLMessageData} containing all data that could be extracted from the message
	 * @throws MessageReadingException if the message is not Base64-encoded or if any other processing of the message fails.
	 */
	public MutableSAMLMessageData readSAMLMessageData(SAMLWrapper.Binding binding, String messageAsBase64)
			throws MessageReadingException {

		MutableSAMLMessageData samlMessageData = new MutableSAMLMessageData();
		samlMessageData.setBinding(binding);
		samlMessageData.setBase64encoded(messageAsBase64);

		// Parsing must come first, because readTypeAndIdAndInResponseToAndIssuer reads from the
		// stored document.
		loadXml(samlMessageData);
		readTypeAndIdAndInResponseToAndIssuer(samlMessageData);

		return samlMessageData;
	}

	private String getBase64FromRequestOrResponse(HttpServletRequest request) throws MessageReadingException {
		String base64encodedMessage = request.getParameter(PARAMETER_SAML_RESPONSE);
		if (base64encodedMessage == null) {
			base64encodedMessage = request.getParameter(PARAMETER_SAML_REQUEST);
			if (base64encodedMessage == null) {
				throw new MessageReadingException("No SAMLResponse or SAMLRequest-parameter in request", null);
			}
		}
		return base64encodedMessage;
	}

	private void loadXml(@Nonnull MutableSAMLMessageData samlMessageData) throws MessageReadingException {
		try {
			// If the binding is neither POST nor REDIRECT, nothing is parsed and the document
			// stays unset. The next step would then fail when it reads the root element.
			if (SAMLWrapper.Binding.POST == samlMessageData.getBinding()) {
				byte[] base64Bytes = Util.base64decoder(samlMessageData.getBase64encoded());
				Document doc = Util.parseXML(new InputSource(new ByteArrayInputStream(base64Bytes)));
				samlMessageData.setXmlDoc(Objects.requireNonNull(doc));
				samlMessageData.setXml(SAMLWrapperUtils.prettyPrintXML(doc));
			} else if (SAMLWrapper.Binding.REDIRECT == samlMessageData.getBinding()) {
				logger.debug("request is GET, assuming REDIRECT-binding so the SAMLResponse needs to be inflated");
				// REDIRECT payloads are deflated before Base64 encoding, so they are decoded and
				// then inflated.
				String xml = Util.base64decodedInflated(samlMessageData.getBase64encoded());
				Document doc = Util.convertStringToDocument(xml);
				samlMessageData.setXmlDoc(doc);
				// For REDIRECT getXml() holds the raw inflated, unformatted message.
				// SAMLResponseReader passes that value to SamlResponse for REDIRECT.
				samlMessageData.setXml(xml);
			}
		}catch (ParserConfigurationException | SAXException | IOException e) {
			throw new MessageReadingException("Parsing XML failed", e, null);
		}
	}

	private void readTypeAndIdAndInResponseToAndIssuer(@Nonnull MutableSAMLMessageData samlMessageData) throws MessageReadingException {
		Element rootElement = samlMessageData.getXmlDoc().getDocumentElement();
		// getLocalName() drops any namespace prefix, so "samlp:Response" becomes "Response".
		// Callers compare the type against bare names.
		String type = rootElement.getLocalName();
		samlMessageData.setType(type);

		NamedNodeMap attributes = rootElement.getAttributes();
		if (attributes != null) {
			// ID is mandatory and InResponseTo is optional. InResponseTo is only read once an ID
			// has been found.
			Node idNode = attributes.getNamedItem(ATTRIBUTE_NAME_ID);
			if (idNode != null) {
				samlMessageData.setId(idNode.getNodeValue());
				Node inResponseToNode = attributes.getNamedItem(ATTRIBUTE_NAME_INRESPONSETO);
				if (inResponseToNode != null) {
					samlMessageData.setInResponseTo(inResponseToNode.getNodeValue());
				}
			} else {
				throw new MessageReadingException("No " + ATTRIBUTE_NAME_ID + "-node in message", null);
			}
		} else {
			throw new MessageReadingException("No Attributes in " + type, null);
		}

		NodeList childNodes = rootElement.getChildNodes();
		for (int i = 0; i < childNodes.getLength(); i++) {
			Node currentNode = childNodes.item(i);
			// For nodes created without namespace awareness, getLocalName() returns null, so the
			// qualified name is used instead. In that case a prefixed "saml:Issuer" would not
			// match "Issuer".
			String currentNodeName = currentNode.getLocalName();
			if (currentNodeName == null) {
				currentNodeName = currentNode.getNodeName();
			}

			// Only direct children of the root are searched, and the first Issuer wins. An Issuer
			// nested inside an Assertion is not considered.
			if (currentNodeName != null && currentNodeName.equals("Issuer")) {
				// The Issuer value is taken from the first child node. It is expected to be the
				// text node, and a null value is possible if the first child is, for example, an
				// element.
				Node issuerNode = currentNode.getFirstChild();
				if (issuerNode == null) {
					throw new MessageReadingException("Issuer-node is null", null);
				}

				String issuer = issuerNode.getNodeValue();
				samlMessageData.setIssuer(issuer);
				return;
			}
		}
		throw new MessageReadingException("No Issuer-node found in " + type, null);
	}

	/**
	 * Read the tracker id from the session of the given HttpServletRequest
	 * 
	 * @param request the request
	 * @return the tracker id stored in the session of the request, or null, if the request does not have a session or if the session does not contain a tracker id
	 */
	@Nullable
	public static String readTrackerIdFromSession(@Nullable HttpServletRequest request) {
		if (request == null) {
			return null;
		}

		// getSession(false) avoids creating a new session merely to look up a tracker id.
		HttpSession session = request.getSession(false);
		if (session == null) {
			return null;
		}
		return (String) session.getAttribute(SAMLWrapper.SESSION_ATTRIBUTE_TRACKER);
	}

	/**
	 * Extracts the RelayState from the given value and assigns a tracker to the message data, found by the tracker id in the RelayState
	 * or session, by the InResponseTo-id, or newly created.
	 */
	public void readRelayStateAndFindTracker(@Nonnull MutableSAMLMessageData samlMessageData,
			@Nullable String relayStateValue, @Nullable HttpServletRequest request) {

		// The extractor splits a possible tracker id off the RelayState. The cleaned value goes to
		// getRelayState(), while the untouched input is kept as the original RelayState.
		RelayStateTrackerIdExtractor.RelayStateTrackerIdExtractorResult trackerAndRelayState = RelayStateTrackerIdExtractor.extractTracker(relayStateValue);
		samlMessageData.setRelayState(trackerAndRelayState.relayState);

		String trackerId = trackerAndRelayState.trackerId;

		samlMessageData.setOriginalRelayState(relayStateValue);

		// Tracker lookup order: id from the RelayState, then id from the session, then by the
		// InResponseTo request id (AuthnRequest first, then LogoutRequest), and finally a new
		// tracker.
		if (trackerId == null) {
			logger.debug("No tracker ID in RelayState");
			trackerId = readTrackerIdFromSession(request);
		}

		SAMLAuthenticationTracker tracker;
		if (trackerId == null) {
			logger.debug("No tracker ID in session");
			if (samlMessageData.getInResponseTo() != null) {
				tracker = trackerRepository.getBySamlRequestId(samlMessageData.getInResponseTo());
				if (tracker == null) {
					// check for AuthnRequest and LogoutRequest, because we only create a new tracker,
					// if the request was not initiated by ourself

					tracker = trackerRepository.getBySamlLogoutRequestId(samlMessageData.getInResponseTo());
					if (tracker == null) {
						logger.debug("No tracker found by request id {}, creating a new one", samlMessageData.getInResponseTo());
						tracker = trackerRepository.create();
					}

				}
			} else {
				logger.debug("No inResponseTo in SAML-Message, creating new tracker");
				tracker = trackerRepository.create();
			}
		} else {
			// The tracker id comes from the request, so it is sanitized before logging. The level
			// check skips the sanitize cost when debug logging is off.
			if (logger.isDebugEnabled()) {
				logger.debug("Checking for tracker with id {}", StringUtil.sanitize(trackerId));
			}
			// An unknown id does not fail. getOrCreateNewTracker yields a tracker in every case,
			// so the code after this branch may dereference it.
			tracker = trackerRepository.getOrCreateNewTracker(trackerId);
		}

		// The stored RelayState is the one with the tracker id removed, matching what was set on
		// the message data.
		tracker.setIncomingRelayState(trackerAndRelayState.relayState);
		samlMessageData.setTracker(tracker);
	}
}
