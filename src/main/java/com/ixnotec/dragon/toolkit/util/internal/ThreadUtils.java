package com.ixnotec.dragon.toolkit.util.internal;

import com.ixnotec.dragon.toolkit.oem.api.Logger;

/**
 * Thread utilities.
 */
public final class ThreadUtils {

    /**
     * Sleep a number of milliseconds, logging an exception if it happens.
     * 
     * @param millis
     *            how long to sleep.
     */
    public static void sleep(long millis) {
        // The interrupt is logged and swallowed, so the caller returns early without any signal,
        // and the thread's interrupt flag stays cleared.
        try {
            Logger.verbose(ThreadUtils.class, "Sleeping for " + millis + " ms.");
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Logger.error(ThreadUtils.class, "Failed to sleep " + millis + " ms.", e);
        }
    }
}
