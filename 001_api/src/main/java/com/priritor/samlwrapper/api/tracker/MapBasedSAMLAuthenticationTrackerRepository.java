/*
 * Keeps trackers in a HashMap keyed by tracker ID. New trackers come from a supplied factory, and
 * the repository registers itself as each one's change listener; on a change it only logs. Lookup
 * by ID reads the map directly. Lookup by SAML request or logout request ID, and the filtered,
 * sorted and paged find, scan every stored tracker. Cleanup removes trackers whose last
 * modification is older than a given age.
 */
package com.priritor.samlwrapper.api.tracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tracker repository that keeps all trackers in an in-memory map.
 *
 * @param <T> the tracker type
 */
public class MapBasedSAMLAuthenticationTrackerRepository<T extends SAMLAuthenticationTracker> implements SAMLAuthenticationTrackerRepository<T> {

    private static final Logger logger = LoggerFactory.getLogger(MapBasedSAMLAuthenticationTrackerRepository.class);

    /**
     * Maps each tracker ID to its tracker; in this class entries are added only by create(String)
     * and removed only by cleanup.
     */
    protected Map<String, T> repositoryMap = new HashMap<>();

    private final SAMLAuthenticationTrackerFactory<T> factory;

    public MapBasedSAMLAuthenticationTrackerRepository(SAMLAuthenticationTrackerFactory<T> factory) {
        this.factory = factory;
    }

    /**
     * Draws IDs from the generator and recurses until one is not already a key.
     */
    private String createId() {
        String idString = TrackerIdGenerator.createId();
        if (has(idString)) {
            return createId();
        }
        return idString;
    }

    /**
     * A null ID throws NullPointerException and an existing ID throws IllegalArgumentException, so
     * a stored tracker is never replaced. The tracker is put into the map before this repository
     * becomes its listener.
     */
    protected T create(String id) {

        if (id == null) {
            throw new NullPointerException();
        }

        if (repositoryMap.containsKey(id)) {
            throw new IllegalArgumentException("There is already a Tracker with id" + id);
        }

        logger.debug("Created new tracker with ID {}", id);

        T tracker = factory.create(id);

        repositoryMap.put(id, tracker);
        tracker.addListener(this);

        return tracker;

    }

    @Override
    public T create() {
        String id = createId();
        return create(id);
    }

    @Override
    public boolean has(String id) {
        return (id != null && repositoryMap.containsKey(id));
    }

    @Override
    public T get(String id, boolean create) {
        if (id == null) {
            return null;
        }
        T ret = repositoryMap.get(id);
        if (ret == null) {
            // With create set, a missing ID is stored under that exact ID rather than a generated
            // one.
            return (create ? this.create(id) : null);
        } else {
            return ret;
        }
    }

    @Override
    public T getBySamlRequestId(String requestId) {
        if (requestId == null) {
            return null;
        }
        // Linear scan in HashMap iteration order, so if several trackers share a request ID, which
        // one is returned is not fixed.
        for (T current : this.repositoryMap.values()) {
            if (current.getSamlRequestId() != null) {
                if (current.getSamlRequestId().equals(requestId)) {
                    return current;
                }
            }
        }
        return null;
    }

    @Override
    public T getBySamlLogoutRequestId(String logoutRequestId) {
        if (logoutRequestId == null) {
            return null;
        }
        for (T current : this.repositoryMap.values()) {
            if (current.getSamlLogoutRequestId() != null) {
                if (current.getSamlLogoutRequestId().equals(logoutRequestId)) {
                    return current;
                }
            }
        }
        return null;
    }

    @Override
    public List<T> find(long fromCreated,
                        long untilCreated,
                        long fromLastModified,
                        long untilLastModified,
                        List<SAMLAuthenticationTracker.SamlStatus> samlStatuses,
                        OrderBy orderBy,
                        int offset,
                        int count,
                        boolean descending) {

        List<T> ret = new ArrayList<>();

        for (T tracker : repositoryMap.values()) {

            // A bound of zero or less disables that check. The from bounds are inclusive and the
            // until bounds exclusive, so a tracker created exactly at untilCreated is left out.
            if (fromCreated > 0 && tracker.getCreated() < fromCreated) continue;
            if (untilCreated > 0 && tracker.getCreated() >= untilCreated) continue;
            if (fromLastModified > 0 && tracker.getLastModified() < fromLastModified) continue;
            if (untilLastModified > 0 && tracker.getLastModified() >= untilLastModified)
                continue;
            if (samlStatuses != null && !samlStatuses.isEmpty()) {
                if (!samlStatuses.contains(tracker.getSamlStatus())) {
                    continue;
                }
            }
            ret.add(tracker);
        }

        switch (orderBy) {
            case CREATED:
                Collections.sort(ret, SAMLAuthenticationTracker.BY_CREATED_COMPARATOR);
                break;
            case LAST_MODIFIED:
                Collections.sort(ret, SAMLAuthenticationTracker.BY_LAST_MODIFIED_COMPARATOR);
                break;
            default:
                throw new IllegalArgumentException("Unknown orderBy value " + orderBy.toString());
        }

        // Reversal happens before paging, so when descending, offset and count pick from the
        // newest end.
        if (descending) {
            Collections.reverse(ret);
        }

        // The first offset matches of that order are skipped before the count is applied.
        if (offset > 0) {
            // The offset is clamped to the size, so offset 10 over 5 matches yields an empty list,
            // while offset 2 keeps matches 3 to 5.
            ret = ret.subList(Math.min(offset, ret.size()), ret.size());
        }

        // A count of zero or less means no limit; 3 remaining matches with count 50 returns all 3.
        // The result is a subList view of the working list.
        if (count > 0) {
            int limit = (ret.size() < count ? ret.size() : count);
            return ret.subList(0, limit);
        } else {
            return ret;
        }
    }

    @Override
    public void changed(SAMLAuthenticationTracker tracker) {
        logger.debug("Tracker with id {} has changed at {}", tracker.getTrackerId(), tracker.getLastModifiedUTCString());
    }

    @Override
    public void cleanup(long maxAgeInSeconds) {
        // A negative age makes the threshold negative, so every tracker whose last modification is
        // not in the future counts as outdated; cleanup(-1) empties the repository.
        long maxAgeInMilliseconds = maxAgeInSeconds * 1000;
        long now = new Date().getTime();
        // Trackers are collected first and removed afterwards, so the map is not changed while its
        // values are being iterated.
        List<T> trackersToDelete = new LinkedList<>();
        for (T tracker : repositoryMap.values()) {
            if ((now - tracker.getLastModified()) > maxAgeInMilliseconds) {
                trackersToDelete.add(tracker);
            }
        }

        if (trackersToDelete.isEmpty()) {
            logger.debug("No outdated trackers to delete");
        } else {
            logger.info("Deleting {} outdated trackers ", trackersToDelete.size());

            for (T tracker : trackersToDelete) {
                this.repositoryMap.remove(tracker.getTrackerId());
            }

        }

    }

    @Override
    public T getOrCreateNewTracker(String trackerId) {
        // A null, empty or unknown ID creates no tracker under that ID; a new one with a generated
        // ID is returned, so callers must read the ID from the result.
        if (trackerId == null || trackerId.isEmpty() || !has(trackerId)) {
            return create();
        } else {
            return get(trackerId, false);
        }
    }
}
