package com.priritor.samlwrapper.api.tracker;

import com.priritor.samlwrapper.api.LoginInformation;
import com.priritor.samlwrapper.api.SimpleMessageWithTimetamp;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;

import org.slf4j.Logger;

/**
 * Tracker that records nothing after construction: at most one error message and one exception,
 * fixed ERROR status, and every setter and add is a no-op.
 */
public class DummyAuthenticationTracker implements SAMLAuthenticationTracker {

    private final List<MessageWithTimestamp> errorMessageList;
    private final List<ExceptionInfo> exceptionInfoList;
    private final long created;
    private final String createdUTCTimestamp;

    public DummyAuthenticationTracker() {
        this(null, null);
    }

    /**
     * Either argument may be null; a null one leaves its list empty rather than holding a null
     * entry.
     */
    public DummyAuthenticationTracker(String error, Throwable throwable) {
        if (error != null) {
            // Singleton and empty lists are unmodifiable, so callers cannot add to what
            // getMessages or getExceptionInfos return.
            errorMessageList = Collections.singletonList(new SimpleMessageWithTimetamp(error, Level.ERROR));
        } else {
            errorMessageList = Collections.emptyList();
        }
        if (throwable != null) {
            exceptionInfoList = Collections.singletonList(new ImmutableExceptionInfo(throwable));
        } else {
            exceptionInfoList = Collections.emptyList();
        }

        // Taken once; getLastModified returns the same value because this tracker never changes.
        created = new Date().getTime();

        // Formatted once here since the value never changes; e.g. creation at epoch millis 0 gives
        // "1970-01-01T00:00:00.000+0000".
        SimpleDateFormat dateFormat = new SimpleDateFormat(MessageWithTimestamp.FORMAT_STRING);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        this.createdUTCTimestamp = dateFormat.format(created);
    }

    @Override
    public String getTrackerId() {
        // Every dummy shares one id.
        return TrackerIdGenerator.DUMMY_TRACKER_ID;
    }

    @Override
    public List<MessageWithTimestamp> getMessages() {
        return errorMessageList;
    }

    @Override
    public List<ExceptionInfo> getExceptionInfos() {
        return exceptionInfoList;
    }

    @Override
    public SamlStatus getSamlStatus() {
        return SamlStatus.ERROR;
    }

    @Override
    public Status getStatus() {
        return Status.ERROR;
    }

    @Override
    public void setStatus(Status newStatus) {
        // Nothing to do here
    }

    @Override
    public String getStatusMessage() {
        return null;
    }

    @Override
    public void setStatusMessage(String statusMessage) {
        // Nothing to do here
    }

    @Override
    public long getCreated() {
        return created;
    }

    @Override
    public long getLastModified() {
        return created;
    }

    @Override
    public String getCreatedUTCString() {
        return createdUTCTimestamp;
    }

    @Override
    public String getLastModifiedUTCString() {
        return createdUTCTimestamp;
    }

    @Override
    public void setSamlStatus(SamlStatus status) {
        // Nothing to do, there is no status
    }

    @Override
    public void add(Logger logger, Level level, String message, Object... args) {
        // Nothing to do, there is no log
    }

    @Override
    public void add(Throwable t) {
        // Nothing to do, exceptions are only taken in the constructor
    }

    @Override
    public void add(SAMLMessageInformation samlMessageInformation) {
        // Nothing to do, there is no SamlMessageInformation
    }

    @Override
    public List<SAMLMessageInformation> getSAMLMessageInformations() {
        return Collections.emptyList();
    }

    @Override
    public LoginInformation getLoginInformation() {
        return null;
    }

    @Override
    public void setLoginInformation(LoginInformation loginInformation) {
        // Nothing to do, there is no LoginInformation
    }

    @Override
    public void setIncomingRelayState(String relayState) {
        // Nothing to do, there is no relay state
    }

    @Override
    public String getIncomingRelayState() {
        return null;
    }

    @Override
    public String getOutgoingRelayState() {
        return null;
    }

    @Override
    public void setOutgoingRelayState(String relayState) {
        // Nothing to do, there is no relay state
    }

    @Override
    public void setSamlRequestId(String samlRequestId) {
        // Nothing to do, there is no SAML request id
    }

    @Override
    public String getSamlRequestId() {
        return null;
    }

    @Override
    public void setSamlLogoutRequestId(String samlLogoutRequestId) {
        // Nothing to do, there is no SAML logout request id
    }

    @Override
    public String getSamlLogoutRequestId() {
        return null;
    }

    @Override
    public void add(RequestInfo requestInfo) {
        // Nothing to do, there is no RequestInfo
    }

    @Override
    public List<RequestInfo> getRequestInfos() {
        // A fresh mutable list on each call, unlike the other list getters, which return
        // unmodifiable lists.
        return new ArrayList<>();
    }

    @Override
    public void setUserId(String userId) {
        // Nothing to do, there is no user id
    }

    @Override
    public String getUserId() {
        return null;
    }

    @Override
    public void addListener(SAMLAuthenticationTrackerListener listener) {
        // Nothing to do, there is no listener
    }

    @Override
    public void setNotificationMail(String emailAddress) {
        // We don't have a notification email address
    }

    @Override
    public String getNotificationMail() {
        return null;
    }

    @Override
    public SingleLogoutStatus getSingleLogoutStatus() {
        return SingleLogoutStatus.NONE;
    }

    @Override
    public void setSingleLogoutStatus(SingleLogoutStatus singleLogoutStatus) {
        // Nothing to do, there is no single logout
    }

    @Override
    public int hashCode() {
        // created is part of the hash, so two dummies built with the same inputs in different
        // milliseconds hash differently.
        return Objects.hash(errorMessageList, exceptionInfoList, created);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        DummyAuthenticationTracker that = (DummyAuthenticationTracker) o;
        return created == that.created && errorMessageList.equals(that.errorMessageList) && exceptionInfoList.equals(that.exceptionInfoList);
    }

}
