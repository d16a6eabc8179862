/*
 * Mutable metadata holder of contacts and one organization, bound by JAXB through fields and read
 * by Jackson. The copy constructor and setters rebuild every contact and the organization as new
 * Impl instances, so the holder never keeps objects passed in by the caller.
 */
package com.priritor.samlwrapper.api.metadata.impl;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.priritor.samlwrapper.api.metadata.Contact;
import com.priritor.samlwrapper.api.metadata.MetadataInformation;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown = true)
public class MetadataInformationImpl implements MetadataInformation {
	private List<ContactImpl> contacts = new ArrayList<>();
	private OrganizationImpl organization = new OrganizationImpl();

	public MetadataInformationImpl() {

	}

	public MetadataInformationImpl(MetadataInformation metadataInformation) {
		// The source must not be null, and neither may its contact list or its organization.
		for (Contact contact : metadataInformation.getContacts()) {
			this.contacts.add(new ContactImpl(contact));
		}
		this.organization = new OrganizationImpl(metadataInformation.getOrganization());
	}

	@Override
	public List<Contact> getContacts() {
		// A new list is returned on each call, but its elements are the held ContactImpl objects
		// themselves.
		return new ArrayList<>(contacts);
	}

	public void setContacts(List<ContactImpl> contacts) {
		this.contacts = contacts.stream().map(ContactImpl::new).collect(Collectors.toList());
	}

	@Override
	public OrganizationImpl getOrganization() {
		// The held instance itself is returned, so edits made through it change this holder.
		return organization;
	}

	public void setOrganization(OrganizationImpl organization) {
		this.organization = new OrganizationImpl(organization);
	}
}
