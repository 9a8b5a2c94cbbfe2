// Stand-in for the Flurry analytics SDK: records each event in the Android log under the tag "FlurryAgent".
package com.flurry.android;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public final class FlurryAgent {

    private FlurryAgent() {
    }

    public static void logEvent(String eventId) {
        Log.i("FlurryAgent", eventId);
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        Log.i("FlurryAgent", eventId + " " + new TreeMap<String, String>(parameters));
    }
}
