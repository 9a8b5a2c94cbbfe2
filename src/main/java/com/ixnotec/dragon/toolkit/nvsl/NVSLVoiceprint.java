package com.ixnotec.dragon.toolkit.nvsl;

import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.oem.api.FileManager;
import com.ixnotec.dragon.toolkit.oem.api.JSONCompliant;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.internal.AsyncTaskHandler;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;
import com.ixnotec.dragon.toolkit.util.internal.Pair;
import com.ixnotec.dragon.toolkit.util.internal.ReadOnlyList;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a created voiceprint that is saved in file system
 * 
 */
public class NVSLVoiceprint implements JSONCompliant {

    private final String _voiceTag;

    private final String _speakerId;

    private final List<Pair<String, String>> _audioSegFiles;

    AudioType audioType;

    private String _configSetName;

    private String _vpFileName;

    private boolean _isAdaptation;

    private final AsyncTaskHandler _workerThreadHandler;

    private final int _maxAudioSeg;

    private static final String KEY_VOICE_TAG = "voicetag";

    private static final String KEY_SPEAKER_ID = "speakerid";

    private static final String KEY_VPFILENAME = "vpfilename";

    private static final String KEY_AUDIOTYPE = "audiotype";

    private static final String KEY_CONFSET_NAME = "confsetname";

    private static final String KEY_AUDIOSEGFILES = "audiosegfiles";

    /**
     * Constructs a {@link NVSLVoiceprint} with specific voice tag and no speaker id.
     * 
     * @param voiceTag
     *            Unique arbitrary name for the voiceprint
     */
    public NVSLVoiceprint(String voiceTag) {
        // Leaves the speaker id null, so generated file names get no speaker prefix and the JSON
        // form holds a null speaker id.
        this(null, voiceTag);
    }

    /**
     * Constructs a {@link NVSLVoiceprint} with specific voice tag and speaker id.
     * 
     * @param speakerId
     *            Speaker identifier
     * @param voiceTag
     *            Unique arbitrary name for the voiceprint
     */
    NVSLVoiceprint(String speakerId, String voiceTag) {
        // Defaults to at most 30 enrollment audio segments.
        this(speakerId, voiceTag, 30);
    }

    /**
     * Constructor with specific parameter
     * 
     * @param speakerId
     *            Speaker identifier
     * @param voiceTag
     *            Unique arbitrary name for the voiceprint
     * @param maxAudioSeg
     *            Max number of enrollment audio segments to create a voiceprint
     */
    NVSLVoiceprint(String speakerId, String voiceTag, int maxAudioSeg) {
        // The voice tag is required because it is part of the voiceprint file name and of
        // equality; a null or empty tag is rejected here.
        Checker.checkStringArgForNullOrEmpty("voicetag", voiceTag);
        this._voiceTag = voiceTag;
        this._speakerId = speakerId;
        this._audioSegFiles = new ArrayList<Pair<String, String>>();
        // UNKNOWN means no segment has been added yet; the first added segment's type is adopted
        // by checkAudioConsistent.
        this.audioType = AudioType.UNKNOWN;
        this._configSetName = "";
        this._vpFileName = "";
        // Each voiceprint owns its own handler, so file deletions for this voiceprint run in the
        // order they were posted.
        this._workerThreadHandler = new AsyncTaskHandler();
        this._maxAudioSeg = maxAudioSeg;
    }

    /**
     * Sets the name of configuration file of nvsl
     * 
     * @param configSetName
     *            A {@link String} presents the name of configuration file
     */
    void setConfigSetName(String configSetName) {
        this._configSetName = configSetName;
    }

    /**
     * Gets name of configuration file used for this {@link NVSLVoiceprint}
     * 
     * @return A name of configuration file.
     */
    public String getConfigSetName() {
        return _configSetName;
    }

    /**
     * Gets Voice tag for this {@link NVSLVoiceprint}
     * 
     * @return Voice tag for this {@link NVSLVoiceprint}
     */
    public String getVoiceTag() {
        return this._voiceTag;
    }

    /**
     * Gets speaker Id for this {@link NVSLVoiceprint}
     * 
     * @return Speaker Id string for this {@link NVSLVoiceprint}
     */
    public String getSpeakerId() {
        return this._speakerId;
    }

