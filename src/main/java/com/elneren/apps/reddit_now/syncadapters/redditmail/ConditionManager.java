/*
 * Decides whether a sync may run. A value of -1 always passes; any other value is treated as a
 * millisecond timestamp that must be at least 100 minutes in the past.
 */
package com.elneren.apps.reddit_now.syncadapters.redditmail;

import java.util.concurrent.TimeUnit;

public class ConditionManager {

    private static final int MINUTES_TO_WAIT = 100;

    private boolean timeToWaitReached(long syncInterval) {
        // -1 always passes
        if (syncInterval == -1) {
            return true;
        }

        // The wait converts to 6,000,000 ms, so a value of 0 passes once the clock reaches
        // 6,000,000.
        if (System.currentTimeMillis() < syncInterval + TimeUnit.MILLISECONDS.convert(MINUTES_TO_WAIT, TimeUnit.MINUTES)) {
            return false;
        }

        return true;
    }

    public boolean conditionsFulfilled(long syncInterval) {
        return timeToWaitReached(syncInterval);
    }

}
