package de.priritor.commons.data;

/**
 * Stand-in for the maker's commons exception: structured data could not be read.
 */
public class StructuredDataException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public StructuredDataException(Throwable cause) {
		super(cause);
	}
}
