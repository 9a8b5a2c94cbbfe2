package com.ixnotec.dragon.toolkit.nvsl;

import com.ixnotec.dragon.toolkit.oem.api.JSONCompliant;
import com.ixnotec.dragon.toolkit.util.internal.ReadOnlyList;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p> Holds the output from the NVSL recognizer. Results are composed of
 *     Speaker and Language objects.
 */
public final class NVSLResult implements JSONCompliant {

    /**
     * JSON keys. createFromJSON reads back exactly these keys, so renaming one breaks reading of
     * data already stored.
     */
    private static final String KEY_SPEAKERS   = "speakers";    /* Array containing speaker object */
    private static final String KEY_ISFINAL    = "final";       /* bool - whether or not the results are final or partial-yet-being refined */
    private static final String KEY_LANGUAGES  = "languages";   /* Array containing language objects */

    /**
     * Both lists are final and always created, so they are never null. Insertion order is kept
     * through toJSON and createFromJSON.
     */
    private final List<Speaker> _speakers = new ArrayList<Speaker>();
    private final List<Language> _languages = new ArrayList<Language>();
    private boolean _isFinal;

    /**
     * <p> Constructs a result object with an isFinal value.
     * @param isFinal - determines if the contents of this result is a class object processed from live audio and is being 
     * constantly updated or refined (false) or if it's from a finished recording (true).
     */
    public NVSLResult(boolean isFinal) {
        _isFinal = isFinal;
    }

    /**
     * <p> Add a speaker object to the result set.
     * @param speaker
     */
    public void addSpeaker(Speaker speaker) {
        _speakers.add(speaker);
    }

    /**
     * Package-private, unlike addSpeaker, so languages can only be added from within this package.
     */
    void addLanguage(Language language) {
        _languages.add(language);
    }

    /**
     * <p> Provides read-only list of speaker objects.
     * @return List of speaker objects.
     */
    public List<Speaker> getSpeakers() {
        // Wraps the internal list so callers get a read-only list.
        return new ReadOnlyList<Speaker>(_speakers);
    }

    public List<Language> getLanguages() {
        return new ReadOnlyList<Language>(_languages);
    }

    /**
     * <p> Indicates if this result was created from a continuous list of audio
     * datas, being constantly updated or refined and is not "final" (false) or
     * if it's from a complete audio data (true).
     * @return True if from completed audio, false if from a steady stream audio.
     */
    public boolean isFinal() {
        return _isFinal;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
        result = prime * result + (_isFinal ? 1231 : 1237);
        // List hash codes depend on element order, matching equals below.
        result = prime * result + ((_speakers == null) ? 0 : _speakers.hashCode());
        result = prime * result + ((_languages == null) ? 0 : _languages.hashCode());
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
        if (!(obj instanceof NVSLResult)) {
            return false;
        }
        NVSLResult other = (NVSLResult) obj;
        if (_isFinal != other._isFinal) {
            return false;
        }
        if (_speakers == null) {
            if (other._speakers != null) {
                return false;
            }
        } else if (!_speakers.equals(other._speakers)) {
            return false;
        }
        if (_languages == null) {
            if (other._languages != null) {
                return false;
            }
        } else if (!_languages.equals(other._languages)) {
            return false;
        }
        return true;
    }

    @Override
    public JSONObject toJSON() {
        // Keys are written in the order final, speakers, languages. Empty lists are written as
        // empty arrays, not omitted, because createFromJSON requires both arrays.
        com.ixnotec.dragon.toolkit.oem.api.json.JSONObject jo = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();

        jo.tryPut(KEY_ISFINAL, _isFinal);

        JSONArray specs = new JSONArray();
        for (Speaker s:_speakers) {
            specs.put(s.toJSON());
        }

        jo.tryPut(KEY_SPEAKERS, specs);

        JSONArray langs = new JSONArray();
        for (Language l:_languages) {
            langs.put(l.toJSON());
        }
        jo.tryPut(KEY_LANGUAGES, langs);

        return jo;
    }

