package com.ixnotec.dragon.toolkit.vocon;

import com.ixnotec.dragon.toolkit.language.Language;
import com.ixnotec.dragon.toolkit.oem.api.JSONCompliant;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds either acmodfile and clcfile, or language, size and domain; the other group is left null.
 */
public class VoconConfig implements JSONCompliant {
    private static final String KEY_LANGUAGE = "language";
    private static final String KEY_SIZE = "size";
    private static final String KEY_DOMAIN = "domain";
    private static final String KEY_ACMODFILE = "acmodfile";
    private static final String KEY_CLCFILE = "clcfile";

    /**
     * The acoustic model file used by the recognizer.
     */
    final String acmodfile;

    /**
     * CLC (language model collection) file used by the recognizer.
     */
    final String clcfile;

    final String language;

    final String domain;

    final int size;

    /**
     * Constructor for Vocon config specifying ACMOD and CLC files for use by the recognizer.
     * @param acmodfile Acoustic model file used by the recognizer
     * @param clcfile LM (language model) file used by the recognizer
     * @throws IllegalArgumentException if acmodfile or clcfile are null or empty.
     */
    public VoconConfig(String acmodfile, String clcfile) {
        Checker.checkStringArgForNullOrEmpty("acmodfile", acmodfile);
        Checker.checkStringArgForNullOrEmpty("clcfile", clcfile);

        this.acmodfile = acmodfile;
        this.clcfile = clcfile;

        // Leaving language null selects the file branch in toJSON.
        this.language = null;
        this.size = 0;
        this.domain = null;
    }

    public VoconConfig(VoconLanguage language) {
        // Size -1 and domain "unspecified" are used when only a language is given.
        this(language, -1, "unspecified");
    }

    public VoconConfig(Language language) {
        this(language, -1, "unspecified");
    }

    /**
     * Create a config using language, size, and domain.
     * 
     * @deprecated replaced by {@link #VoconConfig(String, String)}
     * @param language Language of the Vocon voice model.
     * @param size Size of Vocon model in Kilobytes.
     * @param domain Domain (e.g. general voice model vs command and control etc.) of Vocon model
     * @throws IllegalArgumentException if language or domain are null
     */
    @Deprecated
    public VoconConfig(VoconLanguage language, int size, String domain) {
        Checker.checkArgForNull("language", language);
        Checker.checkStringArgForNullOrEmpty("domain", domain);

        this.acmodfile = null;
        this.clcfile = null;

        this.language = language.name;
        this.size = size;
        this.domain = domain;
    }

    /**
     * Create a config using language, size, and domain.
     * @deprecated replaced by {@link #VoconConfig(String, String)}
     * @param language Language of the Vocon voice model.
     * @param size Size of Vocon model in Kilobytes.
     * @param domain Domain (e.g. general voice model vs command and control etc.) of Vocon model
     * @throws IllegalArgumentException if language or domain are null
     */
    @Deprecated
    public VoconConfig(Language language, int size, String domain) {
        Checker.checkArgForNull("language", language);
        Checker.checkStringArgForNullOrEmpty("domain", domain);

        this.acmodfile = null;
        this.clcfile = null;

        // Throws NullPointerException if the language has no Vocon language.
        this.language = language.getVoconLanguage().name;
        this.size = size;
        this.domain = domain;
    }

    /**
     * Skips argument checks so that values read from JSON are accepted as they are.
     */
    private VoconConfig(String language, int size, String domain) {
        this.acmodfile = null;
        this.clcfile = null;

        this.language = language;
        this.size = size;

        this.domain = domain;
    }

    @Override
    public org.json.JSONObject toJSON() {
        com.ixnotec.dragon.toolkit.oem.api.json.JSONObject json = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();
        // A non-null language decides the branch; for file configs only the two file keys are
        // written.
        if (language != null) {
            json.tryPut(KEY_LANGUAGE, language);
            json.tryPut(KEY_SIZE, size);
            json.tryPut(KEY_DOMAIN, domain);
        } else {
            json.tryPut(KEY_ACMODFILE, acmodfile);
            json.tryPut(KEY_CLCFILE, clcfile);
        }
        return json;
    }

    /**
     * Creates a new {@link VoconConfig} from a JSONObject.
     * 
     * @throws JSONException
     */
    public static VoconConfig createFromJSON(org.json.JSONObject json) throws JSONException {
        // The file form is chosen only when both keys are present; if one is missing, all three
        // language keys are required and getString or getInt throws.
        String acm = json.optString(KEY_ACMODFILE, null);
        String clc = json.optString(KEY_CLCFILE, null);
        if (acm != null && clc != null) {
            return new VoconConfig(acm, clc);
        } else {
            String lang = json.getString(KEY_LANGUAGE);
            int size = json.getInt(KEY_SIZE);
            String domain = json.getString(KEY_DOMAIN);
            return new VoconConfig(lang, size, domain);
        }
    }

}
