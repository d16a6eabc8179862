package com.priritor.samlwrapper.example;

import com.priritor.samlwrapper.api.CertificateAndKey;
import com.priritor.samlwrapper.api.IdPMetadata;
import com.priritor.samlwrapper.api.ImmutableSAMLWrapperConfiguration;
import com.priritor.samlwrapper.api.ImmutableSAMLWrapperIdpConfiguration;
import com.priritor.samlwrapper.api.LoginHandler;
import com.priritor.samlwrapper.api.LoginInformation;
import com.priritor.samlwrapper.api.LogoutHandler;
import com.priritor.samlwrapper.api.LogoutPageMessage;
import com.priritor.samlwrapper.api.ResponseIDStore;
import com.priritor.samlwrapper.api.SAMLWrapper;
import com.priritor.samlwrapper.api.SAMLWrapperConfiguration.TrueFalseNone;
import com.priritor.samlwrapper.api.SAMLWrapperIdpConfiguration.AuthnContextComparisonType;
import com.priritor.samlwrapper.api.tracker.MapBasedSAMLAuthenticationTrackerRepository;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;
import com.priritor.samlwrapper.api.tracker.SimpleSAMLAuthenticationTracker;
import com.priritor.samlwrapper.api.tracker.SimpleSAMLAuthenticationTrackerFactory;
import com.priritor.samlwrapper.api.tracker.WithTracker;
import com.priritor.samlwrapper.osj.SAMLWrapperImpl;
import com.priritor.samlwrapper.stubs.StandInIdentityProvider;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.nio.file.Files;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;

