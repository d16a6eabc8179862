package com.priritor.samlwrapper.api;

import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Records each step of a SAML flow in its tracker.
 */
public class ProgressLogger {

	private static final Logger logger = LoggerFactory.getLogger(ProgressLogger.class);

	/**
	 * Only static use.
	 */
	private ProgressLogger() {
	}

	/**
	 * Adds the message to the tracker at INFO level.
	 */
	public static void log(String message, SAMLAuthenticationTracker tracker) {
		// The tracker is given this class's logger; a null tracker throws.
		tracker.add(logger, SAMLAuthenticationTracker.Level.INFO, message);
	}
}
