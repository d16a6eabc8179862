/*
 * Records the progress of one SAML authentication or logout attempt: status values, request ids,
 * relay states, login information, and append-only lists of messages, exceptions, request infos
 * and SAML message records. Most mutators end in changed(), which moves lastModified forward and
 * then calls each registered listener in turn. The setters for the status message, the request
 * ids, the user id and the notification mail only assign the field and do not call changed(). The
 * logging add method stores the formatted text and any trailing Throwable here, then forwards the
 * raw pattern and arguments to TrackerUtil.log.
 */
package com.priritor.samlwrapper.api.tracker;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.priritor.samlwrapper.api.LoginInformation;
import com.priritor.samlwrapper.api.SimpleMessageWithTimetamp;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.helpers.FormattingTuple;
import org.slf4j.helpers.MessageFormatter;

/**
 * Simple Implementation of {@link SAMLAuthenticationTracker}
 */
public class SimpleSAMLAuthenticationTracker implements SAMLAuthenticationTracker {
    private static final Logger logger = LoggerFactory.getLogger(SimpleSAMLAuthenticationTracker.class);

    /**
     * Fixed at construction; it prefixes every line sent through TrackerUtil.log and appears in
     * the warning written when an exception is added.
     */
    private final String trackerId;
    private final Date created;
    /**
     * Starts equal to created and is only moved forward by changed().
     */
    private Date lastModified;

    /**
     * Kept out of JSON, so a deserialized tracker has no listeners until addListener is called
     * again.
     */
    @JsonIgnore
    private final List<SAMLAuthenticationTrackerListener> listeners = new LinkedList<>();

    private final List<MessageWithTimestamp> messages = new LinkedList<MessageWithTimestamp>();
    private String samlRequestId;
    private String samlLogoutRequestId;
    private LoginInformation loginInformation;
    private String incomingRelayState;
    private String outgoingRelayState;
    private final List<ExceptionInfo> exceptionInfos = new LinkedList<ExceptionInfo>();
    private final List<RequestInfo> requestInfos = new LinkedList<RequestInfo>();
    private final List<SAMLMessageInformation> samlMessageInformations = new LinkedList<SAMLMessageInformation>();
    private String notificationEmail;
    private String userId;
    private String statusMessage;
    private SingleLogoutStatus singleLogoutStatus = SingleLogoutStatus.NONE;

    /**
     * Code that assigns these protected fields directly bypasses changed(), so lastModified stays
     * the same and listeners are not told.
     */
    protected SamlStatus samlStatus = SamlStatus.NEW;
    protected Status status = Status.NEW;

    /**
     * Creates a new instance.
     * @param trackerId the tracker id for this Tracker
     */
    public SimpleSAMLAuthenticationTracker(@JsonProperty("trackerId") final String trackerId) {
        this.created = new Date();
        this.lastModified = this.created;
        this.trackerId = trackerId;
    }

    @Override
    public String getTrackerId() {
        return trackerId;
    }

    @Override
    public SamlStatus getSamlStatus() {
        return samlStatus;
    }

    @Override
    public void setSamlStatus(final SamlStatus newStatus) {
        // Setting the current value again leaves lastModified and the listeners untouched; a null
        // argument throws NullPointerException here.
        if (!newStatus.equals(samlStatus)) {
            samlStatus = newStatus;
            changed();
        }
    }

    @Override
    public Status getStatus() {
        return status;
    }

    @Override
    public void setStatus(final Status newStatus) {
        if (!newStatus.equals(status)) {
            status = newStatus;
            changed();
        }
    }

    @Override
    public String getStatusMessage() {
        return statusMessage;
    }

    @Override
    public void setStatusMessage(final String statusMessage) {
        this.statusMessage = statusMessage;
    }

    @Override
    public long getCreated() {
        return created.getTime();
    }

    @Override
    public String getCreatedUTCString() {
        // A new formatter is built on each call and pinned to UTC, so the result does not depend
        // on the JVM default time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat(MessageWithTimestamp.FORMAT_STRING);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat.format(created);
    }

    @Override
    public List<MessageWithTimestamp> getMessages() {
        return messages;
    }

    private void add(String message, Level level) {
        messages.add(new SimpleMessageWithTimetamp(message, level));
        changed();
    }

