package com.ixnotec.dragon.toolkit.oem.api.internal;

import com.ixnotec.dragon.toolkit.oem.impl.SystemClockOem;

/**
 * Clock readings for the toolkit, taken from the platform clock.
 */
public final class SystemClock {

    /**
     * Milliseconds since boot, not counting deep sleep.
     */
    public static long uptimeMillis() {
        return SystemClockOem.uptimeMillis();
    }

    /**
     * The current time as an RFC 3339 string.
     */
    public static String get3339TimeString() {
        return SystemClockOem.get3339TimeString();
    }
}
