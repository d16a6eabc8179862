package com.priritor.samlwrapper.api.metadata;

import java.util.List;

/**
 * Contacts and organization written into the service provider's metadata.
 */
public interface MetadataInformation {
	List<Contact> getContacts();

	/**
	 * The organization written beside the contacts.
	 */
	Organization getOrganization();
}
