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
 * An <code>NVSLGroup</code> holds a list of speakers, identified by their speaker IDs.
 * <p>
 * The <code>NVSLGroup</code> can be used to identify unknown audios with {@link NVSLIdentifier#startIdentification(AudioSource, NVSLGroup, IdentifyParam, NVSLIdentifier.SignalListener, NVSLIdentifier.ResultListener)}.
 * <p>
 * A {@linkplain NVSLGroup} is an {@linkplain JSONCompliant} object and can be dumped to a {@linkplain JSONObject} by
 * using {@link #toJSON()} or restored from {@linkplain JSONObject}, which was previously dumped from a {@linkplain NVSLGroup}, by using
 * {@link #createFromJSON(JSONObject)}.
 * 
 * @see NVSLSpeaker
 */
public class NVSLGroup implements JSONCompliant
{
    /**
     * JSON keys written by toJSON and read back by createFromJSON.
     */
    private static final String KEY_GROUP_ID = "groupid";
    private static final String KEY_SPEAKERS = "speakers";
    
    private final String              _groupId;
    private final List<NVSLSpeaker> _speakers;
    
    
    /**
     * Package-private, so groups are made inside this package; the ID must be non-null and
     * non-empty.
     */
    NVSLGroup(String groupId)
    {
        Checker.checkStringArgForNullOrEmpty("groupId", groupId);
        this._groupId = groupId;
        _speakers = new ArrayList<NVSLSpeaker>();
    }
    
    
    /**
     * Gets the ID of this group.
     * 
     * @return The group ID.
     */
    public String getGroupId()
    {
        return this._groupId;
    }
    
    
    /**
     * Create an empty speaker with certain <code>speakerId</code>. If <code>speakerId</code> used by the <code>NVSLGroup</code> already exists,
     * the speaker will be returned, and nothing will be changed.
     * SpeakerId cannot be <code>null</code> or empty.
     * 
     * @param speakerId
     *            (<code>String</code>, <b>required</b>) The ID of the speaker to be created.
     * 
     * @return (<code>NVSLSpeaker</code>) The created speaker.
     * 
     */
    public NVSLSpeaker createSpeaker(String speakerId)
    {
        // Makes speaker IDs unique within the group: a repeated ID returns the existing speaker
        // unchanged. getSpeaker also checks the ID for null or empty.
        NVSLSpeaker existingSpeaker = getSpeaker(speakerId);
        if (existingSpeaker != null) {
            return existingSpeaker;
        }
        else {
            NVSLSpeaker speaker = new NVSLSpeaker(speakerId);
            _speakers.add(speaker);
            return speaker;
        }
    }
    
    
    /**
     * Gets the speaker with certain <code>speakerId</code>.
     * SpeakerId cannot be <code>null</code> or empty.
     * 
     * @param speakerId
     *            (<code>String</code>, <b>required</b>) The ID of the speaker to get.
     * 
     * @return (<code>NVSLSpeaker</code>) The speaker with the specified <code>speakerId</code>. Returns <code>null</code> if the
     *         speaker is not found in the <code>NVSLGroup</code>.
     * 
     * @see #createSpeaker(String)
     */
    public NVSLSpeaker getSpeaker(String speakerId)
    {
        // Checked before the empty-list shortcut, so a bad ID is rejected even when the group has
        // no speakers.
        Checker.checkStringArgForNullOrEmpty("speakerId", speakerId);
        if (_speakers.size() == 0) {
            // No speakers
            return null;
        }
        // Linear search with a case-sensitive ID match; the first match wins.
        for (NVSLSpeaker speaker : _speakers) {
            if (speaker.getSpeakerId().equals(speakerId)) {
                // found the speaker with speakerId
                return speaker;
            }
        }
        // Nothing found
        return null;
    }
    
    
    /**
     * Removes a speaker from this group, and also removes all the voiceprints of this speaker from the file storage.
     * SpeakerId cannot be <code>null</code> or empty.
     * 
     * @param filemanager
     *            (<code>FileManager</code>, <b>required</b>) The <code>FileManager</code> instance to save voiceprints.
     * @param speakerId
     *            (<code>String</code>, <b>required</b>) The name of the speaker to be removed.
     * 
     * @return (<code>boolean</code>) <code>true</code> if the speaker is successfully removed from the group,
     *         or <code>false</code> if the speaker was not found or could not be removed.
     * 
     * @see #createSpeaker(String)
     * @see #getSpeaker(String)
     * @see #removeAllSpeakers(FileManager)
     */
    public boolean removeSpeaker(FileManager filemanager, String speakerId)
    {
        // Returns false on an empty group before getSpeaker runs, so a null or empty ID is not
        // checked in that case.
        if (_speakers.size() == 0) {
            // No speakers
            return false;
        }
        NVSLSpeaker speaker = getSpeaker(speakerId);
        if (speaker == null)
            return false;
        // Voiceprints are removed from storage before the speaker leaves the list; if that throws,
        // the speaker stays in the group.
        speaker.removeAllVoiceprints(filemanager);
        return _speakers.remove(speaker);
    }
    
    
    /**
     * Removes all speakers from the <code>NVSLGroup</code>, also removes all the voiceprints of these speakers from the file storage.
     * 
     * 
     * @param filemanager
     *            (<code>FileManager</code>, <b>required</b>) The <code>FileManager</code> instance to save voiceprints.
     * @see #removeSpeaker(FileManager, String)
     */
    public void removeAllSpeakers(FileManager filemanager)
    {
        // Always removes the first speaker; each pass shrinks the list because the ID comes from a
        // listed speaker, so the loop ends.
        while (_speakers.size() > 0) {
            String speakerId = _speakers.get(0).getSpeakerId();
            this.removeSpeaker(filemanager, speakerId);
        }
    }
    
    
    /**
     * Gets a list of speakers in this group.
     * 
     * @return A list of all speakers in this group.
     * 
     * @see #createSpeaker(String)
     * @see #getSpeaker(String)
     */
    public List<NVSLSpeaker> getSpeakers()
    {
        // Returns the live internal list, so changes made by the caller change the group.
        return _speakers;
    }
    
    
    /**
     * Skips the duplicate-ID check in createSpeaker, so JSON holding repeated IDs is restored as
     * it stands.
     */
    private void addSpeaker(NVSLSpeaker speaker)
    {
        _speakers.add(speaker);
    }
    
    
    /**
     * Hashes the group ID and the speaker list, in the same way equals compares them.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((_groupId == null) ? 0 : _groupId.hashCode());
        // The speaker list is mutable, so the hash changes when speakers are added or removed.
        result = prime * result + ((_speakers == null) ? 0 : _speakers.hashCode());
        return result;
    }
    
    
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof NVSLGroup))
            return false;
        NVSLGroup other = (NVSLGroup) obj;
        // The null branches cannot be reached through the constructor, which rejects a null ID and
        // always creates the list.
        if (_groupId == null) {
            if (other._groupId != null)
                return false;
        }
        else if (!_groupId.equals(other._groupId))
            return false;
        if (_speakers == null) {
            if (other._speakers != null)
                return false;
        }
        else if (!_speakers.equals(other._speakers))
            return false;
        return true;
    }
    
    
    @Override
    public JSONObject toJSON()
    {
        com.ixnotec.dragon.toolkit.oem.api.json.JSONObject result = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();
        result.tryPut(KEY_GROUP_ID, _groupId);
        
        // Speakers are written in list order, and createFromJSON restores that order.
        JSONArray speakers = new JSONArray();
        for (NVSLSpeaker speaker : _speakers) {
            speakers.put(speaker.toJSON());
        }
        result.tryPut(KEY_SPEAKERS, speakers);
        
        return result;
    }
    
    
    /**
     * Constructs an <code>NVSLGroup</code> instance from a {@linkplain JSONObject} that was previously generated using
     * {@link #toJSON()}
     * 
     * @param json
     *            (<code>JSONObject</code>, <b>required</b>) The object to load the <code>NVSLGroup</code> from.
     * 
     * @return A new <code>NVSLGroup</code>.
     * @throws JSONException
     *             if the group ID or the speakers are missing or malformed.
     * @see #toJSON()
     */
    public static NVSLGroup createFromJSON(JSONObject json) throws JSONException
    {
        // getString and getJSONArray throw JSONException when the keys are missing; the
        // constructor then rejects an empty ID.
        String groupId = json.getString(KEY_GROUP_ID);
        NVSLGroup result = new NVSLGroup(groupId);
        
        JSONArray speakers = json.getJSONArray(KEY_SPEAKERS);
        for (int speakerIndex = 0; speakerIndex < speakers.length(); ++speakerIndex) {
            // Each speaker is parsed by NVSLSpeaker.createFromJSON; an error there stops the whole
            // restore.
            result.addSpeaker(NVSLSpeaker.createFromJSON(speakers.getJSONObject(speakerIndex)));
        }
        return result;
    }
}