    /**
     * Gets the number of audio segment files collected for this {@link NVSLVoiceprint}
     * 
     * @return the number of audio segment files collected for this {@link NVSLVoiceprint}
     */
    public int getNumOfAudioSegFiles() {
        // The list is final and set in the constructor, so the null branch never fires in
        // practice.
        return _audioSegFiles == null ? 0 : _audioSegFiles.size();
    }

    /**
     * Get the audio files used for enrollment of this voiceprint
     *
     * @return the audioSegFiles The list of audio files used for enrollment of this voiceprint
     */
    public List<String> getAudioSegFiles() {
        List<String> asrFlies = new ArrayList<String>();
        for (Pair<String, String> file : _audioSegFiles) {
            asrFlies.add(file.first);
        }
        // Returns a read-only snapshot, so callers cannot change the internal segment list through
        // it.
        return new ReadOnlyList<String>(asrFlies);
    }

    /**
     * Retrieves the {@link AudioType} information of this {@link NVSLVoiceprint}
     *
     * @return an instance of the {@link AudioType}
     */
    public AudioType getAudioType() {
        return audioType;
    }

    /**
     * Retrieves max number of enrolling audio segment files allowed for this {@link NVSLVoiceprint}.
     * 
     * @return max number of enrolling audio segment file allowed for this {@link NVSLVoiceprint}.
     */
    public int getMaxAudioSegNum() {
        return _maxAudioSeg;
    }

    /**
     * Segments without a noise file are skipped, so this list can be shorter than getAudioSegFiles
     * and its indexes need not line up with it.
     */
    List<String> getAudioNoiseFiles() {
        List<String> asrFlies = new ArrayList<String>();
        for (Pair<String, String> file : _audioSegFiles) {
            if (file.second != null) {
                asrFlies.add(file.second);
            }
        }
        return new ReadOnlyList<String>(asrFlies);
    }

    /**
     * Each removal posts its file deletion to the worker handler, so the list is empty on return
     * but the files may still be on disk.
     */
    void removeAllAudioSegs(FileManager fileManager) {
        while (_audioSegFiles.size() > 0) {
            removeAudioFile(fileManager, 0);
        }
    }

    /**
     * Unlike removeAllAudioSegs, this deletes the files on the calling thread before clearing the
     * list.
     */
    void clearAllAudioSegs(FileManager fileManager) {
        for (Pair<String, String> file : _audioSegFiles) {
            if (fileManager.exists(file.first)) fileManager.delete(file.first);
            if (file.second != null && fileManager.exists(file.second)) fileManager.delete(file.second);
        }
        _audioSegFiles.clear();
    }

    void removeVpFile(FileManager fileManager) {
        // The name is reset only when the file existed; if it was already gone the stale name is
        // kept.
        if (_vpFileName != null && fileManager.exists(_vpFileName)) {
            fileManager.delete(_vpFileName);
            _vpFileName = "";
        }
    }

    Pair<String, String> generateVpAudioSegFileName() {
        Pair<String, String> audioPair;

        // Names carry second resolution, so two segments generated within the same second for the
        // same speaker get the same names. For example, speaker "bob" at 2:03:04 PM on a given day
        // gives "bob" + "yyyyMMddHHmmss" + ".pcm" and the same stem with "_Noise.pcm".
        Calendar c = Calendar.getInstance();
        // The default locale can change the digits produced, so file names are not stable across
        // locales.
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        String formattedDate = df.format(c.getTime());

        String spkId = "";
        if (this._speakerId != null) {
            spkId = this._speakerId;
        }
        String VpAudioSegFileName = new String(spkId + formattedDate + ".pcm");
        String VPNoiseSegFileName = new String(spkId + formattedDate + "_Noise" + ".pcm");

        audioPair = new Pair<String, String>(VpAudioSegFileName, VPNoiseSegFileName);
        return audioPair;
    }

    /**
     * For example, speaker "bob", tag "home" and config set "cs" give "bob_home_cs.svm". A null
     * config set drops both the suffix and the ".svm" extension, while the default empty config
     * set gives "bob_home_.svm".
     */
    String generateVpFileName() {
        StringBuilder VpFileName = new StringBuilder();
        if (this._speakerId != null) {
            VpFileName.append(this._speakerId + "_");
        }
        VpFileName.append(this._voiceTag);
        if (this._configSetName != null) {
            VpFileName.append("_" + this._configSetName + ".svm");
        }
        return VpFileName.toString();
    }

