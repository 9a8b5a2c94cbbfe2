package com.ixnotec.dragon.toolkit.oem.api;

import org.json.JSONObject;

/**
 * Implementations expose their state as a JSON object for serialization.
 */
public interface JSONCompliant {
    /**
     * Returns a JSON representation of the object as JSONObject.
     */
    public JSONObject toJSON();
}
