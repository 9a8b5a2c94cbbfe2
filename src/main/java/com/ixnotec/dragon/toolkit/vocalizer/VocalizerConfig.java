package com.ixnotec.dragon.toolkit.vocalizer;

import com.ixnotec.dragon.toolkit.oem.api.JSONCompliant;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds all the necessary information to instantiate a {@link Vocalizer} so that 
 * it can generate TTS, e.g. to load the right data in memory.
 * 
 * The instance can be serialized into a JSON object, so as to easily store and reuse it.
 */
public final class VocalizerConfig implements JSONCompliant
{
    /**
     * language and voice may each be null, but the constructors that take both require at least
     * one to be non-empty.
     */
    final String language;
    final String voice;
    final int freqKhz;
    final int gender;

    private static final String KEY_LANGUAGE = "language";
    private static final String KEY_VOICE = "voice";
    private static final String KEY_FREQUENCY = "frequency";
    private static final String KEY_GENDER = "gender";

    /**
     * Minimal configuration to prepare a Vocalizer TTS for a language.
     * 
     * @param lang the target language, like {@link VocalizerLanguage}.
     */
    public VocalizerConfig(VocalizerLanguage lang) {
        // Stores only the language name; voice, frequency and gender are left for the engine to
        // choose (0 or null).
        Checker.checkArgForNull("language", lang);
        this.language = lang.name;
        this.voice = null;
        this.freqKhz = 0;
        this.gender = 0;
    }
    
    /**
     * Prepare a Vocalizer TTS for the given voice and its language.
     * 
     * @param voice See constants like {@link VocalizerVoice}.
     */
    public VocalizerConfig(VocalizerVoice voice) {
        Checker.checkArgForNull("voice", voice);
        this.language = voice.language.name;
        this.voice = voice.name;
        this.freqKhz = 0;
        this.gender = 0;
    }

    /**
     * @param language whose 3 chars code describe the target language, like "ENU"
     */
    public VocalizerConfig(String language) {
        Checker.checkStringArgForNullOrEmpty("language", language);
        this.language = language;
        this.voice = null;
        this.freqKhz = 0;
        this.gender = 0;
    }
    
    /**
     * @param language whose 3 chars code describe the target language, like "ENU"
     * @param voice the name of the specific voice.
     */
    public VocalizerConfig(String language, String voice) {
        // Passes when either language or voice is non-empty, so a voice-only configuration is
        // allowed.
        Checker.checkStringArgsForAllNullOrEmpty("language and voice", language, voice);
        this.language = language;
        this.voice = voice;
        this.freqKhz = 0;
        this.gender = 0;
    }

    /**
     * @param language whose 3 chars code describe the target language, like "ENU"
     * @param freqKhz Frequency for the voice prompt as per {@link Vocalizer.Frequencies}.
     */
    public VocalizerConfig(String language, int freqKhz) {
        Checker.checkStringArgForNullOrEmpty("language", language);
        // Only 0 and the Vocalizer.Frequencies values (8, 11, 16, 22) are accepted.
        Checker.checkArgForCondition("freqKhz", "equals to one of the values from \"Vocalizer.Frequencies\" class", (freqKhz == Vocalizer.Frequencies.UNKNOWN || freqKhz == Vocalizer.Frequencies.FREQ_8KHZ || freqKhz == Vocalizer.Frequencies.FREQ_11KHZ || freqKhz == Vocalizer.Frequencies.FREQ_16KHZ || freqKhz == Vocalizer.Frequencies.FREQ_22KHZ));
        this.language = language;
        this.voice = null;
        this.freqKhz = freqKhz;
        this.gender = 0;
    }

    /**
     * @param language whose 3 chars code describe the target language, like "ENU"
     * @param voice the name of the specific voice.
     * @param freqKhz Frequency for the voice prompt as per {@link Vocalizer.Frequencies}.
     */
    public VocalizerConfig(String language, String voice, int freqKhz) {
        Checker.checkStringArgsForAllNullOrEmpty("language and voice", language, voice);
        Checker.checkArgForCondition("freqKhz", "equals to one of the values from \"Vocalizer.Frequencies\" class", (freqKhz == Vocalizer.Frequencies.UNKNOWN || freqKhz == Vocalizer.Frequencies.FREQ_8KHZ || freqKhz == Vocalizer.Frequencies.FREQ_11KHZ || freqKhz == Vocalizer.Frequencies.FREQ_16KHZ || freqKhz == Vocalizer.Frequencies.FREQ_22KHZ));
        this.language = language;
        this.voice = voice;
        this.freqKhz = freqKhz;
        this.gender = 0;
    }

    /**
     * @param language whose 3 chars code describe the target language, like "ENU"
     * @param voice the name of the specific voice. 
     * @param freqKhz Frequency for the voice prompt as per {@link Vocalizer.Frequencies}.
     * @param gender The gender of the voice prompt to generate as per {@link Vocalizer.Genders}. <p><tt>UNKNOWN</tt> is for all or unknown.
     */
    public VocalizerConfig(String language, String voice, int freqKhz, int gender) {
        Checker.checkStringArgsForAllNullOrEmpty("language and voice", language, voice);
        Checker.checkArgForCondition("freqKhz", "equals to one of the values from \"Vocalizer.Frequencies\" class", (freqKhz == Vocalizer.Frequencies.UNKNOWN || freqKhz == Vocalizer.Frequencies.FREQ_8KHZ || freqKhz == Vocalizer.Frequencies.FREQ_11KHZ || freqKhz == Vocalizer.Frequencies.FREQ_16KHZ || freqKhz == Vocalizer.Frequencies.FREQ_22KHZ));
        Checker.checkArgForCondition("gender", "equals to one of the values from \"Vocalizer.Genders\" class", (gender == 0 || gender == 1 || gender == 2));
        this.language = language;
        this.voice = voice;
        this.gender = gender;
        this.freqKhz = freqKhz;
    }

    /**
     * @see {@link JSONCompliant#toJSON()}
     */
    public JSONObject toJSON() {
        // The JSON subclass from the toolkit is used for tryPut; a null voice or language is
        // passed to tryPut unchanged.
        com.ixnotec.dragon.toolkit.oem.api.json.JSONObject json = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();
        json.tryPut(KEY_LANGUAGE, language);
        json.tryPut(KEY_VOICE, voice);
        json.tryPut(KEY_FREQUENCY, freqKhz);
        json.tryPut(KEY_GENDER, gender);
        return json;
    }

    /**
     * Instantiates a {@link VocalizerConfig} from a given {@link JSONObject} object.
     */
    public static VocalizerConfig createFromJSON(JSONObject jsonObject) throws JSONException
    {
        // A missing frequency or gender defaults to 0, but a stored value still goes through the
        // constructor's range checks.
        int freq = jsonObject.optInt(KEY_FREQUENCY, 0);
        int gender = jsonObject.optInt(KEY_GENDER, 0);
        // the voice is mandatory when no language is given
        String language = jsonObject.optString(KEY_LANGUAGE, null);
        // voice is read with getString when language is absent, so JSON with neither key throws
        // JSONException here.
        String voice = language == null ? jsonObject.getString(KEY_VOICE) : jsonObject.optString(KEY_VOICE, null);
        return new VocalizerConfig(language, voice, freq, gender);
    }
}
