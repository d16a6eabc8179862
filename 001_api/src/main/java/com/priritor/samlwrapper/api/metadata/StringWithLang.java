package com.priritor.samlwrapper.api.metadata;

/**
 * A text value with its xml:lang.
 */
public interface StringWithLang {
	String getLang();

	String getValue();

	/**
	 * Tells whether there is no value to write.
	 */
	boolean isEmpty();
}
