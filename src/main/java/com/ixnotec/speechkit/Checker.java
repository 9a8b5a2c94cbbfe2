package com.ixnotec.speechkit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that passes each check on to the toolkit's internal Checker; setInstance can replace
 * the shared instance.
 */
class Checker {
    private static Checker _instance;

    public static Checker instance() {
        if (_instance == null) {
            _instance = new Checker();
        }
        return _instance;
    }

    static void setInstance(Checker instance) {
        _instance = instance;
    }

    /**
     * The constructor is private, so instances come only from instance(); after setInstance(null),
     * the next call builds a fresh one.
     */
    private Checker() {
    }

    /*
     * Fails if the state is false.
     */
    public void checkState(Object caller, boolean state) {
        com.ixnotec.dragon.toolkit.oem.api.internal.Checker.checkState(caller, state);
    }

    /*
     * Fails with the message if the state is false.
     */
    public void checkState(Object caller, boolean state, String message) {
        com.ixnotec.dragon.toolkit.oem.api.internal.Checker.checkState(caller, state, message);
    }

    /*
     * Fails if the arg is null. Returns the non-null arg if it doesn't throw.
     */
    public Object checkArgForNull(String name, Object arg) {
        // Passes through whatever the toolkit check returns.
        return com.ixnotec.dragon.toolkit.oem.api.internal.Checker.checkArgForNull(name, arg);
    }

    public JSONObject checkJsonForNull(String name, JSONObject arg) throws JSONException {
        return com.ixnotec.dragon.toolkit.oem.api.internal.Checker.checkJsonForNull(name, arg);
    }

    /*
     * Fails if any args are null.
     */
    public void checkArgsForNull(String name, Object... args) {
        com.ixnotec.dragon.toolkit.oem.api.internal.Checker.checkArgsForNull(name, args);
    }

    /**
     * Passes through the toolkit result for a string that must be neither null nor empty.
     */
    public String checkStringArgForNullOrEmpty(String name, String arg) {
        return com.ixnotec.dragon.toolkit.oem.api.internal.Checker.checkStringArgForNullOrEmpty(name, arg);
    }

    /**
     * Passes through the toolkit result for a string that must not be empty.
     */
    public String checkStringArgForEmpty(String name, String arg) {
        return com.ixnotec.dragon.toolkit.oem.api.internal.Checker.checkStringArgForEmpty(name, arg);
    }

    /*
     * Fails if all of the specified string arguments are null or empty.
     */
    public void checkStringArgsForAllNullOrEmpty(String name, String... args) {
        // Forwards all of the strings as one varargs array.
        com.ixnotec.dragon.toolkit.oem.api.internal.Checker.checkStringArgsForAllNullOrEmpty(name, args);
    }

    public void checkArgForCondition(String argName, String condition, boolean result) {
        com.ixnotec.dragon.toolkit.oem.api.internal.Checker.checkArgForCondition(argName, condition, result);
    }
}
