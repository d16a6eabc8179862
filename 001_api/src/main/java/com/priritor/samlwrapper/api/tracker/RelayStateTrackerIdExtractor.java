package com.priritor.samlwrapper.api.tracker;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Static helper only; the private constructor prevents instances.
 */
public class RelayStateTrackerIdExtractor
{

  private RelayStateTrackerIdExtractor()
  {

  }

  /**
   * Method is able to extract a tracker id from a relay state. The relay state may contain some parameter but is still
   * supposed to be a string.
   * 
   * @param relayStateWithTracker
   *          The relay state that may contain the id in a specific format, defined by the rules of this method.
   * @return Never null.
   */
  @Nonnull
  public static RelayStateTrackerIdExtractorResult extractTracker(@Nullable String relayStateWithTracker)
  {
    // Null input gives a result with both fields null.
    if (relayStateWithTracker == null) {
      return new RelayStateTrackerIdExtractorResult(null, null);
    }

    // Blank input gives a null tracker and an empty relay state, so the whitespace is dropped.
    if (relayStateWithTracker.trim().isEmpty()) {
      return new RelayStateTrackerIdExtractorResult(null, "");
    }

    // the rule is like this: The tracker would be at the start inside two '-', but only if it has a - at the first position
    // e.g. '-tracker-/some/page/path'

    if (relayStateWithTracker.charAt(0) == SAMLAuthenticationTracker.TRACKER_ID_SEPARATOR) {

      // we have a potential tracker
      char[] relayStateCharArray = relayStateWithTracker.toCharArray();
      StringBuilder trackerIdBuilder = new StringBuilder();
      // Stays 0 when no closing '-' is found, because the scan starts at index 1 and never matches
      // the opening dash.
      int endCharPosition = 0;
      for (int i = 1; i < relayStateCharArray.length; i++) {
        if (relayStateCharArray[i] == SAMLAuthenticationTracker.TRACKER_ID_SEPARATOR) {
          endCharPosition = i;
          break;
        } else {
          trackerIdBuilder.append(relayStateCharArray[i]);
        }
      }
      // Examples: '-abc-/page' gives tracker 'abc' and '/page'; '--/page' gives tracker '' and
      // '/page'; '-abc' has no closing dash and is returned unchanged with a null tracker.
      if (endCharPosition > 0) {
        // Skips the closing dash; gives an empty string when that dash is the last character.
        String relayStateWithoutTracker = relayStateWithTracker.substring(endCharPosition + 1);
        return new RelayStateTrackerIdExtractorResult(trackerIdBuilder.toString(), relayStateWithoutTracker);
      } else { // no tracker, no special treatment, just return relayStateWithTracker
        return new RelayStateTrackerIdExtractorResult(null, relayStateWithTracker);
      }
    } else { // no tracker, no special treatment, just return relayStateWithTracker
      return new RelayStateTrackerIdExtractorResult(null, relayStateWithTracker);
    }

  }

  /**
   * This class is a container object for the response of the method
   * {@link RelayStateTrackerIdExtractor#extractTracker(String)}.
   * 
   * The tracker id (if present) is available in the attribute trackerId, the cleared relay state in attribute
   * relayState.
   */
  public static class RelayStateTrackerIdExtractorResult
  {

    /**
     * the tracker id if present i.e. relaystate starts with "-" (can be an empty string if relay state starts with "--"),
     * otherwise it is null.
     */
    public final String trackerId;

    /**
     * the relay state
     */
    public final String relayState;

    private RelayStateTrackerIdExtractorResult(@Nullable String trackerId, @Nullable String relayState)
    {
      super();
      this.trackerId = trackerId;
      this.relayState = relayState;
    }

    /**
     * {@link Object#toString()}
     */
    @Override
    public String toString()
    {
      return trackerId + " : " + relayState;
    }

  }

}
