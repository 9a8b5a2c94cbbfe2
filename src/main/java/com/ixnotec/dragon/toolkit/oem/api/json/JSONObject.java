package com.ixnotec.dragon.toolkit.oem.api.json;

import com.ixnotec.dragon.toolkit.oem.api.JSONCompliant;
import com.ixnotec.dragon.toolkit.oem.api.Logger;

import org.json.JSONException;

import java.util.Iterator;
import java.util.List;

/**
 * An org.json object whose tryPut methods log instead of throwing. JSONCompliant values are
 * stored as their toJSON() form.
 */
public class JSONObject extends org.json.JSONObject {

    public JSONObject() {
        super();
    }

    public JSONObject(String json) throws JSONException {
        super(json);
    }

    /**
     * Copies the entries of another object; a null object gives an empty one.
     */
    public JSONObject(org.json.JSONObject copyFrom) {
        super();
        if (copyFrom != null) {
            // An entry that cannot be put is logged and skipped, so the copy can hold fewer
            // entries.
            Iterator<String> keys = copyFrom.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                tryPut(key, copyFrom.opt(key));
            }
        }
    }

    /**
     * Puts the value under the name; a JSONCompliant value is put as its JSON object, and a null
     * value removes the name. Returns false if the value could not be put.
     */
    public boolean tryPut(String name, Object value) {
        try {
            put(name, value instanceof JSONCompliant ? ((JSONCompliant) value).toJSON() : value);
            return true;
        } catch (JSONException e) {
            Logger.error(this, "Unable to put '" + name + "' into JSON object", e);
            return false;
        }
    }

    /**
     * Puts the list as an array of the elements' JSON objects; a null list puts nothing.
     */
    public boolean tryPutList(String name, List<? extends JSONCompliant> list) {
        // A null list leaves any value already under name untouched.
        if (list == null) {
            return false;
        }
        JSONArray array = new JSONArray();
        for (JSONCompliant item : list) {
            // An element that cannot be appended is skipped; the list is still put and true can be
            // returned.
            array.tryPut(item);
        }
        return tryPut(name, array);
    }

    /**
     * Puts the list as an array of strings; a null list puts nothing.
     */
    public boolean tryPutStringList(String name, List<String> list) {
        if (list == null) {
            return false;
        }
        JSONArray array = new JSONArray();
        for (String item : list) {
            // Strings need no toJSON() unwrapping, so plain put is used.
            array.put(item);
        }
        return tryPut(name, array);
    }
}
