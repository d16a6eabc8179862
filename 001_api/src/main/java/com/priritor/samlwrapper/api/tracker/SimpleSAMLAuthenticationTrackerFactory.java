/*
 * Creates a new SimpleSAMLAuthenticationTracker for the given id on each call, passing the id
 * through without checking it.
 */
package com.priritor.samlwrapper.api.tracker;

/**
 * SAMLAuthenticationTrackerFactory for {@link SAMLAuthenticationTracker}s of Type {@link SimpleSAMLAuthenticationTracker}
 */
@SuppressWarnings("javadoc")
public class SimpleSAMLAuthenticationTrackerFactory implements SAMLAuthenticationTrackerFactory<SimpleSAMLAuthenticationTracker> {
    @Override
    public SimpleSAMLAuthenticationTracker create(final String id) {
        return new SimpleSAMLAuthenticationTracker(id);
    }
}
