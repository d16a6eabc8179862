package com.priritor.samlwrapper.api.metadata;

import java.util.Collections;
import java.util.List;

public class EmptyMetadataInformation implements MetadataInformation {

	@Override
	public List<Contact> getContacts() {
		return Collections.emptyList();
	}

	@Override
	public Organization getOrganization() {
		// A new anonymous Organization is built on each call, and its isEmpty always reports true.
		return new Organization() {
			@Override
			public List<StringWithLang> getNames() {
				return Collections.emptyList();
			}
			@Override
			public List<StringWithLang> getDisplayNames() {
				return Collections.emptyList();
			}
			@Override
			public List<StringWithLang> getUrls() {
				return Collections.emptyList();
			}
			@Override
			public boolean isEmpty() {
				return true;
			}
		};
	}

}
