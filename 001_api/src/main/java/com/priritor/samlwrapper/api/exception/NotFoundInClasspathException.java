/*
 * Unchecked exception whose message names the path that was not found in the classpath.
 */
package com.priritor.samlwrapper.api.exception;

import javax.annotation.Nonnull;

public class NotFoundInClasspathException extends RuntimeException {

	public NotFoundInClasspathException(@Nonnull String path) {
		super(path + " was not found in classpath");
	}

}
