/*
 * Declares a store of response ID strings that can be checked, added, listed and pruned by age.
 */
package com.priritor.samlwrapper.api;

import java.util.Collection;

public interface ResponseIDStore {

    public boolean contains(String id);

    public void add(String id);

    public Collection<String> getIds();

    /**
     * The age limit is given in seconds.
     */
    int cleanup(long maxAgeInSeconds);
}
