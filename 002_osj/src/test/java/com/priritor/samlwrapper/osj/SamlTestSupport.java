/*
 * Test fixture that wires a service provider through SAMLWrapperImpl against a
 * StandInIdentityProvider and plays the browser between them with Spring's mock servlet objects.
 * Tests change idpConfiguration, metadataInformation, privateKeyPEM or
 * attachSamlAssertionToSession first and then call wrapper(), which reads those values when it
 * configures the wrapper. login() and send() carry messages both ways: an SP answer becomes a
 * request to the IdP, and the IdP's HTML answer is parsed by regular expressions for its form
 * action and fields and posted back to the SP. All SP requests share one MockHttpSession, and the
 * Handlers instance records what the wrapper reports.
 */
package com.priritor.samlwrapper.osj;

import com.onelogin.saml2.util.Util;
import com.priritor.samlwrapper.api.CertificateAndKey;
import com.priritor.samlwrapper.api.ImmutableSAMLWrapperConfiguration;
import com.priritor.samlwrapper.api.LoginHandler;
import com.priritor.samlwrapper.api.LoginInformation;
import com.priritor.samlwrapper.api.LogoutHandler;
import com.priritor.samlwrapper.api.LogoutPageMessage;
import com.priritor.samlwrapper.api.ResponseIDStore;
import com.priritor.samlwrapper.api.SAMLWrapperConfiguration;
import com.priritor.samlwrapper.api.metadata.MetadataInformation;
import com.priritor.samlwrapper.api.test.SAMLAuthenticationTrackerRepositoryForTests;
import com.priritor.samlwrapper.api.test.SAMLWrapperIdpConfigurationForTests;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;
import com.priritor.samlwrapper.stubs.StandInIdentityProvider;

import de.priritor.commons.cert.impl.CertUtilImpl;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.text.StringEscapeUtils;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

/**
 * A service provider wired as a host wires it, the stand-in IdP on the other side, and the
 * browser's part: carrying forms and redirects between the two.
 */
class SamlTestSupport {

	static final String SP_URL = "http://localhost/sp/saml";
	static final String SP_ENTITY_ID = "https://sp.example";
	static final String IDP_ENTITY_ID = "https://idp.example";
	static final String IDP_URL = "https://idp.example/idp";
	/**
	 * Created once per class load and shared by every test; the static block wraps the checked
	 * exception because an initializer cannot throw one.
	 */
	static final CertificateAndKey SP_CERTIFICATE;

