package com.priritor.samlwrapper.api.exception;

/**
 * Thrown by CertUtil when a certificate or key cannot be created, read or written.
 */
public class CertUtilException extends Exception {

	/**
	 * Exception is Serializable, so the version is fixed here.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Checked, so every CertUtil caller must handle the failure.
	 */
	public CertUtilException(String message) {
		super(message);
	}

	public CertUtilException(String message, Throwable cause) {
		super(message, cause);
	}

}
