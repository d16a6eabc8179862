/*
 * Mutable contact record that JAXB binds through its fields and Jackson through its accessors,
 * with unknown JSON properties ignored. The two lists are owned instances: the copy constructor
 * and setters copy elements in, and the getters hand out copies, so callers never share the
 * internal lists.
 */
package com.priritor.samlwrapper.api.metadata.impl;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.priritor.samlwrapper.api.metadata.Contact;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ContactImpl implements Contact {
	/**
	 * The type of contact. Will be one of technical, support, administrative, billing and other.
	 */
	private Type type = Type.other;

	private String firstname;

	private String lastname;

	private String company;

	/**
	 * Final so the list object itself never changes; setters clear and refill it instead of
	 * replacing it.
	 */
	private final List<String> emailAddresses = new ArrayList<>();

	private final List<String> telephoneNumbers = new ArrayList<>();

	public ContactImpl() {
		
	}
	
	public ContactImpl(Contact contact) {
		// A null source leaves the defaults: type other, null strings and empty lists.
		if (contact == null) {
			return;
		}
		this.type = contact.getType();
		this.firstname = contact.getFirstname();
		this.lastname = contact.getLastname();
		this.company = contact.getCompany();
		// The source's lists must be non-null; addAll copies their elements, so later changes to
		// those lists do not show here.
		this.emailAddresses.addAll(contact.getEmailAddresses());
		this.telephoneNumbers.addAll(contact.getTelephoneNumbers());
	}


	@Override
	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	@Override
	public String getFirstname() {
		return firstname;
	}

	public void setFirstname(String firstname) {
		this.firstname = firstname;
	}


	@Override
	public String getLastname() {
		return lastname;
	}
	
	public void setLastname(String lastname) {
		this.lastname = lastname;
	}

	@Override
	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	@Override
	public List<String> getEmailAddresses() {
		return new ArrayList<>(emailAddresses);
	}
	
	public void setEmailAddresses(List<String> emailAddresses) {
		// Clearing first makes this a replace rather than an append; a null argument makes addAll
		// throw NullPointerException after the list has already been cleared.
		this.emailAddresses.clear();
		this.emailAddresses.addAll(emailAddresses);
	}

	@Override
	public List<String> getTelephoneNumbers() {
		return new ArrayList<>(telephoneNumbers);
	}
	
	public void setTelephoneNumbers(List<String> telephoneNumbers) {
		this.telephoneNumbers.clear();
		this.telephoneNumbers.addAll(telephoneNumbers);
	}
	
	
}
