/*
 * Writes debug lines to a dedicated named logger, each prefixed with a fixed marker and, when a
 * tracker is given, its tracker id. The class cannot be instantiated; callers use only its static
 * methods.
 */
package com.priritor.samlwrapper.osj;

import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PerformanceTestHelper {
	public static final String PERFORMANCE_TEST_LOGGER_NAME = "com.priritor.performanceTest";
	public static final String PERFORMANCE_TEST_LOG_PREFIX = "==PERFORMANCE_TEST==";

	private PerformanceTestHelper() {
	}

	private static final Logger performanceTestLogger = LoggerFactory.getLogger(PERFORMANCE_TEST_LOGGER_NAME);

	public static void log(@Nonnull String message) {
		log(message, null);
	}

	public static void log(@Nonnull String message, @Nullable SAMLAuthenticationTracker tracker) {
		// Checking isDebugEnabled first skips the tracker id lookup when debug output is off.
		if (performanceTestLogger.isDebugEnabled()) {
			// With no tracker the id stays empty, so the line is the prefix, an empty field and
			// the message.
			String trackerId = "";
			if (tracker != null) {
				trackerId = tracker.getTrackerId();
			}
			performanceTestLogger.debug("{} {} {}", PERFORMANCE_TEST_LOG_PREFIX, trackerId, message);
		}
	}
}
