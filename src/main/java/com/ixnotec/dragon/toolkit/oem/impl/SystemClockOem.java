/*
 * Thin wrappers over Android clocks: milliseconds since boot, not counting deep sleep, and the
 * current local time as an RFC 3339 string.
 */
package com.ixnotec.dragon.toolkit.oem.impl;

import android.os.SystemClock;
import android.text.format.Time;

public class SystemClockOem {

    public static long uptimeMillis() {
        return SystemClock.uptimeMillis();
    }

    public static String get3339TimeString() {
        // get current time in RFC3339 format
        Time nowTime = new Time();
        nowTime.setToNow();
        return nowTime.format3339(false);
    }

}
