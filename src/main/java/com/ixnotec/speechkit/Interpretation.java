package com.ixnotec.speechkit;

import org.json.JSONObject;

/**
 * The meaning the server found in what was said (the "nlu_interpretation_results" of a result).
 */
public class Interpretation {

    private final JSONObject _result;

    Interpretation(JSONObject result) {
        // Only code in this package creates these, from the parsed result.
        _result = result;
    }

    /** @return The interpretation as the server sent it. */
    public JSONObject getResult() {
        // Returns the held object itself, so changes to it also show in toString().
        return _result;
    }

    @Override
    public String toString() {
        // Prints the server's JSON text.
        return _result.toString();
    }
}