    /**
     * <p> Creates a Result object from a serialized JSONObject. JSONObject must have been 
     *     previously created from a Result object to use this constructor.
     * @param json
     * @return Result object
     * @throws JSONException
     */
    public static NVSLResult createFromJSON(JSONObject json) throws JSONException {
        // Each required key throws JSONException if absent. An empty array gives an empty list,
        // and the element order is kept.
        boolean isFinal = json.getBoolean(KEY_ISFINAL);

        NVSLResult result = new NVSLResult(isFinal);

        JSONArray specs = json.getJSONArray(KEY_SPEAKERS);
        for (int i = 0; i < specs.length(); i++) {
            result.addSpeaker(Speaker.createFromJSON(specs.getJSONObject(i)));
        }

        JSONArray langArray = json.getJSONArray(KEY_LANGUAGES);
        for (int i = 0; i < langArray.length(); i++) {
            result.addLanguage(Language.createFromJSON(langArray.getJSONObject(i)));
        }

        return result;
    }


    /**
     * <p> An individual speaker's analysis scores, holding IdentEntry and
     * Interval objects.
     */
    public static class Speaker implements JSONCompliant {
        private static final String KEY_GENDERCONF  = "genderconf"; /* int gender confidence score */
        private static final String KEY_GENDER      = "gender";     /* gender, char code */
        private static final String KEY_ENTRIES     = "entries";    /* list of containing IdentEntry objects */
        private static final String KEY_INTERVALS   = "intervals";  /* Array containing intervals objects */

        /**
         * Both lists are never null and keep insertion order. Equality and hashing depend on that
         * order.
         */
        private final List<IdentEntry> _entries = new ArrayList<IdentEntry>();
        private final List<Interval> _intervals = new ArrayList<Interval>();

        private int _genderConfidence;
        private char _genderChar;

        /**
         * Package-private, so outside the package speakers come only from createFromJSON.
         */
        Speaker() {}

        void addIdentEntry(IdentEntry entry) {
            _entries.add(entry);
        }

        void addInterval(Interval interval) {
            _intervals.add(interval);
        }

        /**
         * Gender and confidence are set together. A speaker that never gets this call keeps char 0
         * and confidence 0.
         */
        void setGenderResult(char gender, int confidence) {
            _genderChar = gender;
            _genderConfidence = confidence;
        }

        /**
         * <p> Contains information about the voices and scores which match the
         * audio data analyzed.
         * @return Entries matched to the audio data given.
         */
        public List<IdentEntry> getIdentEntries() {
            return new ReadOnlyList<IdentEntry>(_entries);
        }

        /**
         * Returns the live internal list, not a read-only view. Changes made through it alter this
         * speaker's equality and hash.
         */
        List<IdentEntry> getOrgIdentEntries() {
            return _entries;
        }

        public List<Interval> getIntervals() {
            return new ReadOnlyList<Interval>(_intervals);
        }

        /**
         * <p> Holds the gender of the speaker.
         * @return char of gender.
         */
        public char getGenderChar() {
            return _genderChar;
        }

        /**
         * <p> Holds the gender matching accuracy of the speaker.
         * @return int confidence score.
         */
        public int getGenderConfidence() {
            return _genderConfidence;
        }

        @Override
        public JSONObject toJSON() {
            com.ixnotec.dragon.toolkit.oem.api.json.JSONObject jo = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();

            jo.tryPut(KEY_GENDERCONF, _genderConfidence);

            // The gender is stored as a char, but createFromJSON reads it back with getInt and
            // casts it to char. The stored value must therefore read back as a number.
            jo.tryPut(KEY_GENDER, _genderChar);
            JSONArray idEntries = new JSONArray();
            for (IdentEntry idEntry:_entries) {
                idEntries.put(idEntry.toJSON());
            }
            jo.tryPut(KEY_ENTRIES, idEntries);

            JSONArray intervals = new JSONArray();
            for (Interval interval:_intervals) {
                intervals.put(interval.toJSON());
            }
            jo.tryPut(KEY_INTERVALS, intervals);

            return jo;
        }

