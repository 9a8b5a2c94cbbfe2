/*
 * Holds a word entry with final fields and converts it to and from JSON, using the keys below in
 * both directions. A word built through the public constructors has either text forms or a custom
 * form, never both. Equality, hashing and toString all work from the same four fields.
 */
package com.ixnotec.dragon.toolkit.core;

import com.ixnotec.dragon.toolkit.core.data.Data;
import com.ixnotec.dragon.toolkit.oem.api.JSONCompliant;
import com.ixnotec.dragon.toolkit.util.internal.ObjectUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A word for a grammar slot or word list: its written (surface) form, an optional spoken form, a
 * user id, and for structured content a custom form dictionary. Words are equal when all four are
 * equal.
 */
public class Word implements JSONCompliant {

    private static final String KEY_SURFACE_FORM = "surface_form";
    private static final String KEY_SPOKEN_FORM = "spoken_form";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_CUSTOM_FORM = "custom_form";

    private final String _surfaceForm;
    private final String _spokenForm;
    private final int _userId;
    private final Data.Dictionary _customForm;

    /**
     * A word with user id 0 and no custom form.
     */
    public Word(String surfaceForm, String spokenForm) {
        // Passes a null custom form, so a word made from text forms carries no custom form.
        this(0, surfaceForm, spokenForm, null);
    }

    public Word(int userId, String surfaceForm, String spokenForm) {
        this(userId, surfaceForm, spokenForm, null);
    }

    /**
     * A structured word, described only by its custom form.
     */
    public Word(int userId, Data.Dictionary customForm) {
        // Both text forms stay null, so toString falls back to the custom form's JSON text.
        this(userId, null, null, customForm);
    }

    /**
     * Only this constructor, reached through createFromJSON, can set text forms and a custom form
     * on one word.
     */
    private Word(int userId, String surfaceForm, String spokenForm, Data.Dictionary customForm) {
        _userId = userId;
        _surfaceForm = surfaceForm;
        _spokenForm = spokenForm;
        _customForm = customForm;
    }

    public String getSurfaceForm() {
        return _surfaceForm;
    }

    public String getSpokenForm() {
        return _spokenForm;
    }

    public int getUserId() {
        return _userId;
    }

    public Data.Dictionary getCustomForm() {
        return _customForm;
    }

    @Override
    public JSONObject toJSON() {
        com.ixnotec.dragon.toolkit.oem.api.json.JSONObject json = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();
        json.tryPut(KEY_SURFACE_FORM, _surfaceForm);
        json.tryPut(KEY_SPOKEN_FORM, _spokenForm);
        json.tryPut(KEY_USER_ID, _userId);
        json.tryPut(KEY_CUSTOM_FORM, _customForm);
        return json;
    }

    public static Word createFromJSON(JSONObject json) throws JSONException {
        // optJSONObject yields null when the key is missing or holds no JSON object, so such a
        // word gets no custom form; a missing user id becomes 0 and a missing text form stays
        // null.
        JSONObject custom = json.optJSONObject(KEY_CUSTOM_FORM);
        return new Word(json.optInt(KEY_USER_ID, 0),
                json.has(KEY_SURFACE_FORM) ? json.getString(KEY_SURFACE_FORM) : null,
                json.has(KEY_SPOKEN_FORM) ? json.getString(KEY_SPOKEN_FORM) : null,
                custom != null ? Data.Dictionary.createFromJSON(custom) : null);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Word)) {
            return false;
        }
        Word other = (Word) o;
        return _userId == other._userId && ObjectUtils.compareObjects(_surfaceForm, other._surfaceForm)
                && ObjectUtils.compareObjects(_spokenForm, other._spokenForm)
                && ObjectUtils.compareObjects(_customForm, other._customForm);
    }

    @Override
    public int hashCode() {
        int result = 1;
        // Mixes the same four fields that equals compares, so equal words hash alike; for surface
        // "a" alone with user id 0 the steps give 128, 3968, 123008 and 3813248.
        result = 31 * result + (_surfaceForm == null ? 0 : _surfaceForm.hashCode());
        result = 31 * result + (_spokenForm == null ? 0 : _spokenForm.hashCode());
        result = 31 * result + _userId;
        result = 31 * result + (_customForm == null ? 0 : _customForm.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // With surface "Anna" and spoken "Ana" this gives "Anna (Ana)"; a word with no surface
        // form shows its custom form's JSON text, or with no custom form just its user id, such as
        // "7".
        if (_surfaceForm != null) {
            return _spokenForm != null ? _surfaceForm + " (" + _spokenForm + ")" : _surfaceForm;
        }
        return _customForm != null ? _customForm.toString() : String.valueOf(_userId);
    }
}
