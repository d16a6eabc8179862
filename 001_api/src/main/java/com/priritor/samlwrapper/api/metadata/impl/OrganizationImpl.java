/*
 * Mutable organization record that keeps names, display names and URLs as lists of
 * StringWithLangImpl. Each way in, both the copy constructor and every setter, wraps every element
 * in a new StringWithLangImpl. Each getter returns a fresh list, so the caller's list and the
 * stored list are never the same object.
 */
package com.priritor.samlwrapper.api.metadata.impl;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.priritor.samlwrapper.api.metadata.Organization;
import com.priritor.samlwrapper.api.metadata.StringWithLang;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown = true)
public class OrganizationImpl implements Organization {
	private List<StringWithLangImpl> names = new ArrayList<>();
	private List<StringWithLangImpl> displayNames = new ArrayList<>();
	private List<StringWithLangImpl> urls = new ArrayList<>();

	public OrganizationImpl() {

	}

	public OrganizationImpl(Organization organization) {
		// The source and all three of its lists must be non-null; elements of any StringWithLang
		// implementation are accepted and converted.
		this.names = organization.getNames().stream().map(StringWithLangImpl::new).collect(Collectors.toList());
		this.displayNames = organization.getDisplayNames().stream().map(StringWithLangImpl::new).collect(Collectors.toList());
		this.urls = organization.getUrls().stream().map(StringWithLangImpl::new).collect(Collectors.toList());
	}

	@Override
	public List<StringWithLang> getNames() {
		return new ArrayList<>(names);
	}

	public void setNames(List<StringWithLangImpl> names) {
		// Replaces the whole list; a null argument makes stream() throw NullPointerException.
		this.names = names.stream().map(StringWithLangImpl::new).collect(Collectors.toList());
	}


	@Override
	public List<StringWithLang> getDisplayNames() {
		return new ArrayList<>(displayNames);
	}

	public void setDisplayNames(List<StringWithLangImpl> displayNames) {
		this.displayNames = displayNames.stream().map(StringWithLangImpl::new).collect(Collectors.toList());
	}


	@Override
	public List<StringWithLang> getUrls() {
		return new ArrayList<>(urls);
	}

	public void setUrls(List<StringWithLangImpl> urls) {
		this.urls = urls.stream().map(StringWithLangImpl::new).collect(Collectors.toList());
	}
	
	@Override
	@JsonIgnore
	public boolean isEmpty() {
		// True only when all three lists have no elements; a list holding only blank strings still
		// counts as non-empty.
		return this.names.isEmpty() && this.displayNames.isEmpty() && this.urls.isEmpty();
	}
}
