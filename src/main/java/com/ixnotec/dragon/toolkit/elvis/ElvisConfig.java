package com.ixnotec.dragon.toolkit.elvis;

import com.ixnotec.dragon.toolkit.language.Language;
import com.ixnotec.dragon.toolkit.oem.api.JSONCompliant;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Configuration object for the {@link ElvisRecognizer}. The config object either specifies
 * the language, quality and sampling rate of the recognizer, or a grammar file.
 */
public final class ElvisConfig implements JSONCompliant {
    /**
     * Exactly one mode is set: either language, quality and samplingRate with binfile null, or
     * binfile with language and quality null and samplingRate 0. toJSON and createFromJSON pick
     * the mode from these nulls.
     */
    final String language;
    final String quality;
    final int    samplingRate;
    final String binfile;

    /**
     * Creates an Elvis configuration using a static grammar loaded from a file.
     *
     * @param binfile
     *            filename containing grammar contents
     */
    public ElvisConfig(String binfile) {
        // A file config needs a non-empty name. createFromJSON passes a stored binfile through
        // here, so an empty string in the JSON fails here too.
        Checker.checkStringArgForNullOrEmpty("binfile", binfile);
        this.language = null;
        this.quality = null;
        this.samplingRate = 0;
        this.binfile = binfile;
    }

    /**
     * Creates an Elvis configuration with unspecified language and quality.
     *
     * @param samplingRate
     *            sampling rate of source audio (must be 8 or 16Khz)
     */
    public ElvisConfig(int samplingRate) {
        // Languages extends LangSpecs, so this picks the UNSPECIFIED language with the literal
        // quality "unspecified". The sampling rate is stored as given and is not checked against
        // the 8 or 16 kHz values.
        this(ElvisRecognizer.Languages.UNSPECIFIED, "unspecified", samplingRate);
    }

    /**
     * Creates an Elvis configuration with unspecified quality.
     *
     * @param language
     *            language of source audio
     * @param samplingRate
     *            sampling rate of source audio (must be 8 or 16Khz)
     */
    public ElvisConfig(ElvisLanguage language, int samplingRate) {
        this(language, "unspecified", samplingRate);
    }

    /**
     * Creates an Elvis configuration.
     *
     * @param language
     *            language of source audio
     * @param quality
     *            quality of source audio
     * @param samplingRate
     *            sampling rate of source audio (must be 8 or 16Khz)
     */
    public ElvisConfig(ElvisLanguage language, String quality, int samplingRate) {
        Checker.checkArgForNull("language", language);
        Checker.checkArgForNull("quality", quality);
        // Only the language name is kept, so the config does not hold the ElvisLanguage object.
        this.language = language.name;
        this.quality = quality;
        this.samplingRate = samplingRate;
        this.binfile = null;
    }

    /**
     * Creates an Elvis configuration with unspecified quality.
     *
     * @param language
     *            language of source audio.
     * @param samplingRate
     *            sampling rate of source audio (must be 8 or 16Khz)
     */
    public ElvisConfig(Language language, int samplingRate) {
        this(language, "unspecified", samplingRate);
    }

    /**
     * Creates an Elvis configuration.
     *
     * @param language
     *            language of source audio.
     * @param quality
     *            quality of source audio.
     * @param samplingRate
     *            sampling rate of source audio (must be 8 or 16Khz)
     */
    public ElvisConfig(Language language, String quality, int samplingRate) {
        Checker.checkArgForNull("language", language);
        Checker.checkArgForNull("quality", quality);
        // A core Language is mapped to its Elvis language and only that name is stored. The result
        // matches what the ElvisLanguage constructors store.
        this.language = language.getElvisLanguage().name;
        this.quality = quality;
        this.samplingRate = samplingRate;
        this.binfile = null;
    }

    /**
     * Used only by createFromJSON. It stores the strings exactly as read and does not null-check
     * them or look them up against LangSpecs.
     */
    private ElvisConfig(String language, String quality, int samplingRate) {
        this.language = language;
        this.samplingRate = samplingRate;
        this.quality = quality;
        this.binfile = null;
    }

    private static final String KEY_LANGUAGE      = "language";
    private static final String KEY_QUALITY       = "quality";
    private static final String KEY_SAMPLING_RATE = "sampling_rate";
    private static final String KEY_BINFILE       = "binfile";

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
        // A non-null language marks a language config. In that case binfile is left out of the
        // JSON; otherwise only binfile is written.
        if (language != null) {
            val.tryPut(KEY_LANGUAGE, language);
            val.tryPut(KEY_QUALITY, quality);
            val.tryPut(KEY_SAMPLING_RATE, samplingRate);
        } else {
            val.tryPut(KEY_BINFILE, binfile);
        }
        return val;
    }

    /**
     * Creates an {@link ElvisConfig} from JSON.
     * <p>
     * Internal use only.
     *
     * @param val
     *            the JSON
     * @return the config
     * @throws JSONException
     *             if the JSON is in invalid format.
     */
    public static ElvisConfig createFromJSON(JSONObject val) throws JSONException {
        // binfile is checked first and wins over any language keys. With no binfile, the language,
        // quality and sampling_rate keys are required and getString/getInt throw JSONException if
        // one is missing.
        String binfile = val.optString(KEY_BINFILE, null);
        if (binfile != null) {
            return new ElvisConfig(binfile);
        } else {
            String language = val.getString(KEY_LANGUAGE);
            String quality = val.getString(KEY_QUALITY);
            int samplingRate = val.getInt(KEY_SAMPLING_RATE);
            return new ElvisConfig(language, quality, samplingRate);
        }
    }
}
