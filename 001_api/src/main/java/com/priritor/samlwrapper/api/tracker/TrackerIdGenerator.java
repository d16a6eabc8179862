package com.priritor.samlwrapper.api.tracker;

import java.security.SecureRandom;
import java.util.Random;

import javax.annotation.Nullable;

/**
 * Provides methods for generating random strings and validating strings
 *
 */
public class TrackerIdGenerator {
    private TrackerIdGenerator() {

    }

    /**
     * SecureRandom makes ids hard to predict, since they identify a user's authentication attempt.
     */
    private static final Random random = new SecureRandom();

    /**
     * How long should the generated strings be ?
     */
    public static final int ID_LENGTH = 15;

    /**
     * Reserved tracker id for error cases; never returned by {@link #createId()}
     */
    public static final String ERROR_TRACKER_ID = "_____ERROR_____";

    /**
     * Reserved placeholder tracker id
     */
    public static final String DUMMY_TRACKER_ID = "_____DUMMY_____";

    /**
     * Allowed Characters for generated Strings
     */
    public static final String VALID_CHARACTERS_FOR_TRACKER_ID = "ABCDEFGHIJKLMNPQRSTUVWXYZ0123456789";

    /**
     * create a random alphanumeric String with {@link TrackerIdGenerator#ID_LENGTH} Characters
     *
     * @return a random String
     */
    public static String createId() {
        StringBuilder builder = new StringBuilder();
        int count = ID_LENGTH;

        // Runs exactly ID_LENGTH times, one uniform pick per character: 35^15 possible ids.
        while (count-- != 0) {
            int character = random.nextInt(VALID_CHARACTERS_FOR_TRACKER_ID.length());
            builder.append(VALID_CHARACTERS_FOR_TRACKER_ID.charAt(character));
        }

        final String ret = builder.toString();
        // Retries if the reserved error id comes up; with the alphabet above this cannot happen,
        // so the recursion never recurses in practice.
        if (ret.equals(ERROR_TRACKER_ID)) {
            return createId();
        } else {
            return ret;
        }
    }

    /**
     * Check if the given String is a valid trackerId
     * This means it consists of {@link TrackerIdGenerator#ID_LENGTH} alphanumeric Characters
     *
     * @param trackerId the tracker id to check
     * @return <code>true</code> if the given String is a valid trackerId else <code>false</code>
     */
    public static boolean isValidTrackerId(@Nullable final String trackerId) {
        if (trackerId == null) {
            return false;
        }
        // Length is checked before characters, so a short string of valid characters is still
        // rejected.
        if (trackerId.length() != ID_LENGTH) {
            return false;
        }
        for(int i=0;i< trackerId.length();i++) {
            if (VALID_CHARACTERS_FOR_TRACKER_ID.indexOf(trackerId.charAt(i))==-1) {
                return false;
            }
        }
        return true;
    }
}
