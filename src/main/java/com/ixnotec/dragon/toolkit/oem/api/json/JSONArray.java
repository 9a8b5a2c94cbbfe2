package com.ixnotec.dragon.toolkit.oem.api.json;

import com.ixnotec.dragon.toolkit.oem.api.JSONCompliant;
import com.ixnotec.dragon.toolkit.oem.api.Logger;

/**
 * An org.json array whose tryPut logs instead of throwing. JSONCompliant values are stored as
 * their toJSON() form.
 */
public class JSONArray extends org.json.JSONArray {

    public JSONArray() {
        super();
    }

    /**
     * Appends the value; returns false if it could not be appended.
     */
    public boolean tryPut(Object value) {
        try {
            // A JSONCompliant value is stored as its toJSON() form, not as the object.
            put(value instanceof JSONCompliant ? ((JSONCompliant) value).toJSON() : value);
            return true;
        } catch (RuntimeException e) {
            Logger.error(this, "Unable to put a value into JSON array", e);
            return false;
        }
    }
}
