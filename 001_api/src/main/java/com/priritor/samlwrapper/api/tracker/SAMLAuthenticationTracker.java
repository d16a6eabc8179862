package com.priritor.samlwrapper.api.tracker;

import com.priritor.samlwrapper.api.LoginInformation;

import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;

public interface SAMLAuthenticationTracker {

    char TRACKER_ID_SEPARATOR = '-';
    /**
     * Orders by ascending creation time in epoch milliseconds.
     */
    Comparator<SAMLAuthenticationTracker> BY_CREATED_COMPARATOR = new ByCreatedComparator();
    /**
     * Orders by ascending last-modified time, which for simple trackers moves forward on each
     * change.
     */
    Comparator<SAMLAuthenticationTracker> BY_LAST_MODIFIED_COMPARATOR = new ByLastModifiedComparator();

    enum SamlStatus {
        NEW,
        CREATED_REQUEST,
        SENT_REQUEST,
        RECEIVED_RESPONSE,
        PROCESSED_RESPONSE,
        PROCESSED_REQUEST,
        ERROR
    }

    enum Status {
        NEW,
        /**
         * SingleIdp mode skips this step and goes straight to creating the request.
         */
        IDP_SELECTION,    // In case of no SingleIdp mode, the user first has to select his IDP before we are able to create a SAML request
        IN_PROGRESS,  // Created saml request, session established and waiting to receive a response
        LOGGED_IN,        // Received the response, processed it and is logged in
        LOGGED_OUT,
        SESSION_PRESENT,  // Instead of sending a new saml request, we use the present session
        LOGIN_PAGE,       // Waiting on login page - no attributes resolved yet
        FAILED,           // Login failed
        ERROR,        // Some error occurred
        REAUTHENTICATED
    }

    enum Level {
        DEBUG, INFO, WARNING, ERROR
    }

    /**
     * Outcome of a single logout: the IdP's LogoutResponse sets SUCCESS or ERROR.
     */
    enum SingleLogoutStatus {
        NONE, SUCCESS, ERROR
    }

    /**
     * In SimpleSAMLAuthenticationTracker, setting the same value again fires no change event; a
     * null argument throws there.
     */
    void setSamlStatus(SamlStatus status);

    /**
     * The message uses "{}" placeholders filled from args; a trailing Throwable among args is also
     * recorded as an exception.
     */
    void add(Logger logger, Level level, String message, Object... args);

    void add(SAMLMessageInformation samlMessageInformation);

    void add(Throwable t);

    void add(RequestInfo requestInfo);

    void setLoginInformation(LoginInformation loginInformation);

    void setIncomingRelayState(String relayState);

    void setOutgoingRelayState(String relayState);

    void setSamlRequestId(String samlRequestId);

    void setSamlLogoutRequestId(String samlLogoutRequestId);

    /**
     * Generated ids never equal TrackerIdGenerator.ERROR_TRACKER_ID.
     */
    String getTrackerId();

    SamlStatus getSamlStatus();

    Status getStatus();

    void setStatus(Status newStatus);

    String getStatusMessage();

    void setStatusMessage(String statusMessage);

    List<SAMLMessageInformation> getSAMLMessageInformations();

    List<MessageWithTimestamp> getMessages();

    LoginInformation getLoginInformation();

    long getCreated();

    long getLastModified();

    String getCreatedUTCString();

    String getLastModifiedUTCString();

    String getIncomingRelayState();

    String getOutgoingRelayState();

    String getSamlRequestId();

    String getSamlLogoutRequestId();

    List<ExceptionInfo> getExceptionInfos();

    List<RequestInfo> getRequestInfos();

    void setUserId(String userId);

    String getUserId();

    void addListener(SAMLAuthenticationTrackerListener listener);

    void setNotificationMail(String emailAddress);

    String getNotificationMail();

    SingleLogoutStatus getSingleLogoutStatus();

    void setSingleLogoutStatus(SingleLogoutStatus singleLogoutStatus);

    class ByCreatedComparator implements Comparator<SAMLAuthenticationTracker> {

        @Override
        public int compare(SAMLAuthenticationTracker o1, SAMLAuthenticationTracker o2) {
            return Long.compare(o1.getCreated(), o2.getCreated());
        }
    }

    class ByLastModifiedComparator implements Comparator<SAMLAuthenticationTracker> {

        @Override
        public int compare(SAMLAuthenticationTracker o1, SAMLAuthenticationTracker o2) {
            return Long.compare(o1.getLastModified(), o2.getLastModified());
        }
    }

}
