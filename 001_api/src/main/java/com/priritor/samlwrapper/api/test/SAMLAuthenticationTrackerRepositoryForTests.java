/*
 * In-memory tracker repository that keeps trackers in a HashMap keyed by tracker id and builds
 * them with SimpleSAMLAuthenticationTrackerFactory. New ids come from TrackerIdGenerator and are
 * regenerated until unused. Each created tracker gets this repository as its listener and becomes
 * the one last() returns. Lookups by SAML request id or logout request id, find and cleanup all
 * scan every stored tracker.
 */
package com.priritor.samlwrapper.api.test;

import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTrackerFactory;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTrackerRepository;
import com.priritor.samlwrapper.api.tracker.SimpleSAMLAuthenticationTracker;
import com.priritor.samlwrapper.api.tracker.SimpleSAMLAuthenticationTrackerFactory;
import com.priritor.samlwrapper.api.tracker.TrackerIdGenerator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SAMLAuthenticationTrackerRepositoryForTests implements SAMLAuthenticationTrackerRepository<SAMLAuthenticationTracker> {

	private static final Logger logger = LoggerFactory.getLogger(SAMLAuthenticationTrackerRepositoryForTests.class);
	
	/**
	 * Maps tracker id to tracker; within this class, entries are added only in create and removed
	 * only in cleanup.
	 */
	protected Map<String, SAMLAuthenticationTracker> repositoryMap = new HashMap<>(); 
	
	private final SAMLAuthenticationTrackerFactory<SimpleSAMLAuthenticationTracker> factory = new SimpleSAMLAuthenticationTrackerFactory();
	
	/**
	 * Id of the most recently created tracker; cleanup does not clear it when it removes that
	 * tracker.
	 */
	private String lastId = null;
	
	private String createId() {
		String idString = TrackerIdGenerator.createId();
		// Tries again with a new generated id until one is not in the map, so recursion goes
		// deeper only on collisions.
		if (has(idString)) {
			return createId();
		}
		return idString;
	}
	
	protected SAMLAuthenticationTracker create(String id) {
		if (id == null) {
			// Null and duplicate ids are refused before anything is stored or logged.
			throw new NullPointerException();
		}
		if (repositoryMap.containsKey(id)) {
			throw new IllegalArgumentException("There is already a Tracker with id" + id);
		}
		logger.debug("Created new tracker with ID {}", id);
		SAMLAuthenticationTracker tracker = this.factory.create(id);
		repositoryMap.put(id, tracker);
		this.lastId = id;
		// Registers this repository as a listener; the changed method below only logs.
		tracker.addListener(this);
		return tracker;
	}
	
	@Override
	public SAMLAuthenticationTracker create() {
		String id = createId();
		return create(id);
	}

	@Override
	public boolean has(String id) {
		return id != null && repositoryMap.containsKey(id);
	}

	@Override
	public SAMLAuthenticationTracker get(String id, boolean create) {
		if (id == null) {
			return null;
		}
		SAMLAuthenticationTracker ret = repositoryMap.get(id);
		if (ret == null) {
			// With create set to true, an unknown id is stored under exactly that id, unlike
			// getOrCreateNewTracker.
			return create ? create(id) : null;
		}
		return ret;
	}
	
	public SAMLAuthenticationTracker last() {
		if (this.lastId == null) {
			return null;
		}
		// Returns null once cleanup has removed the last created tracker.
		return get(this.lastId, false);
	}


	@Override
	public SAMLAuthenticationTracker getBySamlRequestId(String requestId) {
		if (requestId ==null){
			return null;
		}
		// Linear scan that returns the first match; if several trackers share the id, which one
		// wins follows HashMap iteration order, which is unspecified.
		for (SAMLAuthenticationTracker current : repositoryMap.values()) {
			if(current.getSamlRequestId() != null && current.getSamlRequestId().equals(requestId)){
				return current;
			}
		}
		return null;
	}

	@Override
	public SAMLAuthenticationTracker getBySamlLogoutRequestId(String logoutRequestId) {
		if (logoutRequestId ==null){
			return null;
		}
		for (SAMLAuthenticationTracker current : repositoryMap.values()) {
			if(current.getSamlLogoutRequestId() != null && current.getSamlLogoutRequestId().equals(logoutRequestId)){
				return current;
			}
		}
		return null;
	}

	@Override
	public List<SAMLAuthenticationTracker> find(long fromCreated, long untilCreated, long fromLastModified, long untilLastModified,
			List<SAMLAuthenticationTracker.SamlStatus> samlStatuses, SAMLAuthenticationTrackerRepository.OrderBy orderBy, int offset, int count, boolean descending) {
		List<SAMLAuthenticationTracker> ret = new ArrayList<>();
		for(SAMLAuthenticationTracker tracker : repositoryMap.values()) {
			// A bound of zero or less is ignored; lower bounds are inclusive and upper bounds
			// exclusive, so a tracker created at 100 passes fromCreated 100 but fails untilCreated
			// 100.
			if (fromCreated > 0 && tracker.getCreated() < fromCreated) {
				continue;
			}
			if (untilCreated > 0 && tracker.getCreated() >= untilCreated) {
				continue;
			}
			if (fromLastModified > 0 && tracker.getLastModified() < fromLastModified) {
				continue;
			}
			if (untilLastModified > 0 && tracker.getLastModified() >= untilLastModified) {
				continue;
			}
			// A null or empty status list accepts every status.
			if (samlStatuses != null && !samlStatuses.isEmpty() && !samlStatuses.contains(tracker.getSamlStatus())) {
				continue;
			}
			ret.add(tracker);
		}
		// order
		switch (orderBy) {
		case CREATED:
			ret.sort(SAMLAuthenticationTracker.BY_CREATED_COMPARATOR);
			break;
		case LAST_MODIFIED:
			ret.sort(SAMLAuthenticationTracker.BY_LAST_MODIFIED_COMPARATOR);
			break;
		default:
			// Reached only by enum constants not listed above; a null orderBy throws
			// NullPointerException at the switch instead.
			throw new IllegalArgumentException("Unknown orderBy value " + orderBy.toString());
		}
		if (descending) {
			// Reversal comes after sorting and before paging, so offset and count apply to the
			// descending order.
			Collections.reverse(ret);
		}
		// skip the first offset matches
		if (offset > 0) {
			// Example: with 10 matches, offset 3 and count 5 give indexes 3 to 7, while offset 20
			// gives an empty list; the results are subList views of the sorted list.
			ret = ret.subList(Math.min(offset, ret.size()), ret.size());
		}
		// limit to count
		if (count > 0) {
			int limit = Math.min(ret.size(), count);
			return ret.subList(0, limit);
		}
		return ret;
	}
	
	@Override
	public void changed(SAMLAuthenticationTracker tracker) {
		logger.debug("Tracker with id {} has changed at {}", tracker.getTrackerId(), tracker.getLastModifiedUTCString());
	}

	@Override
	public void cleanup(long maxAgeInSeconds) {
		// Example: 60 seconds gives 60000 ms; a tracker last modified 60001 ms ago is removed,
		// while one modified exactly 60000 ms ago stays.
		long maxAgeInMilliseconds = maxAgeInSeconds * 1000;
		long now = new Date().getTime();
		// Trackers are collected first and removed after the loop, because removing from the map
		// while iterating its values would throw ConcurrentModificationException.
		List<SAMLAuthenticationTracker> trackersToDelete = new LinkedList<>();
		for(SAMLAuthenticationTracker tracker : repositoryMap.values()) {
			if (now - tracker.getLastModified() > maxAgeInMilliseconds) {
				trackersToDelete.add(tracker);
			}
		}
		if (trackersToDelete.isEmpty()) {
			logger.debug("No outdated trackers to delete");
		}
		else {
			logger.info("Deleting {} outdated trackers ", trackersToDelete.size());
			for(SAMLAuthenticationTracker tracker : trackersToDelete) {
				repositoryMap.remove(tracker.getTrackerId());
			}
		}
	}

	@Override
	public SAMLAuthenticationTracker getOrCreateNewTracker(String trackerId) {
		// A null, empty or unknown id yields a tracker with a freshly generated id, not the id
		// that was asked for.
		if (trackerId == null || trackerId.isEmpty() || !has(trackerId)) {
			return create();
		}
		else {
			return get(trackerId, false);
		}
	}

}
