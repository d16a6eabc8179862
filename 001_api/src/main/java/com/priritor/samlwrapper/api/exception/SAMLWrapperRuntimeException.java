package com.priritor.samlwrapper.api.exception;

import javax.annotation.Nullable;

/**
 * Unchecked, without a tracker; message and cause may both be null.
 */
public class SAMLWrapperRuntimeException extends RuntimeException {

	/**
	 * @param message the message of this exception
	 * @param cause the cause of this exception
	 */
	public SAMLWrapperRuntimeException(@Nullable String message, @Nullable Throwable cause) {
		super(message, cause);
	}
	
}
