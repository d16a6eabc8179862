/*
 * Runs the shared repository tests against the map-based repository and adds two cases of its own:
 * paging in find, and getOrCreateNewTracker with a known and an unknown ID.
 * createClassUnderTestInstance gives each test a new, empty repository backed by the simple
 * tracker factory.
 */
package com.priritor.samlwrapper.api.tracker;

import com.priritor.samlwrapper.api.tracker.tests.AbstractSAMLAuthenticationTrackerRepositoryTest;

import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class MapBasedSAMLAuthenticationTrackerRepositoryTest extends AbstractSAMLAuthenticationTrackerRepositoryTest {

    @Override
    protected SAMLAuthenticationTrackerRepository<? extends SAMLAuthenticationTracker> createClassUnderTestInstance() {
        return new MapBasedSAMLAuthenticationTrackerRepository<>(new SimpleSAMLAuthenticationTrackerFactory());
    }

    @Test
    public void findSkipsOffsetBeforeLimit() {
        SAMLAuthenticationTrackerRepository<? extends SAMLAuthenticationTracker> repo = createRepoAndTestData();
        // With offset 1 and limit 2, the first tracker in CREATED order is skipped and the next
        // two are returned, here tracker4 and then tracker3.
        List<? extends SAMLAuthenticationTracker> result = repo.find(0, 0, 0, 0, null, SAMLAuthenticationTrackerRepository.OrderBy.CREATED, 1, 2, true);

        Assert.assertEquals(List.of(tracker4, tracker3), result);
        // An offset beyond the stored trackers gives an empty list, not an error.
        Assert.assertTrue(repo.find(0, 0, 0, 0, null, SAMLAuthenticationTrackerRepository.OrderBy.CREATED, 9, 0, false).isEmpty());
    }

    @Test
    public void getOrCreateNewTracker() {
        SAMLAuthenticationTrackerRepository<? extends SAMLAuthenticationTracker> repo = createClassUnderTestInstance();
        SAMLAuthenticationTracker known = repo.create();

        Assert.assertSame(known, repo.getOrCreateNewTracker(known.getTrackerId()));

        // An unknown ID is not adopted: a tracker with a new ID is created and stored in the
        // repository.
        SAMLAuthenticationTracker created = repo.getOrCreateNewTracker("UNKNOWN");
        Assert.assertNotEquals("UNKNOWN", created.getTrackerId());
        Assert.assertTrue(repo.has(created.getTrackerId()));
    }
}