    @Override
    public void add(Logger destinationLogger, Level level, String message, Object... args) {
        // SLF4J fills the {} placeholders and takes a trailing Throwable as the throwable, not as
        // an argument: "failed {}" with "x" and an exception stores "failed x" and records the
        // exception separately, so changed() runs twice.
        FormattingTuple tuple = MessageFormatter.arrayFormat(message, args);
        add(tuple.getMessage(), level);
        if (tuple.getThrowable() != null) {
            add(tuple.getThrowable());
        }
        // The unformatted pattern and the original arguments are passed on, so the logger formats
        // them again; the Throwable stays in args and reaches the logger too.
        TrackerUtil.log(trackerId + ": " + message, level, destinationLogger, args);
    }

    @Override
    public void add(SAMLMessageInformation samlMessage) {
        // Stores a new SAMLMessageInformation built from the argument, not the passed instance.
        samlMessageInformations.add(new SAMLMessageInformation(samlMessage));
        changed();
    }

    @Override
    public List<SAMLMessageInformation> getSAMLMessageInformations() {
        // Returns the live list; adding to it directly skips changed().
        return samlMessageInformations;
    }

    @Override
    public String getSamlRequestId() {
        return this.samlRequestId;
    }

    @Override
    public void setSamlRequestId(String samlRequestId) {
        this.samlRequestId = samlRequestId;
    }

    @Override
    public void setSamlLogoutRequestId(String samlLogoutRequestId) {
        this.samlLogoutRequestId = samlLogoutRequestId;
    }

    @Override
    public String getSamlLogoutRequestId() {
        return this.samlLogoutRequestId;
    }

    @Override
    public LoginInformation getLoginInformation() {
        return loginInformation;
    }

    @Override
    public void setLoginInformation(LoginInformation loginInformation) {
        this.loginInformation = loginInformation;
        changed();
    }

    @Override
    public String getIncomingRelayState() {
        return this.incomingRelayState;
    }

    @Override
    public void setIncomingRelayState(String relayState) {
        this.incomingRelayState = relayState;
        changed();
    }

    @Override
    public String getOutgoingRelayState() {
        return this.outgoingRelayState;
    }

    @Override
    public void setOutgoingRelayState(String relayState) {
        this.outgoingRelayState = relayState;
        changed();
    }

    @Override
    public List<ExceptionInfo> getExceptionInfos() {
        return this.exceptionInfos;
    }

    @Override
    public void add(Throwable t) {
        if (logger.isWarnEnabled()) {
            // The Throwable follows the single placeholder argument, so SLF4J logs its stack
            // trace.
            logger.warn("Adding ExceptionInfo for this Exception to tracker {}:", getTrackerId(), t);
        }
        this.exceptionInfos.add(new ImmutableExceptionInfo(t));
        changed();
    }

    @Override
    public void add(RequestInfo requestInfo) {
        this.requestInfos.add(requestInfo);
        changed();
    }

    @Override
    public List<RequestInfo> getRequestInfos() {
        return requestInfos;
    }

    @Override
    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Override
    public String getUserId() {
        return this.userId;
    }

    @Override
    public long getLastModified() {
        return lastModified.getTime();
    }

    @Override
    public String getLastModifiedUTCString() {
        SimpleDateFormat dateFormat = new SimpleDateFormat(MessageWithTimestamp.FORMAT_STRING);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat.format(lastModified);
    }

    @Override
    public void addListener(SAMLAuthenticationTrackerListener listener) {
        // Duplicates are not checked; a listener added twice is called twice per change.
        listeners.add(listener);
    }

    @Override
    public void setNotificationMail(String emailAddress) {
        this.notificationEmail = emailAddress;
    }

    @Override
    public String getNotificationMail() {
        return notificationEmail;
    }

    @Override
    public SingleLogoutStatus getSingleLogoutStatus() {
        return singleLogoutStatus;
    }

    @Override
    public void setSingleLogoutStatus(@Nonnull final SingleLogoutStatus logoutStatus) {
        // Unlike setStatus there is no equality check, so the same value still updates
        // lastModified and notifies listeners.
        this.singleLogoutStatus = logoutStatus;
        changed();
    }

    /**
     * call this method to mark this tracker as changed.
     */
    protected void changed() {
        // The timestamp is set before the listeners run, so they see the new value; a listener
        // that throws stops the remaining ones and the exception reaches the caller after the
        // field has already changed.
        this.lastModified = new Date();
        for (SAMLAuthenticationTrackerListener listener : listeners) {
            listener.changed(this);
        }
    }
}
