/*
 * Reports a SAMLWrapper.Binding value the calling code did not expect, with the binding's string
 * form in the message; the tracker may be null.
 */
package com.priritor.samlwrapper.api.exception;

import com.priritor.samlwrapper.api.SAMLWrapper;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class UnexpectedBindingException extends SAMLWrapperException {

	public UnexpectedBindingException(@Nonnull SAMLWrapper.Binding binding, @Nullable SAMLAuthenticationTracker tracker) {
		super("Unexpected binding: " + binding, tracker);
	}

}
