package com.ixnotec.dragon.toolkit.nvsl;

import com.ixnotec.dragon.toolkit.oem.api.FileManager;
import com.ixnotec.dragon.toolkit.oem.api.JSONCompliant;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p> NVSLSpeaker object is a storage class for one or more speaker voiceprints.
 * A voiceprint is a class object containing a group of audio data segments.
 */

public class NVSLSpeaker implements JSONCompliant {

    /**
     * JSON keys. createFromJSON reads back exactly these keys, so renaming one breaks reading of
     * data already stored.
     */
    private static final String KEY_SPEAKER_ID  = "speakerid";
    private static final String KEY_VOICEPRINTS = "voiceprints";

    /**
     * Insertion order is kept and is what toJSON writes. The list is never null. Tags are unique
     * when voiceprints are added through createVoiceprint, but createFromJSON adds them without
     * checking.
     */
    private final List<NVSLVoiceprint> _voiceprints;
    private final String _speakerId;

    /**
     * Rejects a null or empty id, so createFromJSON fails the same way on such data.
     */
    NVSLSpeaker(String speakerId) {
        Checker.checkStringArgForNullOrEmpty("speakerId", speakerId);
        this._speakerId = speakerId;
        _voiceprints = new ArrayList<NVSLVoiceprint>();
    }

    public String getSpeakerId () {
        return _speakerId;
    }
    
    /**
     * <p> Creates a voiceprint object, or returns the existing one with the same vpTag.
     * @param vpTag
     * @return The new or existing voiceprint.
     */
    public NVSLVoiceprint createVoiceprint(String vpTag) {
        // Each speaker has at most one voiceprint per tag. Asking again for an existing tag
        // returns the stored object and ignores the new request.
        Checker.checkStringArgForNullOrEmpty("vpTag", vpTag);

        NVSLVoiceprint voiceprint = getVoiceprint(vpTag);
        if (voiceprint != null) {
            return voiceprint;
        }

        // The voiceprint is given this speaker's id, so it always belongs to the speaker that
        // created it.
        voiceprint = new NVSLVoiceprint(_speakerId, vpTag);
        _voiceprints.add(voiceprint);
        return voiceprint;
    }

    /**
     * <p> Returns an existing voiceprint object matching the supplied vpTag.
     * @param vpTag
     * @return The matching voiceprint, or null if there is none.
     */
    public NVSLVoiceprint getVoiceprint(String vpTag) {
        // Tags are compared by exact, case-sensitive String equality. If the list holds duplicate
        // tags, the first match in list order wins.
        Checker.checkStringArgForNullOrEmpty("vpTag", vpTag);

        if (_voiceprints.size() == 0) {
            return null;
        }

        for (NVSLVoiceprint vp : _voiceprints) {
            if (vp.getVoiceTag().equals(vpTag)) {
                return vp;
            }
        }

        return null;
    }

    /**
     * <p> Removes a single voiceprint from the voiceprint array and deletes
     *     all the files associated with that voiceprint.
     * @param manager
     * @param vpTag
     * @return True if voiceprint object was removed from array, false if
     *         either the voiceprint wasn't contained or if the array is
     *         empty.
     */
    public boolean removeVoiceprint(FileManager manager, String vpTag) {
        // An empty list returns false before vpTag is checked, so a null or empty tag is only
        // rejected when voiceprints exist.
        if (_voiceprints.size() == 0) {
            return false;
        }
        NVSLVoiceprint vp = getVoiceprint(vpTag);
        if (vp == null) {
            return false;
        }
        // Files go first, while the voiceprint is still listed. If a deletion throws, the
        // voiceprint stays in the list and can be removed again later.
        vp.removeAllAudioSegs(manager);
        vp.removeVpFile(manager);
        // List.remove uses equals, so it takes out the first element equal to vp. That is vp
        // itself, because getVoiceprint returned the first match.
        return _voiceprints.remove(vp);
    }

    /**
     * <p> Removes all voiceprints for this speaker.
     * @param manager The utility used for potentially deleting a file
     *
     */
    public void removeAllVoiceprints(FileManager manager) {
        // Each pass removes the element at index 0, because getVoiceprint returns the first
        // voiceprint with that tag. This holds even with duplicate tags, so the loop shrinks the
        // list every time and ends when it is empty.
        while (_voiceprints.size() > 0) {
            removeVoiceprint(manager, _voiceprints.get(0).getVoiceTag());
        }
    }

    /**
     * <p> List of associated voiceprint objects.
     * @return List of voiceprint objects.
     */
    public List<NVSLVoiceprint> getVoiceprints() {
        // Returns the internal list itself, not a read-only view. Changes made through it bypass
        // the tag check in createVoiceprint.
        return _voiceprints;
    }

    /**
     * Does not check for duplicate tags. It only serves createFromJSON, which keeps the stored
     * order.
     */
    private void addVoiceprint(NVSLVoiceprint vp) {
        _voiceprints.add(vp);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // The hash includes the mutable voiceprint list. Adding or removing a voiceprint changes
        // it, so a speaker held in a hash-based collection must not be modified.
        result = prime * result + ((_speakerId == null) ? 0 : _speakerId.hashCode());
        result = prime * result + ((_voiceprints == null) ? 0 : _voiceprints.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof NVSLSpeaker)) {
            return false;
        }
        NVSLSpeaker other = (NVSLSpeaker) obj;
        if (_speakerId == null) {
            if (other._speakerId != null) {
                return false;
            }
        } else if (!_speakerId.equals(other._speakerId)) {
            return false;
        }
        if (_voiceprints == null) {
            if (other._voiceprints != null) {
                return false;
            }
        } else if (!_voiceprints.equals(other._voiceprints)) {
            return false;
        }
        return true;
    }

    @Override
    public JSONObject toJSON() {
        com.ixnotec.dragon.toolkit.oem.api.json.JSONObject jo = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();

        // add speaker ID
        jo.tryPut(KEY_SPEAKER_ID, _speakerId);

        // add speaker voiceprints array
        JSONArray voiceprints = new JSONArray();
        for (NVSLVoiceprint v:_voiceprints) {
            voiceprints.put(v.toJSON());
        }
        jo.tryPut(KEY_VOICEPRINTS, voiceprints);

        return jo;
    }

    /**
     * Throws JSONException if either key is missing. An empty voiceprint array gives a speaker
     * with no voiceprints.
     */
    public static NVSLSpeaker createFromJSON(JSONObject json) throws JSONException {
        String speakerId = json.getString(KEY_SPEAKER_ID);
        NVSLSpeaker speaker = new NVSLSpeaker(speakerId);

        JSONArray voiceprints = json.getJSONArray(KEY_VOICEPRINTS);
        for (int i = 0; i < voiceprints.length(); i++) {
            NVSLVoiceprint vp = NVSLVoiceprint.createFromJSON(voiceprints.getJSONObject(i));
            speaker.addVoiceprint(vp);
        }

        return speaker;
    }
}
