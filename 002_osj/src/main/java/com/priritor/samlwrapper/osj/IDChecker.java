package com.priritor.samlwrapper.osj;

import com.priritor.samlwrapper.api.ResponseIDStore;
import com.priritor.samlwrapper.api.exception.InvalidMessageException;
import com.priritor.samlwrapper.api.exception.MessageIdAlreadyPresentException;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import jakarta.annotation.Nonnull;

/**
 * Checks a SAML message ID against a store of alreay used IDs to prevent replay of messages.
 */
public class IDChecker
{
    private final ResponseIDStore responseIDStore;

    public IDChecker(ResponseIDStore responseIDStore)
    {
        this.responseIDStore = responseIDStore;
    }

    /**
     * Method checks all relevant SAML messages for replay attacks. This method checks if a message with the same id was sent in
     * earlier SAML messages. If a message with the same id was sent before this method throws a
     * {@link MessageIdAlreadyPresentException}.
     *
     * @param entityID IdP entity ID
     * @param type SAML message type
     * @param id id of the current SAML message
     * @param tracker SAML authentication tracker
     * @throws InvalidMessageException If the message ID is empty or was already present
     */
    public void checkID(@Nonnull String entityID, @Nonnull String type, @Nonnull String id, SAMLAuthenticationTracker tracker)
            throws InvalidMessageException
    {
        // Only blank or whitespace-only IDs are rejected here; a null id would fail on trim() with
        // a NullPointerException instead of the InvalidMessageException.
        if (id.trim().isEmpty())
        {
            throw new InvalidMessageException("Message ID is null or empty", tracker);
        }
        // The key joins entity ID, message type and ID, so the same ID from another IdP or another
        // message type is not a replay. Example: "idp1", "Response", "abc" gives
        // "idp1_Response_abc".
        String combined = entityID + "_" + type + "_" + id;
        // Check and add are two separate store calls, so two concurrent messages with one ID can
        // both pass unless the store synchronizes them.
        if (responseIDStore.contains(combined))
        {
            throw new MessageIdAlreadyPresentException(id, tracker);
        }
        // Recorded only after the check passes; a replayed ID throws before reaching this line.
        responseIDStore.add(combined);
    }

    /**
     * Returns the response id store
     * @return the response id store
     */
    public ResponseIDStore getResponseIDStore()
    {
        return responseIDStore;
    }
}
