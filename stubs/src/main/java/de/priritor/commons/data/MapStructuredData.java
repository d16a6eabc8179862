package de.priritor.commons.data;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the maker's commons structured data held as a map.
 */
public class MapStructuredData extends LinkedHashMap<String, Object> implements StructuredData {

	private static final long serialVersionUID = 1L;

	public MapStructuredData(Map<String, Object> values) {
		super(values);
	}

	@Override
	public MapStructuredData asMap() {
		return this;
	}
}
