/*
 * Read-only MetadataInformation fixed by a single constructor call, plus inner read-only
 * organization, contact and language-string types. Lists passed in are copied and wrapped as
 * unmodifiable, so later changes to the caller's lists do not show here. A null contact list or a
 * null organization becomes an empty one. The inner classes are not static, so creating one needs
 * an enclosing instance, as in outer.new ImmutableContact(...).
 */
package com.priritor.samlwrapper.api.test;

import com.priritor.samlwrapper.api.metadata.Contact;
import com.priritor.samlwrapper.api.metadata.MetadataInformation;
import com.priritor.samlwrapper.api.metadata.Organization;
import com.priritor.samlwrapper.api.metadata.StringWithLang;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ImmutableMetadataInformation implements MetadataInformation {
	private final List<Contact> contacts;
	private final Organization organization;
	
	public ImmutableMetadataInformation(List<Contact> contacts, Organization organization) {
		if (contacts == null) {
			// Null becomes an empty list, so getContacts never returns null.
			this.contacts = Collections.unmodifiableList(new ArrayList<>());
		}
		else {
			this.contacts = Collections.unmodifiableList(new ArrayList<>(contacts));
		}
		if (organization == null) {
			// This inner organization takes the object under construction as its enclosing
			// instance; its isEmpty then reports true.
			this.organization = new ImmutableOrganization(Collections.emptyList(), Collections.emptyList(), Collections.emptyList());
		}
		else {
			// A given organization is stored as is and not copied, so a mutable one can still
			// change afterwards.
			this.organization = organization;
		}
	}

	@Override
	public List<Contact> getContacts() {
		// The stored unmodifiable list is returned directly; calling add or remove on it throws
		// UnsupportedOperationException.
		return contacts;
	}

	@Override
	public Organization getOrganization() {
		return organization;
	}
	
	public class ImmutableStringWithLang implements StringWithLang {
		private final String lang;
		private final String value;
		
		/**
		 * The annotations are not enforced here; both arguments are stored exactly as given.
		 */
		public ImmutableStringWithLang(@Nonnull String lang, @Nullable String value) {
			this.lang = lang;
			this.value = value;
		}

		@Override
		public String getLang() {
			return this.lang;
		}

		@Override
		public String getValue() {
			return this.value;
		}

		@Override
		public boolean isEmpty() {
			// Unlike StringWithLangImpl, no trimming takes place, so a value of one space is not
			// empty.
			return value == null || value.isEmpty();
		}
		
	}

	
	public class ImmutableOrganization implements Organization {
		private final List<StringWithLang> names;
		private final List<StringWithLang> displayNames;
		private final List<StringWithLang> urls;
		
		public ImmutableOrganization(List<StringWithLang> names, List<StringWithLang> displayNames, List<StringWithLang> urls) {
			// Each null list becomes an empty unmodifiable list, and each non-null list is copied
			// before it is wrapped.
			if (names == null) {
				this.names = Collections.unmodifiableList(new ArrayList<>());
			}
			else {
				this.names = Collections.unmodifiableList(new ArrayList<>(names));
			}
			if (displayNames == null) {
				this.displayNames = Collections.unmodifiableList(new ArrayList<>());
			}
			else {
				this.displayNames = Collections.unmodifiableList(new ArrayList<>(displayNames));
			}
			if (urls == null) {
				this.urls = Collections.unmodifiableList(new ArrayList<>());
			}
			else {
				this.urls = Collections.unmodifiableList(new ArrayList<>(urls));
			}
			
		}
		
		@Override
		public List<StringWithLang> getNames() {
			return this.names;
		}

		@Override
		public List<StringWithLang> getDisplayNames() {
			return this.displayNames;
		}

		@Override
		public List<StringWithLang> getUrls() {
			return this.urls;
		}

		@Override
		public boolean isEmpty() {
			return names.isEmpty() && displayNames.isEmpty() && urls.isEmpty();
		}
		
	}
	
	public class ImmutableContact implements Contact {
		private final Type type;

		private final String firstname;

		private final String lastname;

		private final String company;

		private final List<String> emailAddresses;

		private final List<String> telephoneNumbers;

		public ImmutableContact(Type type, String firstname, String lastname, String company, List<String> emailAddresses, List<String> telephoneNumbers) {
			this.type = type;
			this.firstname = firstname;
			this.lastname = lastname;
			this.company = company;
			// Both lists must be non-null, because copying a null list throws
			// NullPointerException; the copies are wrapped as unmodifiable.
			this.emailAddresses = Collections.unmodifiableList(new ArrayList<>(emailAddresses));
			this.telephoneNumbers = Collections.unmodifiableList(new ArrayList<>(telephoneNumbers));
		}
		
		@Override
		public Type getType() {
			return this.type;
		}

		@Override
		public String getFirstname() {
			return this.firstname; 
		}

		@Override
		public String getLastname() {
			return this.lastname; 
		}

		@Override
		public String getCompany() {
			return this.company; 
		}

		@Override
		public List<String> getEmailAddresses() {
			return this.emailAddresses;
		}

		@Override
		public List<String> getTelephoneNumbers() {
			return this.telephoneNumbers;
		}

		
		
	}
}
