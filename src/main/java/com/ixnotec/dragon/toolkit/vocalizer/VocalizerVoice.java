/*
 * Describes one voice as an immutable value: its name, display description and the language that
 * owns it. Equality, hashing and JSON use only the name, and reading JSON resolves that name
 * against VoiceSpecs.ALL_VOICES so the shared catalog instance comes back.
 */
package com.ixnotec.dragon.toolkit.vocalizer;

import com.ixnotec.dragon.toolkit.oem.api.JSONCompliant;

import org.json.JSONException;
import org.json.JSONObject;

public final class VocalizerVoice implements JSONCompliant {
    public final String name;
    public final String description;
    public final VocalizerLanguage language;

    private static final String KEY_NAME = "name";

    VocalizerVoice(String name, String description, VocalizerLanguage language) {
        this.name = name;
        this.description = description;
        this.language = language;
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
        if (!(o instanceof VocalizerVoice)) {
            return false;
        }
        VocalizerVoice other = (VocalizerVoice) o;
        // Names are compared case-sensitively here, while findByName ignores case; for example a
        // lookup of "ALICE" returns a voice named "Alice", yet those two strings would not make
        // two voices equal.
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
     * Creates a <code>VocalizerVoice</code> object from its JSON representation.
     * 
     * @param json
     *            <code>JSONObject</code> representation of the voice.
     * @return a <code>VocalizerVoice</code> object.
     * @throws JSONException
     *             if the JSON data is incorrectly formatted.
     */
    public static VocalizerVoice createFromJSON(org.json.JSONObject json) throws JSONException {
        String name = json.getString(KEY_NAME);
        VocalizerVoice voice = findByName(name);
        if (voice == null) {
            throw new JSONException("Invalid voice name: " + name);
        }
        return voice;
    }

    static VocalizerVoice findByName(String name) {
        for (VocalizerVoice voice : VoiceSpecs.ALL_VOICES) {
            // Scans ALL_VOICES in array order and returns the first case-insensitive match, or
            // null when none matches, which createFromJSON turns into a JSONException.
            if (voice.name.equalsIgnoreCase(name)) {
                return voice;
            }
        }
        return null;
    }
}
