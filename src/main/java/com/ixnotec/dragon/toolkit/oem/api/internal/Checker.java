package com.ixnotec.dragon.toolkit.oem.api.internal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static checks of arguments and state. Argument checks throw IllegalArgumentException, state
 * checks IllegalStateException; each returns the checked value so it can be used inline.
 */
public final class Checker {

    private Checker() {
    }

    public static <T> T checkArgForNull(String name, T arg) {
        if (arg == null) {
            throw new IllegalArgumentException(name + " must not be null");
        }
        return arg;
    }

    /**
     * Throws only when every one of the arguments is null; one non-null argument is enough.
     */
    public static void checkArgsForNull(String name, Object... args) {
        // A null array, or a call with no arguments, counts as all null and throws.
        if (args != null) {
            for (Object arg : args) {
                if (arg != null) {
                    return;
                }
            }
        }
        throw new IllegalArgumentException(name + " must not all be null");
    }

    /**
     * Unlike the other argument checks, throws the checked JSONException.
     */
    public static JSONObject checkJsonForNull(String name, JSONObject arg) throws JSONException {
        if (arg == null) {
            throw new JSONException(name + " must not be null");
        }
        return arg;
    }

    public static String checkStringArgForNullOrEmpty(String name, String arg) {
        if (arg == null || arg.length() == 0) {
            throw new IllegalArgumentException(name + " must not be null or empty");
        }
        return arg;
    }

    /**
     * A null string passes; only the empty string is refused.
     */
    public static String checkStringArgForEmpty(String name, String arg) {
        if (arg != null && arg.length() == 0) {
            throw new IllegalArgumentException(name + " must not be empty");
        }
        return arg;
    }

    /**
     * Throws only when every one of the strings is null or empty.
     */
    public static void checkStringArgsForAllNullOrEmpty(String name, String... args) {
        // A null array or a call with no strings counts as all empty and throws.
        if (args != null) {
            for (String arg : args) {
                if (arg != null && arg.length() > 0) {
                    return;
                }
            }
        }
        throw new IllegalArgumentException(name + " must not all be null or empty");
    }

    public static void checkArgForCondition(String argName, String condition, boolean result) {
        if (!result) {
            // For example checkArgForCondition("context", "an android.content.Context", false)
            // throws "context must be an android.content.Context".
            throw new IllegalArgumentException(argName + " must be " + condition);
        }
    }

    public static void checkState(Object caller, boolean state) {
        if (!state) {
            throw new IllegalStateException("Invalid state of " + describe(caller));
        }
    }

    public static void checkState(Object caller, boolean state, String message) {
        if (!state) {
            throw new IllegalStateException(describe(caller) + ": " + message);
        }
    }

    /**
     * A String caller is used as it stands, a Class by its simple name, and any other object by
     * its class's simple name.
     */
    private static String describe(Object caller) {
        if (caller == null) {
            return "null";
        }
        if (caller instanceof String) {
            return (String) caller;
        }
        if (caller instanceof Class) {
            return ((Class<?>) caller).getSimpleName();
        }
        return caller.getClass().getSimpleName();
    }
}
