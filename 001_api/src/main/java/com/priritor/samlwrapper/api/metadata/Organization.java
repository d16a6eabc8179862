/*
 * Organization data as three lists of language-tagged strings, plus an emptiness check.
 */
package com.priritor.samlwrapper.api.metadata;

import java.util.List;

public interface Organization {
	List<StringWithLang> getNames();
	
	List<StringWithLang> getDisplayNames();
	
	List<StringWithLang> getUrls();
	
	boolean isEmpty();
}
