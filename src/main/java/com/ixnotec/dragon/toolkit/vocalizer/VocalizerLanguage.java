/*
 * Describes one speech language as an immutable value: its name, a display description and the
 * voices built for it, each voice linked back to this language. Equality, hashing and JSON all use
 * only the name, so reading JSON returns the matching shared instance from LangSpecs.ALL_LANGUAGES
 * instead of a new object.
 */
package com.ixnotec.dragon.toolkit.vocalizer;

import com.ixnotec.dragon.toolkit.oem.api.JSONCompliant;

import org.json.JSONException;
import org.json.JSONObject;

public final class VocalizerLanguage implements JSONCompliant {
    public final String name;
    public final String description;
    public final VocalizerVoice[] voices;

    private static final String KEY_NAME = "name";

    VocalizerLanguage(String name, String description, String[] voiceNames, String[] voiceDescriptions) {
        this.name = name;
        this.description = description;
        // Name and description are assigned first so each voice built here can read them through
        // its language link; the voices field itself is still null while those voices are
        // constructed.
        this.voices = createVoices(voiceNames, voiceDescriptions, this);
    }

    @Override
    public String toString() {
        return description;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (!(o instanceof VocalizerLanguage)) {
            return false;
        }
        VocalizerLanguage other = (VocalizerLanguage) o;
        // Languages are compared by name only and case-sensitively, so two languages with equal
        // names but different voices are equal, and hashCode follows the same rule.
        return this.name.equals(other.name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public JSONObject toJSON() {
        com.ixnotec.dragon.toolkit.oem.api.json.JSONObject json = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();
        json.tryPut(KEY_NAME, name);
        return json;
    }

    /**
     * Creates a <code>VocalizerLanguage</code> object from its JSON representation.
     * 
     * @param json
     *            <code>JSONObject</code> representation of the language.
     * @return a <code>VocalizerLanguage</code> object.
     * @throws JSONException
     *             if the JSON data is incorrectly formatted.
     */
    public static VocalizerLanguage createFromJSON(org.json.JSONObject json) throws JSONException {
        String name = json.getString(KEY_NAME);
        // A linear scan that hands back the catalog instance itself, not a copy; a name matching
        // no language ends in a JSONException.
        for (VocalizerLanguage lang : LangSpecs.ALL_LANGUAGES) {
            if (lang.name.equals(name)) {
                return lang;
            }
        }
        throw new JSONException("Invalid language name: " + name);
    }

    private static VocalizerVoice[] createVoices(String[] voiceNames, String[] voiceDescriptions,
            VocalizerLanguage language) {
        // voiceDescriptions must be at least as long as voiceNames, since a shorter one throws
        // ArrayIndexOutOfBoundsException; any extra descriptions are ignored.
        VocalizerVoice[] voices = new VocalizerVoice[voiceNames.length];
        for (int i = 0; i < voiceNames.length; i++) {
            voices[i] = new VocalizerVoice(voiceNames[i], voiceDescriptions[i], language);
        }
        return voices;
    }
}
