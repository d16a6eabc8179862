package com.priritor.samlwrapper.api.tracker;

import java.util.List;

/**
 * A repository for {@link SAMLAuthenticationTracker} objects.
 */
public interface SAMLAuthenticationTrackerRepository<T extends SAMLAuthenticationTracker> extends
    SAMLAuthenticationTrackerListener
{

  /**
   * Sort key for find: creation time or last modification time.
   */
  enum OrderBy {
    CREATED, LAST_MODIFIED
  }

  T create();

  /**
   * get existing object or create a new one (depending on createIfAbsent) with the specified id.
   * 
   * @param id
   *          the id of the object to get or create
   * @param createIfAbsent
   *          if true and no object with the id exists we create a new object with that ID.
   * @return the object with the specified id which can be <code>null</code> if createIfAbsent is false and no object by
   *         that ID is found.
   */
  T get(String id, boolean createIfAbsent);

  boolean has(String id);

  T getBySamlRequestId(String samlRequestId);

  T getBySamlLogoutRequestId(String samlLogoutRequestId);

  /**
   * Filters by created and modified time ranges and by status, then pages with offset and limit;
   * desc reverses the orderBy order.
   */
  List<T> find(long createdAfter,
               long createdBefore,
               long modifiedAfter,
               long modifiedBefore,
               List<SAMLAuthenticationTracker.SamlStatus> statusList,
               OrderBy orderBy,
               int offset,
               int limit,
               boolean desc);

  /**
   * Removes trackers older than the given time value.
   */
  void cleanup(long olderThan);

  /**
   * <ul>
   * <li>If tracker with id does not exist create new one via {@link #create()} and return it.</li>
   * <li>If tracker with id already exists and is in certain state (see
   * {@link SAMLAuthenticationTracker#canBeResetted(long)}) then reset it.</li>
   * <li>If tracker with id already exists but is in another state then clean it.</li>
   * <li>If tracker with id already exists and is in certain state (see
   * {@link SAMLAuthenticationTracker#isWorkingAuthenticationTracker()} then clean it and create a new one and delete the
   * state (see {@link SAMLAuthenticationTracker#cleanStateBlocking(long)}).</li>
   * </ul>
   */
  T getOrCreateNewTracker(String id);

}
