/*
 * Holds six audio measurements as public floats and converts them to and from JSON under fixed
 * lowercase keys. toJSON writes every field with the toolkit's JSONObject, which the return type
 * shows is an org.json.JSONObject subclass, and createFromJSON reads the same six keys back, so
 * the output of one can be fed to the other. equals compares the floats exactly, while hashCode
 * scales each by 100 and truncates, so equal objects always hash alike.
 */
package com.ixnotec.dragon.toolkit.nvsl;

import com.ixnotec.dragon.toolkit.oem.api.JSONCompliant;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Container for the information about audio received from a speaker.
 */
public class NVSLAudioInfo implements JSONCompliant {
    /**
     * These keys are shared by toJSON and createFromJSON; renaming one here changes both the
     * written and the expected name.
     */
    private static final String KEY_PROCESSEDAUDIO = "processedaudio";
    private static final String KEY_PROCESSEDSPEECH = "processedspeech";
    private static final String KEY_TOTALAUDIODURATION = "totalaudioduration";
    private static final String KEY_SPEECHLEVEL = "speechlevel";
    private static final String KEY_SATURATIONLEVEL = "saturationlevel";
    private static final String KEY_SNR = "snr";

    /**
     * Total processed audio duration.
     */
    public float processedAudio;
    
    /**
     * Total processed speech duration.
     */
    public float processedSpeech;
    
    /**
     * Total audio duration.
     */
    public float totalAudioDuration;
    
    /**
     * Current signal level.
     */
    public float speechLevel;
    
    /**
     * Current saturation level.
     */
    public float saturationLevel;
    
    /**
     * Running signal-to-noise ratio (SNR).
     */
    public float snr;

    @Override
    public JSONObject toJSON() {
        com.ixnotec.dragon.toolkit.oem.api.json.JSONObject jo = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();

        jo.tryPut(KEY_PROCESSEDAUDIO, this.processedAudio);
        jo.tryPut(KEY_PROCESSEDSPEECH, this.processedSpeech);
        jo.tryPut(KEY_TOTALAUDIODURATION, this.totalAudioDuration);
        jo.tryPut(KEY_SPEECHLEVEL, this.speechLevel);
        jo.tryPut(KEY_SATURATIONLEVEL, this.saturationLevel);
        jo.tryPut(KEY_SNR, this.snr);

        return jo;
    }

    /**
     * Creates an audio info object from the {@link org.json.JSONObject JSONObject}.
     * @param jo The JSONObject to create the audio info object from.
     * @return The created object.
     * @throws JSONException
     */
    public static NVSLAudioInfo createFromJSON(org.json.JSONObject jo) throws JSONException {
        // getDouble throws JSONException when a key is absent or not numeric, so a partial object
        // fails rather than leaving fields at 0.
        NVSLAudioInfo audioInfo = new NVSLAudioInfo();

        // The cast narrows to float, so a JSON value with more precision than a float holds is
        // rounded.
        audioInfo.processedAudio = (float) jo.getDouble(KEY_PROCESSEDAUDIO);
        audioInfo.processedSpeech = (float) jo.getDouble(KEY_PROCESSEDSPEECH);
        audioInfo.totalAudioDuration = (float) jo.getDouble(KEY_TOTALAUDIODURATION);
        audioInfo.speechLevel = (float) jo.getDouble(KEY_SPEECHLEVEL);
        audioInfo.saturationLevel = (float) jo.getDouble(KEY_SATURATIONLEVEL);
        audioInfo.snr = (float) jo.getDouble(KEY_SNR);
        return audioInfo;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Scaling by 100 and casting truncates toward zero: 2.5f adds 250 and 0.005f adds 0, so
        // values closer than about 0.01 often share a hash.
        result = prime * result + (int) (this.processedAudio * 100);
        result = prime * result + (int) (this.processedSpeech * 100);
        result = prime * result + (int) (this.totalAudioDuration * 100);
        result = prime * result + (int) (this.speechLevel * 100);
        result = prime * result + (int) (this.saturationLevel * 100);
        result = prime * result + (int) (this.snr * 100);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        NVSLAudioInfo other = (NVSLAudioInfo) obj;
        // Compared with !=, so 0.0 and -0.0 count as equal, and hashCode agrees since both scale
        // to 0.
        if (this.processedAudio != other.processedAudio) return false;
        if (this.processedSpeech != other.processedSpeech) return false;
        if (this.totalAudioDuration != other.totalAudioDuration) return false;
        if (this.speechLevel != other.speechLevel) return false;
        if (this.saturationLevel != other.saturationLevel) return false;
        if (this.snr != other.snr) return false;
        return true;
    }
}