    void setVpFileName(String fileName) {
        this._vpFileName = fileName;
    }

    /**
     * Retrieves the name of voiceprint file for this {@link NVSLVoiceprint}
     * 
     * @return A {@link String} represents the name of this voiceprint file.
     */
    public String getVpFileName() {
        return this._vpFileName;
    }

    /**
     * An inconsistent audio type is only logged; the segment is still added.
     */
    void addAudioSegFile(Pair<String, String> segFilePair, AudioType audioType) {
        if (!this.checkAudioConsistent(audioType)) {
            Logger.warn(this, "Unable to add audio segment file to voiceprint: frequency inconsistent");
        }
        this._audioSegFiles.add(segFilePair);
    }

    /**
     * Returns null instead of throwing for an out-of-range index or an empty list.
     */
    Pair<String, String> getAudioSegFile(int index) {
        if (_audioSegFiles == null || _audioSegFiles.size() == 0 || index < 0 || index >= _audioSegFiles.size()) {
            return null;
        }
        return _audioSegFiles.get(index);
    }

    /**
     * Whether this is an adaptation based voiceprint.
     * 
     * @return true if this voiceprint is adaptation based
     * 
     */
    boolean isAdaptation() {
        return _isAdaptation;
    }

    void setAdaptation(boolean isAdaptation) {
        _isAdaptation = isAdaptation;
    }

    /**
     * Check that the audio in this Type is consistent with this voiceprint. The first known type is adopted.
     * 
     * @param type
     *            The AudioType
     * 
     * @return Whether the audio type is consistent with the voiceprint
     * 
     */
    boolean checkAudioConsistent(AudioType type) {
        // The first call on an UNKNOWN voiceprint always passes and fixes the type, even if the
        // given type is itself UNKNOWN or null.
        boolean result = true;
        if (audioType == AudioType.UNKNOWN) {
            audioType = type;
        } else {
            // Once a type is set, a null argument simply compares as unequal.
            result = audioType.equals(type);
            if (!result) {
                Logger.warn(this, "Audio segment is inconsistent to voiceprint.");
            }
        }

        return result;
    }

    /**
     * File deletion is queued asynchronously while the entry is removed from the list right away,
     * so callers see the list change before the files are gone.
     */
    private boolean removeAudioFile(final FileManager fileManager, int index) {
        if (_audioSegFiles == null || _audioSegFiles.size() == 0 || index < 0 || index >= _audioSegFiles.size()) {
            return false;
        }

        final Pair<String, String> audioFilePair = _audioSegFiles.get(index);

        // The pair is captured before removal, so the runnable still knows the file names after
        // the entry leaves the list.
        Runnable audioFileDelRunnable = new Runnable() {
            @Override
            public void run() {
                if (fileManager.exists(audioFilePair.first)) {
                    fileManager.delete(audioFilePair.first);
                }
                if ((audioFilePair.second != null) && fileManager.exists(audioFilePair.second)) {
                    fileManager.delete(audioFilePair.second);
                }
            }
        };

        _workerThreadHandler.post(audioFileDelRunnable);
        // This uses remove(int), so the result is true whenever the stored pair was non-null.
        return (_audioSegFiles.remove(index) != null);
    }

    boolean removeAudioFile(final FileManager fileManager, final Pair<String, String> audioFilePair) {
        if (_audioSegFiles == null || _audioSegFiles.size() == 0) {
            return false;
        }
        // Matching uses Pair equality, so any equal pair removes the first matching entry, not
        // necessarily the same instance.
        if (_audioSegFiles.contains(audioFilePair)) {
            Runnable audioFileDelRunnable = new Runnable() {
                public void run() {
                    if (fileManager.exists(audioFilePair.first)) {
                        fileManager.delete(audioFilePair.first);
                    }
                    if ((audioFilePair.second != null) && fileManager.exists(audioFilePair.second)) {
                        fileManager.delete(audioFilePair.second);
                    }
                }
            };
            _workerThreadHandler.post(audioFileDelRunnable);
            return _audioSegFiles.remove(audioFilePair);
        }
        return false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((_voiceTag == null) ? 0 : _voiceTag.hashCode());
        result = prime * result + ((_speakerId == null) ? 0 : _speakerId.hashCode());
        result = prime * result + ((_configSetName == null) ? 0 : _configSetName.hashCode());
        result = prime * result + ((_audioSegFiles == null) ? 0 : _audioSegFiles.hashCode());
        result = prime * result + ((_vpFileName == null) ? 0 : _vpFileName.hashCode());
        result = prime * result + ((audioType != null) ? audioType.hashCode() : 0);
        return result;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null) {
            return false;
        }
        if (!(other instanceof NVSLVoiceprint)) {
            return false;
        }

