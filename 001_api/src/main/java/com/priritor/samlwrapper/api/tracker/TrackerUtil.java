/*
 * Sends a tracker message to an SLF4J logger at the method matching the tracker Level, after
 * passing both the pattern and the arguments through the Utils replacement methods.
 */
package com.priritor.samlwrapper.api.tracker;

import com.priritor.samlwrapper.api.Utils;

import org.slf4j.Logger;

@SuppressWarnings("javadoc")
public class TrackerUtil {
    private TrackerUtil() {
        //util class
    }

    /**
     * Logs the sanitized message and arguments to the given logger at the given level.
     */
    public static void log(String msg, SAMLAuthenticationTracker.Level level, Logger destinationLogger, Object... args) {
        // A null logger or level drops the message silently.
        if (destinationLogger != null && level != null) {
            Object[] sanitized = Utils.replaceAllPatternBreakingCharacters(args);
            String message = Utils.replacePatternBreakingCharacters(msg);
            switch (level) {
                case DEBUG:
                    destinationLogger.debug(message, sanitized);
                    break;
                case INFO:
                    destinationLogger.info(message, sanitized);
                    break;
                case WARNING:
                    destinationLogger.warn(message, sanitized);
                    break;
                case ERROR:
                    destinationLogger.error(message, sanitized);
                    break;
                // Any Level constant beyond these four is reported with a warning and then logged
                // at error level.
                default:
                    destinationLogger.warn("Unexpected level {}, logging at ERROR level", level);
                    destinationLogger.error(message, sanitized);
                    break;
            }
        }
    }
}
