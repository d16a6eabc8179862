/*
 * Table of inputs for RelayStateTrackerIdExtractor.extractTracker. A tracker ID is taken only from
 * a dash-enclosed segment at the very start of the input, and the rest of the input becomes the
 * relay state.
 */
package com.priritor.samlwrapper.api.tracker;

import com.priritor.samlwrapper.api.tracker.RelayStateTrackerIdExtractor.RelayStateTrackerIdExtractorResult;

import org.junit.Assert;
import org.junit.Test;

public class RelayStateTrackerIdExtractorTest {

    private static void assertExtracted(String input, String trackerId, String relayState) {
        RelayStateTrackerIdExtractorResult result = RelayStateTrackerIdExtractor.extractTracker(input);
        Assert.assertEquals(input, trackerId, result.trackerId);
        Assert.assertEquals(input, relayState, result.relayState);
    }

    @Test
    public void extractTracker() {
        assertExtracted(null, null, null);
        // Blank input gives no tracker and an empty relay state, not null.
        assertExtracted("  ", null, "");
        assertExtracted("-ABC-/some/page", "ABC", "/some/page");
        assertExtracted("-ABC-", "ABC", "");
        // An empty segment between the dashes is still found and returned as an empty tracker ID.
        assertExtracted("--/page", "", "/page");
        // If the closing dash is missing or the segment is not at the start, the whole input is
        // passed through as the relay state.
        assertExtracted("-ABC", null, "-ABC");
        assertExtracted("/page-ABC-", null, "/page-ABC-");
    }
}
