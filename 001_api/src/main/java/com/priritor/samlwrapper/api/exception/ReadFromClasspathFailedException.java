/*
 * Unchecked exception reporting that reading a file from the classpath failed, with its path in
 * the message.
 */
package com.priritor.samlwrapper.api.exception;

import javax.annotation.Nonnull;

public class ReadFromClasspathFailedException extends RuntimeException {

	public ReadFromClasspathFailedException(@Nonnull String path) {
		super("Reading file from classpath failed: " + path);
	}

}