        /**
         * <p> Creates a speaker object from a serialized JSONObject. JSONObject must have been 
         *     previously been created from a Speaker object to use this constructor.
         * @param json
         * @return speaker object
         * @throws JSONException
         */
        public static Speaker createFromJSON(JSONObject json) throws JSONException {

            // Narrowing an int to char keeps only the low 16 bits. For example, 65 becomes 'A',
            // and 65601 also becomes 'A'.
            char genderChar = (char) json.getInt(KEY_GENDER);

            int conf = json.getInt(KEY_GENDERCONF);

            Speaker spkr = new Speaker();
            spkr.setGenderResult(genderChar, conf);

            JSONArray idEntries = json.getJSONArray(KEY_ENTRIES);
            for (int j = 0; j < idEntries.length(); j++) {
                spkr.addIdentEntry(IdentEntry.createFromJSON(idEntries.getJSONObject(j)));
            }

            JSONArray intervalArray = json.getJSONArray(KEY_INTERVALS);
            for (int i = 0; i < intervalArray.length(); i++) {
                spkr.addInterval(Interval.createFromJSON(intervalArray.getJSONObject(i)));
            }

            return spkr;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((_entries == null) ? 0 : _entries.hashCode());
            result = prime * result + ((_intervals == null) ? 0 : _intervals.hashCode());
            result = prime * result + _genderConfidence;
            // The char is widened to its numeric code before it is added to the hash.
            result = prime * result + _genderChar;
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
            // Uses instanceof, while the other nested classes compare getClass().
            if (!(obj instanceof Speaker)) {
                return false;
            }
            Speaker other = (Speaker) obj;
            if (_genderConfidence != other._genderConfidence) {
                return false;
            }
            if (_genderChar != other._genderChar) {
                return false;
            }
            if (_entries == null) {
                if (other._entries != null) {
                    return false;
                }
            } else if (!_entries.equals(other._entries)) {
                return false;
            }
            if (_intervals == null) {
                if (other._intervals != null) {
                    return false;
                }
            } else if (!_intervals.equals(other._intervals)) {
                return false;
            }
            return true;
        }
    }


    /**
     * <p> Holds a voice id and its raw and mapped match scores.
     */
    public static class IdentEntry implements JSONCompliant {
        private static final String KEY_VOICEID      = "voiceid";       /* voiceprint id */
        private static final String KEY_RAWSCORE     = "rawscore";      /* raw score */
        private static final String KEY_MAPPEDSCORE  = "mappedscore";   /* mapped score */

        /**
         * The public fields are mutable and feed hashCode. Changing one after the entry is placed
         * in a hash-based collection makes it impossible to find there.
         */
        public String voiceId;
        public int rawScore;
        public int mappedScore;

        IdentEntry(String voiceId, int rawScore, int mappedScore) {
            this.voiceId = voiceId;
            this.rawScore = rawScore;
            this.mappedScore = mappedScore;
        }

        @Override
        public JSONObject toJSON() {
            com.ixnotec.dragon.toolkit.oem.api.json.JSONObject jo = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();
            jo.tryPut(KEY_VOICEID, voiceId);
            jo.tryPut(KEY_RAWSCORE, rawScore);
            jo.tryPut(KEY_MAPPEDSCORE, mappedScore);

            return jo;
        }

        /**
         * <p> Creates an identity entry object from a serialized JSONObject. JSONObject must have been 
         *     previously created from an IdentEntry object to use this constructor.
         * @param json
         * @return IdentEntry object
         * @throws JSONException
         */
        public static IdentEntry createFromJSON(JSONObject json) throws JSONException {
            // getString throws if the voice id is missing, so an entry read from JSON always has a
            // non-null id.
            String voiceId = json.getString(KEY_VOICEID);
            int rawScore = json.getInt(KEY_RAWSCORE);
            int mappedScore = json.getInt(KEY_MAPPEDSCORE);

            return new IdentEntry(voiceId, rawScore, mappedScore);
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + rawScore;
            result = prime * result + mappedScore;
            result = prime * result + ((voiceId == null) ? 0 : voiceId.hashCode());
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
            if (getClass() != obj.getClass()) {
                return false;
            }
            IdentEntry other = (IdentEntry) obj;
            if (rawScore != other.rawScore) {
                return false;
            }
            if (mappedScore != other.mappedScore) {
                return false;
            }
            if (voiceId == null) {
                if (other.voiceId != null) {
                    return false;
                }
            } else if (!voiceId.equals(other.voiceId)) {
                return false;
            }
            return true;
        }
    }

