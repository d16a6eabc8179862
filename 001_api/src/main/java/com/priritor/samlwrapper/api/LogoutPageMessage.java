/*
 * Holds one immutable page message, pairing a severity kind with its text and exposing the kind as
 * a plain string.
 */
package com.priritor.samlwrapper.api;

public class LogoutPageMessage {
    public LogoutPageMessage(MessageType messageType, String message) {
        this.messageType = messageType;
        this.message = message;
    }

    private final MessageType messageType;

    public enum MessageType {
        info, error, warning, success
    }

    private final String message;

    /**
     * Returns the constant name as declared, e.g. "warning"; a null messageType throws
     * NullPointerException here.
     */
    public String getMessageType() {
        return messageType.toString();
    }

    public String getMessage() {
        return message;
    }
}
