package com.ixnotec.dragon.toolkit.elvis;

import com.ixnotec.dragon.toolkit.oem.api.JSONCompliant;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An instance of <code>ElvisLanguage</code> represents a language. The system provides access
 * to all available languages through {@link LangSpecs#ALL_LANGUAGES}.
 */
public class ElvisLanguage implements JSONCompliant {

    /**
     * Immutable unique name of the language
     */
    public final String name;

    /**
     * Non-unique, human readable description of the language.
     */
    public final String description;

    /**
     * Package-private, so outside code gets instances from LangSpecs and cannot build new ones.
     */
    ElvisLanguage(String name, String description) {
        this.name = name;
        this.description = description;
    }

    /**
     * Returns the description of the language, as per {@link #description}.
     * <p>
     * Use {@link #name} if you need to concatenate the language with other strings.
     *
     * @return the language description
     * @see Object#toString()
     */
    @Override
    public String toString() {
        // Returns the description, which is not unique, so two different languages can print the
        // same text.
        return this.description;
    }

    /**
     * Checks the equality of raw string language names.
     *
     * @see Object#equals(Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof ElvisLanguage)) {
            return false;
        }
        if (!((ElvisLanguage) obj).name.equals(name)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    private static final String KEY_NAME = "name";

    /**
     * Creates an {@link org.json.JSONObject JSONObject} from this object.
     * <p>
     * Internal use only.
     *
     * @see JSONCompliant#toJSON()
     */
    @Override
    public JSONObject toJSON() {
        com.ixnotec.dragon.toolkit.oem.api.json.JSONObject val = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();
        // Only the name is written. createFromJSON looks the name up again, so a round trip gives
        // back the shared LangSpecs instance.
        val.tryPut(KEY_NAME, name);
        return val;
    }

    /**
     * Creates an {@link ElvisLanguage} from JSON.
     * <p>
     * Internal use only.
     *
     * @param val
     *            the JSON
     * @return the language instance.
     * @throws JSONException
     *             if the JSON is in invalid format, or if the JSON contains a name of a language which
     *             is unknown to the system.
     */
    public static ElvisLanguage createFromJSON(JSONObject val) throws JSONException {
        String name = val.getString(KEY_NAME);
        // A linear search over LangSpecs.ALL_LANGUAGES. The first instance with a matching name is
        // returned, not a new object.
        for (ElvisLanguage language : LangSpecs.ALL_LANGUAGES) {
            if (language.name.equals(name)) {
                return language;
            }
        }
        // Names not found in LangSpecs are rejected instead of building an ad hoc language.
        throw new JSONException("Invalid language name: " + name);
    }

}
