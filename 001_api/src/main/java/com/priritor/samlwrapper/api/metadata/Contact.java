/*
 * Read-only view of one contact: its role type, name, company, and email and telephone lists.
 */
package com.priritor.samlwrapper.api.metadata;

import java.util.List;

public interface Contact {
	enum Type {
		technical, support, administrative, billing, other;
	}
	
	Type getType();
	
	String getFirstname();
	
	String getLastname();
	
	String getCompany();
	
	List<String> getEmailAddresses();
	
	List<String> getTelephoneNumbers();
}
