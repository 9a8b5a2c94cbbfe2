/*
 * Holds a language as a name plus a human-readable description. Equality, hashing and JSON all
 * rely on the name only. Reading from JSON does not build a new object: it looks up the matching
 * instance in LangSpecs.ALL_LANGUAGES, so the description always comes from that list.
 */
package com.ixnotec.dragon.toolkit.vocon;

import com.ixnotec.dragon.toolkit.oem.api.JSONCompliant;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a language for vocon.
 * 
 */

public class VoconLanguage implements JSONCompliant {

    private static final String KEY_NAME = "name";

    public final String name;

    public final String description;

    /**
     * Package-private, so outside code gets languages from LangSpecs.ALL_LANGUAGES or
     * createFromJSON instead of building them.
     */
    VoconLanguage(String name, String description) {
        this.name = name;
        this.description = description;
    }

    /**
     * Returns the description, not the name that equals and JSON use.
     */
    @Override
    public String toString() {
        return description;
    }

    /**
     * Equality and hashCode use the name only.
     */
    @Override
    public boolean equals(Object other) {
        if (other == null) {
            return false;
        }
        if (!(other instanceof VoconLanguage)) {
            return false;
        }
        VoconLanguage lang = (VoconLanguage) other;
        if (!lang.name.equals(name)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the name alone, which agrees with equals.
        return name.hashCode();
    }

    @Override
    public org.json.JSONObject toJSON() {
        com.ixnotec.dragon.toolkit.oem.api.json.JSONObject json = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();
        json.tryPut(KEY_NAME, name);
        return json;
    }

    public static VoconLanguage createFromJSON(org.json.JSONObject json) throws JSONException {
        String name = json.getString(KEY_NAME);
        // Linear scan that returns the first instance in LangSpecs.ALL_LANGUAGES with an equal
        // name; an unknown name falls through to the exception.
        for (VoconLanguage lang : LangSpecs.ALL_LANGUAGES) {
            if (lang.name.equals(name)) {
                return lang;
            }
        }
        throw new JSONException("Invalid language name: " + name);
    }
}
