package de.priritor.commons.data;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import java.util.Map;

/**
 * Stand-in for the maker's commons structured data: a document read into nested maps. Only the
 * members this project calls.
 */
public interface StructuredData {

	/**
	 * Reads an XML document; attributes and child elements become the map's entries.
	 *
	 * @throws StructuredDataException if the XML cannot be read
	 */
	static StructuredData parseXml(String xml) {
		try {
			return new MapStructuredData(new XmlMapper().readValue(xml, new TypeReference<Map<String, Object>>() {
			}));
		} catch (JsonProcessingException e) {
			throw new StructuredDataException(e);
		}
	}

	MapStructuredData asMap();
}
