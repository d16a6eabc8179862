package com.priritor.samlwrapper.api.tracker;

/**
 * Classes that implement this interface declare that they can be associated with a
 * {@link SAMLAuthenticationTracker}. Every implementing class must be able to provide an instance of
 * {@link SAMLAuthenticationTracker}.
 *
 * @param <T> the type of the provided tracker
 */
@SuppressWarnings("javadoc")
public interface WithTracker<T extends SAMLAuthenticationTracker> {
    /**
     * Implementations are expected to return a tracker; the interface itself does not rule out
     * null.
     */
    public T getTracker();
}