/**
 * The host's part: an embedded Tomcat on 127.0.0.1 with the stand-in IdP at /idp/* and one service
 * provider servlet at /sp/* that calls SAMLWrapperImpl.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		// The first argument is the port and must be a number; without arguments, 8080 is used.
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		String base = "http://127.0.0.1:" + port;
		String spUrl = base + "/sp/saml";

		Tomcat tomcat = new Tomcat();
		// Tomcat needs a work directory; a new temporary one is made on each run.
		tomcat.setBaseDir(Files.createTempDirectory("samlwrapper-example").toString());
		tomcat.setPort(port);
		tomcat.getConnector().setProperty("address", "127.0.0.1");
		// The root context "" with no document base serves only the servlets added here.
		Context context = tomcat.addContext("", null);

		// The IdP's entity ID and base URL are both base + "/idp", and it sends its answers to
		// spUrl; the SP servlet receives the same value as the IdP entity ID it logs in with.
		Tomcat.addServlet(context, "idp", new StandInIdentityProvider(base + "/idp", base + "/idp", spUrl));
		context.addServletMappingDecoded("/idp/*", "idp");

		SAMLWrapperImpl wrapper = new SAMLWrapperImpl();
		MapBasedSAMLAuthenticationTrackerRepository<SimpleSAMLAuthenticationTracker> trackers =
				new MapBasedSAMLAuthenticationTrackerRepository<>(new SimpleSAMLAuthenticationTrackerFactory());
		Tomcat.addServlet(context, "sp", new ServiceProvider(wrapper, trackers, spUrl, base + "/idp"));
		context.addServletMappingDecoded("/sp/*", "sp");
		tomcat.start();

		// The IdP's metadata is read over HTTP, so the server runs before the wrapper is configured.
		CertificateAndKey spCertificate = wrapper.getCertUtil().createCertificate("CN=SAML wrapper example");
		// Needs the running server; false and null are the same arguments the tests use for
		// unsigned metadata.
		IdPMetadata idp = wrapper.readIdPMetadata(base + "/idp/metadata", false, null);
		// Endpoints, signing certificates and the entity ID come from the metadata; the other
		// values are positional and follow ImmutableSAMLWrapperIdpConfiguration's constructor.
		ImmutableSAMLWrapperIdpConfiguration idpConfiguration = new ImmutableSAMLWrapperIdpConfiguration(0, 1, "Stand-in IdP", "Stand-in IdP",
				idp.getPostBindingUrl(), idp.getPostBindingLogoutUrl(), idp.getRedirectBindingUrl(), idp.getRedirectBindingLogoutUrl(),
				idp.getSigningCertificates(), "RelayState", idp.getEntityId(), spUrl, true, true, SAMLWrapper.Binding.POST, SAMLWrapper.Binding.POST,
				SAMLWrapper.NameIdFormat.NONE, SAMLWrapper.ProtocolBindingOfResponse.SAME_AS_REQUEST, false, false, false, false, true,
				AuthnContextComparisonType.none, List.of(), List.of(), null, idp.getPostBindingLogoutResponseUrl(),
				idp.getRedirectBindingLogoutResponseUrl(), List.of(), true, true, true, true, TrueFalseNone.TRUE, TrueFalseNone.TRUE, true, false,
				true, false, true);
		// spUrl is passed in the SP URL positions and also where SamlTestSupport passes the SP
		// entity ID, so the SP's entity ID is its own URL.
		wrapper.configure(new ImmutableSAMLWrapperConfiguration(spUrl, spUrl, spUrl, spCertificate.getCertificatePEM(),
				spCertificate.getPrivateKeyPEM(), true, true, 60, true, false, true, List.of(idpConfiguration), null, true, false, false,
				TrueFalseNone.TRUE, TrueFalseNone.TRUE), trackers);
		wrapper.setResponseIDStore(new InMemoryResponseIDStore());

		System.out.println("Example runs: " + base + "/sp/login?user=alice");
		// Blocks the main thread until the server shuts down.
		tomcat.getServer().await();
	}

	/**
	 * The service provider's servlet; its login and logout handlers write plain pages.
	 */
	static class ServiceProvider extends HttpServlet implements LoginHandler, LogoutHandler {

		private static final long serialVersionUID = 1L;
		private static final String LOGGED_IN = "loggedIn";

		/**
		 * Marked transient because the servlet type is serializable; the same wrapper instance is
		 * configured by main() after the servlet is created.
		 */
		private final transient SAMLWrapperImpl wrapper;
		private final transient MapBasedSAMLAuthenticationTrackerRepository<SimpleSAMLAuthenticationTracker> trackers;
		private final String spUrl;
		private final String idpEntityId;

		ServiceProvider(SAMLWrapperImpl wrapper, MapBasedSAMLAuthenticationTrackerRepository<SimpleSAMLAuthenticationTracker> trackers,
				String spUrl, String idpEntityId) {
			this.wrapper = wrapper;
			this.trackers = trackers;
			this.spUrl = spUrl;
			this.idpEntityId = idpEntityId;
		}

		@Override
		protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			try {
				// String.valueOf turns a null path info into "null", which reaches the default 404
				// branch instead of making the switch throw.
				switch (String.valueOf(req.getPathInfo())) {
					case "/login" -> {
						SAMLAuthenticationTracker tracker = trackers.create();
						// Stores the tracker's ID so that tracker(req) finds the same tracker for
						// /logout and /reauth.
						req.getSession().setAttribute(SAMLWrapper.SESSION_ATTRIBUTE_TRACKER, tracker.getTrackerId());
						String relayState = req.getParameter("relayState") == null ? "/" : req.getParameter("relayState");
						// The user request parameter is passed to the IdP under the name
						// login_hint.
						wrapper.initiateLogin(req, resp, idpEntityId, relayState, Map.of(), spUrl, tracker, "login_hint", req.getParameter("user"));
					}
					case "/saml" -> {
						// handleSAMLMessage returns false when the request carries no SAML
						// message.
						if (!wrapper.handleSAMLMessage(req, resp, this, this)) {
							resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "No SAML message");
						}
					}
					case "/logout" -> wrapper.initiateSingleLogout(req, resp, this, tracker(req));
					case "/reauth" -> wrapper.requestAdditionalAuthentication(req, resp, spUrl, tracker(req));
					case "/metadata" -> {
						resp.setContentType("application/samlmetadata+xml");
						resp.getWriter().write(wrapper.createMetadata(null, spUrl, SAMLWrapper.NO_SPECIFIC_IDP));
					}
					default -> resp.sendError(HttpServletResponse.SC_NOT_FOUND);
				}
			} catch (Exception e) {
				String page = "SAML error: " + e.getMessage() + "\n";
				if (e instanceof WithTracker<?> withTracker && withTracker.getTracker() != null) {
					page += "Tracker status: " + withTracker.getTracker().getStatus() + " - " + withTracker.getTracker().getStatusMessage() + "\n";
				}
				resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				write(resp, page);
			}
		}

		private SAMLAuthenticationTracker tracker(HttpServletRequest req) {
			// getSession(false) does not create a session; without a stored tracker ID, a new
			// tracker is created.
			HttpSession session = req.getSession(false);
			String trackerId = session == null ? null : (String) session.getAttribute(SAMLWrapper.SESSION_ATTRIBUTE_TRACKER);
			return trackerId == null ? trackers.create() : trackers.get(trackerId, true);
		}

		private static void write(HttpServletResponse resp, String page) throws IOException {
			resp.setContentType("text/plain;charset=utf-8");
			resp.getWriter().write(page);
		}

		@Override
		public void login(HttpServletRequest req, HttpServletResponse resp, LoginInformation loginInformation, SAMLAuthenticationTracker tracker,
				String sessionIndex, String nameId, String idpEntityId) throws IOException {
			// The name ID stored under LOGGED_IN is what isLoggedInUser checks later.
			req.getSession().setAttribute(LOGGED_IN, nameId);
			write(resp, "Logged in as " + nameId + " at " + idpEntityId + "\nSession index: " + sessionIndex + "\nAttributes: "
					+ loginInformation.getAttributes() + "\nRelay state: " + loginInformation.getRelayState() + "\n");
		}

		@Override
		public void showAdditionalAuthenticationResult(SAMLAuthenticationTracker tracker, HttpServletRequest req, HttpServletResponse resp)
				throws IOException {
			write(resp, "Additional authentication: " + tracker.getStatus() + " - " + tracker.getStatusMessage() + "\n");
		}

		@Override
		public void logout(HttpServletRequest req, HttpServletResponse resp, SAMLAuthenticationTracker tracker, String nameId, String sessionIndex,
				String identityProviderEntityId) {
			// The detailed logout ignores the name ID and session index and ends the local login
			// like the short form.
			logout(req, resp, tracker);
		}

		@Override
		public void logout(HttpServletRequest req, HttpServletResponse resp, SAMLAuthenticationTracker tracker) {
			HttpSession session = req.getSession(false);
			if (session != null) {
				session.removeAttribute(LOGGED_IN);
			}
		}

		@Override
		public boolean isLoggedInUser(HttpServletRequest req) {
			HttpSession session = req.getSession(false);
			return session != null && session.getAttribute(LOGGED_IN) != null;
		}

		@Override
		public void showLoggedOutPage(HttpServletRequest req, HttpServletResponse resp, SAMLAuthenticationTracker tracker,
				List<LogoutPageMessage> messages) throws IOException {
			// Lists the tracker's single logout status, then one line per message as "type: text".
			StringBuilder page = new StringBuilder("Logged out. Single logout status: " + tracker.getSingleLogoutStatus() + "\n");
			messages.forEach(message -> page.append(message.getMessageType()).append(": ").append(message.getMessage()).append("\n"));
			write(resp, page.toString());
		}
	}

	/**
	 * The caller's part: remembers the IDs of received messages, in memory.
	 */
	static class InMemoryResponseIDStore implements ResponseIDStore {
		/**
		 * Maps each ID to the time it was added in milliseconds; ConcurrentHashMap allows
		 * concurrent requests.
		 */
		private final Map<String, Long> ids = new ConcurrentHashMap<>();

		@Override
		public boolean contains(String id) {
			return ids.containsKey(id);
		}

		@Override
		public void add(String id) {
			ids.put(id, System.currentTimeMillis());
		}

		@Override
		public Collection<String> getIds() {
			return ids.keySet();
		}

		@Override
		public int cleanup(long maxAgeInSeconds) {
			// Example: with maxAgeInSeconds 60 at time 1,000,000 ms, the cut-off is 940,000, so
			// IDs added before that are removed.
			long oldest = System.currentTimeMillis() - maxAgeInSeconds * 1000;
			int before = ids.size();
			ids.values().removeIf(added -> added < oldest);
			// Returns how many entries the removal dropped.
			return before - ids.size();
		}
	}
}
