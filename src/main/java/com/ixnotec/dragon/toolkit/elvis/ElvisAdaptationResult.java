package com.ixnotec.dragon.toolkit.elvis;

import com.ixnotec.dragon.toolkit.oem.api.JSONCompliant;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This represents the result of language model adaptation.
 * It holds a status and a misc logging string.
 */
public class ElvisAdaptationResult implements JSONCompliant {
    /**
     * Both fields are set only by the constructor or createFromJSON.
     */
    private final boolean _status;
    private final String _miscLogging;
    private static final String KEY_STATUS = "status"; 
    private static final String KEY_MISCLOGGING = "misclogging";

    ElvisAdaptationResult(boolean status, String miscLogging) {
        this._status = status;
        this._miscLogging = miscLogging;
    }

    public boolean getStatus() {
        return _status;
    }

    /**
     * Misclogging information.
     * 
     * @return
     *          the misc logging string
     */
    public String getMiscLogging() {
        return _miscLogging;
    }

    @Override
    public JSONObject toJSON() {
        // Uses the toolkit's JSONObject, whose tryPut does not throw a checked exception, so this
        // method needs no try block.
        com.ixnotec.dragon.toolkit.oem.api.json.JSONObject root = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();

        root.tryPut(KEY_STATUS, Boolean.valueOf(_status));
        root.tryPut(KEY_MISCLOGGING, _miscLogging);

        return root;
    }

    /**
     * Create a result object from a JSONObject.
     * @param root the JSONObject to parse
     * @return the resulting instance of ElvisAdaptationResult
     * @throws JSONException if any fields are missing or fail to parse
     */
    public static ElvisAdaptationResult createFromJSON(JSONObject root) throws JSONException {
        // getBoolean and getString throw when the key is missing. A null miscLogging written by
        // toJSON may not read back.
        boolean status = root.getBoolean(KEY_STATUS);
        String miscLogging = root.getString(KEY_MISCLOGGING);

        return new ElvisAdaptationResult(status, miscLogging);
    }

    @Override
    public String toString() {
        // Reports only the status; the logging text is left out.
        return _status ? "true" : "false";
    }
}
