/*
 * Exception reporting that a SAML message's status differed from the expected one; both status
 * strings are kept, so handlers can read them directly instead of parsing the combined message.
 */
package com.priritor.samlwrapper.api.exception;

import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

public class UnexpectedStatusException extends SAMLWrapperException {

    private String expectedStatus;

    private String actualStatus;

    private static final long serialVersionUID = 1L;

    public UnexpectedStatusException(final String expectedStatus, final String actualStatus, final SAMLAuthenticationTracker tracker)
    {
        // Both values are concatenated verbatim, so a null status shows up as the text null.
        super("Expected SAML-message with status " + expectedStatus + ", but the status was " + actualStatus, tracker);

        this.expectedStatus = expectedStatus;
        this.actualStatus = actualStatus;
    }

    public String getExpectedStatus() {
        return this.expectedStatus;
    }

    public String getActualStatus() {
        return this.actualStatus;
    }
}
