package com.priritor.samlwrapper.api;

import com.priritor.samlwrapper.api.exception.IdPNotFoundException;
import com.priritor.samlwrapper.api.exception.LoginHandlerException;
import com.priritor.samlwrapper.api.exception.LogoutHandlerException;
import com.priritor.samlwrapper.api.exception.MetadataException;
import com.priritor.samlwrapper.api.exception.SAMLWrapperException;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTrackerRepository;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface SAMLWrapper {

    enum Binding {
        POST, REDIRECT
    }

    /**
     * Maps a binding to its SAML 2.0 binding URI, the value written into protocol messages and
     * metadata; a null binding fails in the switch itself with a NullPointerException.
     */
    static String getBindingURI(Binding binding) {
        return switch (binding) {
            case POST ->
                    "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST";
            case REDIRECT ->
                    "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect";
            // Unreachable while Binding has only POST and REDIRECT; a constant added to Binding
            // without a case here fails at run time instead of mapping to a wrong URI.
            default ->
                    throw new IllegalStateException("Unexpected value: " + binding);
        };
    }

    /**
     * Session attribute names under which the SAML session index, NameID, IdP and tracker are
     * kept; the same keys must be used to store and read them across login and logout.
     */
    public static final String SESSION_ATTRIBUTE_SESSION_INDEX = "samlSessionIndex";
    public static final String SESSION_ATTRIBUTE_NAMEID = "samlNameID";
    public static final String SESSION_ATTRIBUTE_IDP = "identityProvider";
    public static final String SESSION_ATTRIBUTE_TRACKER = "tracker";

    /**
     * Marker meaning no particular IdP is chosen, kept negative so it cannot clash with a real
     * index.
     */
    public static final int NO_SPECIFIC_IDP = -1;
    /**
     * RelayState value signalling that the actual relay state is held in the tracker rather than
     * in the message.
     */
    public static final String RELAYSTATE_IN_TRACKER = "TRACKER";

    CertUtil getCertUtil();

    /**
     * Must run before any login, logout or metadata call; the repository's tracker type is left
     * open through the wildcard.
     */
    void configure( SAMLWrapperConfiguration config, SAMLAuthenticationTrackerRepository<? extends SAMLAuthenticationTracker> trackerRepository ) throws SAMLWrapperException;

    void setResponseIDStore( ResponseIDStore responseIDStore );

    ResponseIDStore getResponseIdStore();

    /**
     * Asks the IdP of the current session (session attribute identityProvider) to authenticate the
     * logged-in user again; spUrl is the assertion consumer URL to request when the IdP uses the
     * URL from the request.
     */
    void requestAdditionalAuthentication( HttpServletRequest request, HttpServletResponse response, String spUrl, SAMLAuthenticationTracker tracker )
            throws SAMLWrapperException, ServletException, IOException;

    /**
     * Sends a login request to the IdP with this entity ID. The relay state is kept in the tracker,
     * the passthrough parameters are sent along with the message, spUrl is the assertion consumer
     * URL to request when the IdP uses the URL from the request, and the login hint, when both
     * parts are given, is appended to the IdP's URL as a query parameter.
     */
    void initiateLogin( HttpServletRequest request, HttpServletResponse response, String idpEntityId, String relayState, Map<String, String> parametersToPassthrough,
                        String spUrl, SAMLAuthenticationTracker tracker, @Nullable String loginHintParameterName,  @Nullable String loginHintValue )
            throws SAMLWrapperException, ServletException, IOException;

    void initiateSingleLogout( HttpServletRequest request, HttpServletResponse response, LogoutHandler logoutHandler, SAMLAuthenticationTracker tracker )
            throws SAMLWrapperException, ServletException, IOException, LogoutHandlerException;

    /**
     * Variant taking session index, NameID and IdP entity ID directly instead of reading them from
     * the session.
     */
    void initiateSingleLogout( HttpServletRequest request, HttpServletResponse response, LogoutHandler logoutHandler, SAMLAuthenticationTracker tracker, String sessionIndex, String nameID, String idpEntityId )
            throws SAMLWrapperException, ServletException, IOException, LogoutHandlerException;

    /**
     * The boolean reports the outcome of handling the incoming SAML message on this request.
     */
    boolean handleSAMLMessage( HttpServletRequest request, HttpServletResponse response, LoginHandler loginHandler, LogoutHandler logoutHandler )
            throws SAMLWrapperException, ServletException, IOException, LoginHandlerException, LogoutHandlerException;

    /**
     * Reads IdP metadata and returns its first IdP. The source is the metadata XML itself or an
     * http(s) URL to fetch it from; ignoreCertIssues skips the TLS certificate checks on fetching;
     * a given certificatePEM is the certificate that must have signed the metadata.
     */
    IdPMetadata readIdPMetadata( String source, boolean ignoreCertIssues, @Nullable String certificatePEM ) throws MetadataException;

    /**
     * Like readIdPMetadata, but returns every IdP of the metadata.
     */
    Collection<IdPMetadata> readMultipleIdPMetadata( @Nonnull String source, boolean ignoreCertIssues, @Nullable String certificatePEM ) throws MetadataException;

    /**
     * Writes the service provider's metadata. postBindingUrl is the assertion consumer URL, null for
     * the configured one; the entity ID written is the configured one; idpId is an IdP's id to use
     * its metadata settings, or NO_SPECIFIC_IDP for the global settings.
     */
    String createMetadata( @Nullable String postBindingUrl, String spEntityId, int idpId ) throws SAMLWrapperException;

    SAMLWrapperIdpConfiguration getIdPConfiguration( String idpEntityId, @Nullable SAMLAuthenticationTracker tracker ) throws IdPNotFoundException;

    /**
     * The configured certificates of the IdP with this entity ID.
     */
    List<X509Certificate> getCertificates( String idpEntityId ) throws SAMLWrapperException;


    public enum ProtocolBindingOfResponse {
        NONE, SAME_AS_REQUEST, POST, REDIRECT
    }

    public enum NameIdFormat {
        NONE, UNSPECIFIED, EMAIL_ADDRESS, X509_SUBJECT, WINDOWS_DOMAIN_QUALIFIED_NAME, KERBEROS, ENTITY, PERSISTENT, TRANSIENT
    }

}
