/*
 * Mutable language-tagged string that JAXB binds through its getters and setters (property access)
 * and that Jackson builds through the two-argument creator.
 */
package com.priritor.samlwrapper.api.metadata.impl;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.priritor.samlwrapper.api.metadata.StringWithLang;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.PROPERTY)
@JsonIgnoreProperties(ignoreUnknown = true)
public class StringWithLangImpl implements StringWithLang {

	private String lang;
	private String value;

	/**
	 * Copies both fields from any StringWithLang; the source must not be null.
	 */
	public StringWithLangImpl(StringWithLang stringWithLang) {
		this.lang = stringWithLang.getLang();
		this.value = stringWithLang.getValue();
	}

	public StringWithLangImpl() {

	}

	@JsonCreator
	public StringWithLangImpl(@JsonProperty("value") String value, @JsonProperty("lang") String lang) {

		this.value = value;
		this.lang = lang;
	}

	public void setLang(String lang){
		this.lang = lang;
	}

	public void setValue(String value){
		this.value = value;
	}


	@Override
	public String getLang() {
		return lang;
	}

	@Override
	public String getValue() {
		return value;
	}
	@Override
	@JsonIgnore
	public boolean isEmpty() {
		// Blank counts as empty: a value of three spaces trims to an empty string, so the result
		// is true.
		return (value == null || value.trim().isEmpty());
	}
}