    /**
     * <p> Holds the intervals of audio that match speaker analysis score.
     */
    public static class Interval implements JSONCompliant {
        private static final String KEY_START   = "start";  /* interval start time, float */
        private static final String KEY_END     = "end";    /* interval end time, float */

        /**
         * Public and mutable, and both feed hashCode and equals.
         */
        public float startInterval;
        public float endInterval;

        Interval(float startInterval, float endInterval) {
            this.startInterval = startInterval;
            this.endInterval = endInterval;
        }

        @Override
        public JSONObject toJSON() {
            com.ixnotec.dragon.toolkit.oem.api.json.JSONObject jo = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();

            jo.tryPut(KEY_START, startInterval);
            jo.tryPut(KEY_END, endInterval);

            return jo;
        }

        /**
         * <p> Creates an interval object from a serialized JSONObject. JSONObject must have been 
         *     previously created from an Interval object to use this constructor.
         * @param json
         * @return Interval object
         * @throws JSONException
         */
        public static Interval createFromJSON(JSONObject json) throws JSONException {
            // The JSON number is read as a double and narrowed to float. Values beyond float
            // precision are rounded, so the result can differ slightly from the stored text.
            float start = (float) json.getDouble(KEY_START);
            float end = (float) json.getDouble(KEY_END);

            return new Interval(start, end);
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // floatToIntBits gives a hash that follows the exact bit pattern of each float.
            result = prime * result + Float.floatToIntBits(startInterval);
            result = prime * result + Float.floatToIntBits(endInterval);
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
            if (getClass() != obj.getClass()) {
                return false;
            }
            Interval other = (Interval) obj;
            if (startInterval != other.startInterval) {
                return false;
            }
            if (endInterval != other.endInterval) {
                return false;
            }
            return true;
        }
    }

    /**
     * <p> A detected language with its code, description and score.
     */
    public static class Language implements JSONCompliant {
        /**
         * All three fields are final, so a Language's hash stays fixed once it is built.
         */
        public final String langCode;
        public final String langDescr;
        public final int score;

        Language(String langCode, String langDescr, int score) {
            this.langCode = langCode;
            this.langDescr = langDescr;
            this.score = score;
        }

        private static final String KEY_LANGCODE    = "langCode";
        private static final String KEY_LANGDESCR   = "langDescr";
        private static final String KEY_SCORE       = "score";

        @Override
        public JSONObject toJSON() {
            com.ixnotec.dragon.toolkit.oem.api.json.JSONObject jo = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();

            jo.tryPut(KEY_LANGCODE, langCode);
            jo.tryPut(KEY_LANGDESCR, langDescr);
            jo.tryPut(KEY_SCORE, score);

            return jo;
        }

        /**
         * All three keys are required. A missing key throws JSONException, and nothing has a
         * default value.
         */
        public static Language createFromJSON(JSONObject json) throws JSONException {
            String langCode = json.getString(KEY_LANGCODE);
            String langDescr = json.getString(KEY_LANGDESCR);
            int score = json.getInt(KEY_SCORE);

            return new Language(langCode, langDescr, score);
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + score;
            // A null code or description contributes 0 to the hash. The equals method below treats
            // two nulls as equal.
            result = prime * result + ((langCode == null) ? 0 : langCode.hashCode());
            result = prime * result + ((langDescr == null) ? 0 : langDescr.hashCode());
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
            if (getClass() != obj.getClass()) {
                return false;
            }
            Language other = (Language) obj;
            if (score != other.score) {
                return false;
            }
            if (langCode == null) {
                if (other.langCode != null) {
                    return false;
                }
            } else if (!langCode.equals(other.langCode)) {
                return false;
            }
            if (langDescr == null) {
                if (other.langDescr != null) {
                    return false;
                }
            } else if (!langDescr.equals(other.langDescr)) {
                return false;
            }
            return true;
        }
    }
}
