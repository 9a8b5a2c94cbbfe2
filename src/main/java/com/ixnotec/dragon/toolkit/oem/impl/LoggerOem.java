/*
 * Writes log lines to Android's Log under the single tag NMT, with one method per level and fatal
 * going through Log.wtf. Each message is prefixed with a name taken from the object argument by
 * appendToName.
 */
package com.ixnotec.dragon.toolkit.oem.impl;

import android.util.Log;

import com.ixnotec.dragon.toolkit.util.internal.ClassUtils;

public class LoggerOem {

    private static final String TAG = "NMT";

    public static void verbose(Object object, String message) {
        String tag = appendToName(object, message);
        Log.v(TAG, tag);
    }

    public static void debug(Object object, String message) {
        String tag = appendToName(object, message);
        Log.d(TAG, tag);
    }

    public static void info(Object object, String message) {
        String tag = appendToName(object, message);
        Log.i(TAG, tag);
    }

    public static void warn(Object object, String message) {
        String tag = appendToName(object, message);
        Log.w(TAG, tag);
    }

    public static void error(Object object, String message) {
        String tag = appendToName(object, message);
        Log.e(TAG, tag);
    }

    public static void error(Object object, String message, Throwable t) {
        String tag = appendToName(object, message);
        Log.e(TAG, tag, t);
    }

    public static void fatal(Object object, String message) {
        String tag = appendToName(object, message);
        Log.wtf(TAG, tag);
    }

    public static void fatal(Object object, String message, Throwable t) {
        String tag = appendToName(object, message);
        Log.wtf(TAG, tag, t);
    }

    /**
     * Builds the prefix. A String is used as is, so "Net" turns "ready" into "Net: ready". A Class
     * gives the name ClassUtils.getShortClassName returns for it, and any other object gives that
     * name for its class. A null object, an empty name or the Obf flag being set leaves the
     * message bare.
     */
    private static String appendToName(Object object, String message) {
        if (object == null) {
            return message;
        }
        String name = Obf.IS_OBFUSCATED ? null
                : (object instanceof String ? (String) object
                        : (object instanceof Class) ? ClassUtils.getShortClassName((Class) object)
                                : ClassUtils.getShortClassName(object.getClass()));
        if ((name == null) || (name.length() == 0)) {
            return message;
        }
        return name + ": " + message;
    }

    // Its simple name changes only when the build has been obfuscated.
    private static final class Obf {
        private static final boolean IS_OBFUSCATED = !"Obf".equals(Obf.class.getSimpleName());
    }

}
