package com.priritor.samlwrapper.api;

import com.priritor.samlwrapper.api.exception.LoginHandlerException;
import com.priritor.samlwrapper.api.exception.LogoutHandlerException;
import com.priritor.samlwrapper.api.exception.MetadataException;
import com.priritor.samlwrapper.api.exception.SAMLWrapperException;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTrackerRepository;

import de.priritor.commons.cert.api.CertUtil;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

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

    void requestAdditionalAuthentication( HttpServletRequest request, HttpServletResponse response, String idpEntityID, SAMLAuthenticationTracker tracker )
            throws SAMLWrapperException, ServletException, IOException;

    void initiateLogin( HttpServletRequest request, HttpServletResponse response, String initialPrincipalName, String relayState, Map<String, String> idpAttributeMap,
                        String idpProviderName, SAMLAuthenticationTracker tracker, @Nullable String requestedNameIdFormat,  @Nullable String requestedContextClassRef )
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

    IdPMetadata readIdPMetadata( String idpMetadataFile, boolean validateSignatureEnabled, @Nullable String entityID ) throws MetadataException;

    Collection<IdPMetadata> readMultipleIdPMetadata( @Nonnull String idpMetadataUrl, boolean validateSignatureEnabled, @Nullable String entityID ) throws MetadataException;

    /**
     * validityInDays sets how long the generated metadata stays valid.
     */
    String createMetadata( String metadataOutputFilePath, String metadataBaseURL, int validityInDays ) throws SAMLWrapperException;


    public enum ProtocolBindingOfResponse {
        NONE, SAME_AS_REQUEST, POST, REDIRECT
    }

    public enum NameIdFormat {
        NONE, UNSPECIFIED, EMAIL_ADDRESS, X509_SUBJECT, WINDOWS_DOMAIN_QUALIFIED_NAME, KERBEROS, ENTITY, PERSISTENT, TRANSIENT
    }

}