        // Adaptation mode and the max segment count are not compared, so voiceprints differing
        // only in those are equal.
        NVSLVoiceprint tagObj = (NVSLVoiceprint) other;

        if (this._voiceTag == null) {
            if (tagObj._voiceTag != null) {
                return false;
            }
        } else if (!this._voiceTag.equals(tagObj._voiceTag)) {
            return false;
        }

        if (this._speakerId == null) {
            if (tagObj._speakerId != null) {
                return false;
            }
        } else if (!this._speakerId.equals(tagObj._speakerId)) {
            return false;
        }

        if (this._configSetName == null) {
            if (tagObj._configSetName != null) {
                return false;
            }
        } else if (!this._configSetName.equals(tagObj._configSetName)) {
            return false;
        }

        if (this._vpFileName == null) {
            if (tagObj._vpFileName != null) {
                return false;
            }
        } else if (!this._vpFileName.equals(tagObj._vpFileName)) {
            return false;
        }

        if (this.audioType == null) {
            if (tagObj.audioType != null) {
                return false;
            }
        } else if (!this.audioType.equals(tagObj.audioType)) {
            return false;
        }

        if (this._audioSegFiles == null) {
            if (tagObj._audioSegFiles != null) {
                return false;
            }
        } else if (!this._audioSegFiles.equals(tagObj._audioSegFiles)) {
            return false;
        }
        return true;
    }

    @Override
    public JSONObject toJSON() {
        com.ixnotec.dragon.toolkit.oem.api.json.JSONObject json = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();

        json.tryPut(KEY_VOICE_TAG, this._voiceTag);
        json.tryPut(KEY_SPEAKER_ID, this._speakerId);
        json.tryPut(KEY_CONFSET_NAME, this._configSetName);
        json.tryPut(KEY_VPFILENAME, this._vpFileName);

        // The audio type is written as an object; createFromJSON reads it back with getJSONObject
        // and AudioType.fromJSON.
        json.tryPut(KEY_AUDIOTYPE, this.audioType);

        JSONArray array = new JSONArray();
        for (Pair<String, String> p : this._audioSegFiles) {
            com.ixnotec.dragon.toolkit.oem.api.json.JSONObject jsonP = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();
            jsonP.tryPut("first", p.first);
            jsonP.tryPut("second", p.second);
            array.put(jsonP);
        }
        json.tryPut(KEY_AUDIOSEGFILES, array);

        return json;
    }

    /**
     * Creates an instance from {@link JSONObject}.
     * 
     * @param json
     *            The json to create the voiceprint from.
     * @throws JSONException
     * @return The created voiceprint
     */
    public static NVSLVoiceprint createFromJSON(JSONObject json) throws JSONException {

        String voiceTag = json.getString(KEY_VOICE_TAG);
        // A missing or null speaker id is restored as null.
        String speakerId = json.isNull(KEY_SPEAKER_ID) ? null : json.getString(KEY_SPEAKER_ID);
        // The max segment count is not serialized; restored voiceprints get the default of 30.
        NVSLVoiceprint vp = new NVSLVoiceprint(speakerId, voiceTag);

        vp.setConfigSetName(json.getString(KEY_CONFSET_NAME));
        vp.setVpFileName(json.getString(KEY_VPFILENAME));
        // The type is set before the segments are re-added, so each re-add passes the consistency
        // check without a warning.
        vp.audioType = AudioType.fromJSON(json.getJSONObject(KEY_AUDIOTYPE));

        JSONArray jArray = json.getJSONArray(KEY_AUDIOSEGFILES);
        for (int i = 0; i < jArray.length(); i++) {
            JSONObject jObj = jArray.getJSONObject(i);

            // Uses null as the fallback so that a missing noise entry stays null and is skipped by
            // getAudioNoiseFiles.
            String first = jObj.optString("first", null);
            String second = jObj.optString("second", null);

            vp.addAudioSegFile(new Pair<String, String>(first, second), vp.audioType);
        }

        return vp;
    }
}
