/*
 * Holds one tracker message with its severity level and the time it was created, and renders that
 * time as a UTC string using the inherited FORMAT_STRING pattern.
 */
package com.priritor.samlwrapper.api;

import com.priritor.samlwrapper.api.tracker.MessageWithTimestamp;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class SimpleMessageWithTimetamp implements MessageWithTimestamp {

    private final String message;

    private final long timestamp;

    private final SAMLAuthenticationTracker.Level level;

    public SimpleMessageWithTimetamp(final String message, final SAMLAuthenticationTracker.Level level) {
        this.message = message;
        // Taken once here as milliseconds since the epoch, so the time marks construction, not
        // when the message is later read or printed.
        this.timestamp = System.currentTimeMillis();
        this.level = level;
    }

    @Override
    public String getMessage() {
        return this.message;
    }

    @Override
    public long getTimestamp() {
        return this.timestamp;
    }

    @Override
    public SAMLAuthenticationTracker.Level getLevel() {
        return level;
    }

    @Override
    public String getUTCString() {
        // A new SimpleDateFormat is built on each call because instances are not thread-safe.
        SimpleDateFormat format = new SimpleDateFormat(FORMAT_STRING);
        // Without this the formatter would use the JVM default zone, and the text would not be
        // UTC.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The long is boxed to a Long, which DateFormat.format(Object) treats as epoch
        // milliseconds.
        return format.format(getTimestamp());
    }
}