	static {
		try {
			SP_CERTIFICATE = new CertUtilImpl().createCertificate("CN=sp.example");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The constructor registers this IdP's certificate, so each fixture trusts the IdP instance it
	 * created itself.
	 */
	final StandInIdentityProvider idp = standIn(IDP_ENTITY_ID);
	final SAMLWrapperIdpConfigurationForTests idpConfiguration = new SAMLWrapperIdpConfigurationForTests();
	/**
	 * Passed to configure() in wrapper(); tests take fresh trackers from it with create() and read
	 * the latest one with last().
	 */
	final SAMLAuthenticationTrackerRepositoryForTests trackers = new SAMLAuthenticationTrackerRepositoryForTests();
	final Handlers handlers = new Handlers();
	/**
	 * One session for every SP request, so the IdP and session index stored at login are still
	 * there at logout.
	 */
	final MockHttpSession session = new MockHttpSession();
	boolean attachSamlAssertionToSession = false;
	MetadataInformation metadataInformation = null;
	/**
	 * Defaults to SP_CERTIFICATE's own key; a test can replace it before calling wrapper().
	 */
	String privateKeyPEM = SP_CERTIFICATE.getPrivateKeyPEM();

	/**
	 * POST and redirect share one URL each for login and for logout; logout tests override single
	 * values before building the wrapper.
	 */
	SamlTestSupport() {
		idpConfiguration.setEntityId(IDP_ENTITY_ID);
		idpConfiguration.setPostBindingURL(IDP_URL + "/sso");
		idpConfiguration.setRedirectBindingURL(IDP_URL + "/sso");
		idpConfiguration.setPostBindingLogoutURL(IDP_URL + "/slo");
		idpConfiguration.setRedirectBindingLogoutURL(IDP_URL + "/slo");
		idpConfiguration.setCertificatePEMs(List.of(idp.getCertificatePEM()));
		idpConfiguration.setEnableSingleLogout(true);
	}

	static StandInIdentityProvider standIn(String entityId) {
		try {
			return new StandInIdentityProvider(entityId, IDP_URL, SP_URL);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A configured SAMLWrapperImpl with an in-memory ResponseIDStore, as a host creates it.
	 */
	SAMLWrapperImpl wrapper() throws Exception {
		SAMLWrapperImpl wrapper = new SAMLWrapperImpl();
		// The arguments are positional and follow ImmutableSAMLWrapperConfiguration's constructor;
		// the SP certificate and privateKeyPEM form the key pair the SP signs with.
		wrapper.configure(new ImmutableSAMLWrapperConfiguration(SP_URL, SP_URL, SP_ENTITY_ID, SP_CERTIFICATE.getCertificatePEM(),
				privateKeyPEM, true, true, 60, true, false, true, List.of(idpConfiguration), metadataInformation, true, false,
				attachSamlAssertionToSession, SAMLWrapperConfiguration.TrueFalseNone.TRUE, SAMLWrapperConfiguration.TrueFalseNone.NONE), trackers);
		// Received IDs are kept in a HashSet that lives as long as this wrapper; cleanup removes
		// nothing and reports 0.
		wrapper.setResponseIDStore(new ResponseIDStore() {
			private final Set<String> ids = new HashSet<>();

			@Override
			public boolean contains(String id) {
				return ids.contains(id);
			}

			@Override
			public void add(String id) {
				ids.add(id);
			}

			@Override
			public Collection<String> getIds() {
				return ids;
			}

			@Override
			public int cleanup(long maxAgeInSeconds) {
				return 0;
			}
		});
		return wrapper;
	}

	/**
	 * Logs the user in through POST forms and returns the IdP's answer to the login request.
	 */
	String login(SAMLWrapperImpl wrapper, String user) throws Exception {
		MockHttpServletResponse loginPage = new MockHttpServletResponse();
		// Starts the login with relay state "/home" and a new tracker; the resulting page or
		// redirect is what send() carries to the IdP.
		wrapper.initiateLogin(spRequest("GET", "/sp/login"), loginPage, IDP_ENTITY_ID, "/home", Map.of(), SP_URL, trackers.create(), null, null);
		// The extra login_hint parameter passes the user name to the IdP along with the login
		// request.
		String answer = send(idp, loginPage, Map.of("login_hint", user));
		// The IdP's answer is an HTML form, which is posted to the SP; the handlers then hold the
		// login information.
		wrapper.handleSAMLMessage(spRequest(answer), new MockHttpServletResponse(), handlers, handlers);
		return answer;
	}

	/**
	 * Carries what the SP answered (a POST form or a redirect) to the IdP, with more parameters,
	 * and returns the IdP's answer.
	 */
	static String send(StandInIdentityProvider idp, MockHttpServletResponse spAnswer, Map<String, String> parameters) throws Exception {
		String html = spAnswer.getContentAsString();
		// A redirect is followed with GET to its Location; otherwise the form's action is used and
		// the request is a POST.
		String target = spAnswer.getRedirectedUrl() != null ? spAnswer.getRedirectedUrl() : formAction(html);
		MockHttpServletRequest request = new MockHttpServletRequest(spAnswer.getRedirectedUrl() != null ? "GET" : "POST", "");
		if (target.contains("?")) {
			request.setQueryString(target.substring(target.indexOf('?') + 1));
			// Values are URL-decoded one by one; split("=", 2) keeps any '=' inside a value, so
			// "SAMLRequest=ab%3D" gives "ab=".
			for (String pair : request.getQueryString().split("&")) {
				String[] nameAndValue = pair.split("=", 2);
				request.addParameter(nameAndValue[0], Util.urlDecoder(nameAndValue[1]));
			}
		}
		if (spAnswer.getRedirectedUrl() == null) {
			// Hidden form fields are added only for a POST, since a redirect carries everything in
			// its query.
			request.addParameters(formFields(html));
		}
		request.setPathInfo(target.substring(IDP_URL.length()).replaceAll("\\?.*", ""));
		// The caller's parameters are added last, after those of the SP's message.
		request.addParameters(parameters);
		MockHttpServletResponse response = new MockHttpServletResponse();
		idp.service(request, response);
		return response.getContentAsString();
	}

	/**
	 * The form with which the IdP sends its LogoutRequest for alice's session.
	 */
	static String idpLogoutRequest(StandInIdentityProvider idp, String sessionIndex) throws Exception {
		// A made-up redirect to the IdP's /logout path makes send() issue a GET, which the IdP
		// answers with its LogoutRequest form for alice and the given session index.
		MockHttpServletResponse redirect = new MockHttpServletResponse();
		redirect.setHeader("Location", IDP_URL + "/logout?nameId=alice&sessionIndex=" + sessionIndex);
		return send(idp, redirect, Map.of());
	}

	/**
	 * The POST request a browser sends to the SP for this form.
	 */
	MockHttpServletRequest spRequest(String form) {
		MockHttpServletRequest request = spRequest("POST", formAction(form).substring("http://localhost".length()));
		request.addParameters(formFields(form));
		return request;
	}

	MockHttpServletRequest spRequest(String method, String uri) {
		MockHttpServletRequest request = new MockHttpServletRequest(method, uri);
		request.setSession(session);
		return request;
	}

	static String formAction(String html) {
		Matcher matcher = Pattern.compile("action=\"([^\"]*)\"").matcher(html);
		// Takes the first action attribute only, returns null when there is none, and unescapes
		// HTML entities such as &amp; in the URL.
		return matcher.find() ? StringEscapeUtils.unescapeHtml4(matcher.group(1)) : null;
	}

	static Map<String, String> formFields(String html) {
		Map<String, String> fields = new LinkedHashMap<>();
		// Matches only a name attribute followed by a value attribute with a single space between
		// them; fields keep document order, and a repeated name keeps its last value.
		Matcher matcher = Pattern.compile("name=\"([^\"]*)\" value=\"([^\"]*)\"").matcher(html);
		while (matcher.find()) {
			fields.put(matcher.group(1), StringEscapeUtils.unescapeHtml4(matcher.group(2)));
		}
		return fields;
	}

	static String decodedMessage(String html) {
		Map<String, String> fields = formFields(html);
		// Prefers SAMLRequest over SAMLResponse; form values are plain Base64 without deflation,
		// and the bytes are decoded with the platform's default charset.
		return new String(Util.base64decoder(fields.getOrDefault("SAMLRequest", fields.get("SAMLResponse"))));
	}

	/**
	 * The host's handlers, remembering what they were given.
	 */
	static class Handlers implements LoginHandler, LogoutHandler {
		LoginInformation loginInformation;
		/**
		 * Set by login and cleared by either logout overload; isLoggedInUser reports it back to
		 * the wrapper.
		 */
		boolean loggedIn;
		SAMLAuthenticationTracker shownAdditionalAuthentication;
		/**
		 * Stays null until the wrapper shows a logged-out page.
		 */
		List<LogoutPageMessage> loggedOutPageMessages;

		@Override
		public void login(HttpServletRequest req, HttpServletResponse resp, LoginInformation loginInformation, SAMLAuthenticationTracker tracker,
				String sessionIndex, String nameId, String idpEntityId) {
			this.loginInformation = loginInformation;
			this.loggedIn = true;
		}

		@Override
		public void showAdditionalAuthenticationResult(SAMLAuthenticationTracker tracker, HttpServletRequest req, HttpServletResponse resp) {
			this.shownAdditionalAuthentication = tracker;
		}

		@Override
		public void logout(HttpServletRequest req, HttpServletResponse resp, SAMLAuthenticationTracker tracker, String nameId, String sessionIndex,
				String identityProviderEntityId) {
			loggedIn = false;
		}

		@Override
		public void logout(HttpServletRequest req, HttpServletResponse resp, SAMLAuthenticationTracker tracker) {
			loggedIn = false;
		}

		@Override
		public boolean isLoggedInUser(HttpServletRequest req) {
			return loggedIn;
		}

		@Override
		public void showLoggedOutPage(HttpServletRequest req, HttpServletResponse resp, SAMLAuthenticationTracker tracker,
				List<LogoutPageMessage> messages) {
			this.loggedOutPageMessages = messages;
		}
	}
}
