package com.ixnotec.dragon.toolkit.elvis;

import com.ixnotec.dragon.toolkit.oem.api.JSONCompliant;
import com.ixnotec.dragon.toolkit.util.internal.ObjectUtils;
import com.ixnotec.dragon.toolkit.util.internal.ReadOnlyList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a list of recognition result entries.
 */
public class ElvisNbestList extends ReadOnlyList<ElvisNbestList.Entry> implements JSONCompliant {
    /**
     * Entries are handed to ReadOnlyList. Outside callers only read them; addEntry lets package
     * code fill the list.
     */
    ElvisNbestList(List<Entry> entries) {
        super(entries);
    }

    ElvisNbestList(Entry... entries) {
        super(entries);
    }

    /**
     * Creates an empty list sized for the given number of entries.
     */
    private ElvisNbestList(int entryCount) {
        // Used by createFromJSON to size the list to the JSON array length before the entries are
        // added one by one.
        super(entryCount);
    }

    /**
     * Add an entry for internal use.
     */
    void addEntry(Entry entry) {
        this.addInternal(entry);
    }

    private static final String KEY_ENTRIES = "entries";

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
        JSONArray arr = new JSONArray();
        // Entries are written in list order, so the n-best ranking is kept through a round trip.
        for (ElvisNbestList.Entry entry : this) {
            arr.put(entry.toJSON());
        }
        val.tryPut(KEY_ENTRIES, arr);
        return val;
    }

    /**
     * Creates an {@link ElvisNbestList} from JSON.
     * <p>
     * Internal use only.
     *
     * @param val
     *            the JSON
     * @return the result instance.
     * @throws JSONException
     *             if the JSON is in invalid format.
     */
    public static ElvisNbestList createFromJSON(JSONObject val) throws JSONException {
        JSONArray arr = val.getJSONArray(KEY_ENTRIES);
        ElvisNbestList list = new ElvisNbestList(arr.length());
        for (int i = 0; i < arr.length(); ++i) {
            list.addEntry(Entry.createFromJSON(arr.getJSONObject(i)));
        }
        return list;
    }

    /**
     * An individual result entry.
     */
    public static class Entry implements JSONCompliant {
        private final String       _constraint;
        private final int          _score;
        private final List<Word>   _words;
        /**
         * Not final, because addWord and setWordGeneric turn it on after construction. Neither
         * method ever turns it back off.
         */
        private boolean            _hasGenericSpeech;

        private static final String GENERIC_SPEECH_TEXT = "[?]";

        Entry(String constraint, int score) {
            _constraint = constraint;
            _words = new ArrayList<Word>();
            _score = score;
        }

        /**
         * Gets the constraint of the result.
         *
         * @return the constraint
         */
        public String getConstraint() {
            return _constraint;
        }

        /**
         * Gets the score of the result.
         *
         * @return the score
         */
        public int getScore() {
            return _score;
        }

        /**
         * Gets whether the result contains words that are deemed to be generic speech.
         *
         * @return whether the result contains words that are deemed to be generic speech.
         */
        public boolean hasGenericSpeech() {
            return _hasGenericSpeech;
        }

        /**
         * Adds a word to the internal list.
         */
        void addWord(Word word) {
            _words.add(word);
            // Once set, the flag stays set; adding a non-generic word does not clear it.
            if (!_hasGenericSpeech && word.isGenericSpeech) {
                _hasGenericSpeech = true;
            }
        }

        /**
         * Adds a word to the internal list.
         */
        void addWord(String wordSlot, String surfaceForm, String spokenForm, String fullPhrase, int[] wordIds) {
            // Words added this way are never generic and carry phrase id -1.
            addWord(new Word(wordSlot, surfaceForm, spokenForm, fullPhrase, wordIds, false));
        }

        /**
         * Marks the word at the specified index as being generic speech.
         */
        void setWordGeneric(int index) {
            // The word is replaced, not changed in place, because Word fields are final. The slot
            // and word ids are kept, the text becomes "[?]", and spokenForm and phraseId are
            // cleared to null and -1. Throws IndexOutOfBoundsException for a bad index.
            Word word = _words.get(index);
            _words.set(index, new Word(word.wordSlot, GENERIC_SPEECH_TEXT, null, GENERIC_SPEECH_TEXT, word.wordIds, true));
            _hasGenericSpeech = true;
        }

        /**
         * Gets the words of the result.
         *
         * @return a read only list of the words
         */
        public List<Word> getWords() {
            // Each call returns a new read-only wrapper, so callers cannot add to or change
            // _words.
            return new ReadOnlyList<Word>(_words);
        }

        /**
         * Representation of a word inside a {@link ElvisNbestList.Entry}.
         */
        public static class Word implements JSONCompliant {
            /**
             * Marks a word with no phrase id. Words built by the six-argument constructor always
             * get this value.
             */
            private static final int INVALID_PHRASE_ID = -1;

            private static final String KEY_WORD_SLOT    = "slot";
            private static final String KEY_SURFACE_FORM = "surface";
            private static final String KEY_SPOKEN_FORM  = "spoken";
            private static final String KEY_FULL_PHRASE  = "phrase";
            private static final String KEY_GENERIC      = "generic";
            private static final String KEY_PHRASE_ID    = "phraseid";
            private static final String KEY_WORD_IDS     = "wordids";

            /**
             * The slot id that the word appears in.
             */
            public final String wordSlot;

            /**
             * The surface form of the word
             */
            public final String surfaceForm;

            /**
             * The spoken form of the word, or null if it is empty.
             */
            public final String spokenForm;

            /**
             * The full phrase that this word appears in.
             */
            public final String fullPhrase;

            /**
             * Value indicating whether this {@link Word} is a generic speech word.
             */
            public final boolean isGenericSpeech;

            /**
             * The phrase id of the word, or -1 if none.
             */
            public final int    phraseId;
            /**
             * The word ids of the word.
             */
            public final int[]  wordIds;

            Word(String wordSlot, String surfaceForm, String spokenForm, String fullPhrase, int[] wordIds, boolean isGeneric) {
                this(wordSlot, surfaceForm, spokenForm, fullPhrase, wordIds, INVALID_PHRASE_ID, isGeneric);
            }

            Word(String wordSlot, String surfaceForm, String spokenForm, String fullPhrase, int[] wordIds, int phraseId, boolean isGeneric) {
                this.wordSlot = wordSlot;
                this.surfaceForm = surfaceForm;
                // An empty spoken form is stored as null, so "" and null give equal words and the
                // same hash.
                this.spokenForm = (spokenForm == null || spokenForm.length() == 0) ? null : spokenForm;
                this.fullPhrase = fullPhrase;
                // The array is stored as given and exposed through a public final field. The field
                // is final, but the array contents can still change.
                this.wordIds = wordIds;
                this.phraseId = phraseId;
                this.isGenericSpeech = isGeneric;
            }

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

                val.tryPut(KEY_WORD_SLOT, wordSlot);
                val.tryPut(KEY_SURFACE_FORM, surfaceForm);
                // spokenForm may be null here; createFromJSON reads it back with optString and a
                // null default.
                val.tryPut(KEY_SPOKEN_FORM, spokenForm);
                val.tryPut(KEY_FULL_PHRASE, fullPhrase);
                val.tryPut(KEY_GENERIC, isGenericSpeech);
                val.tryPut(KEY_PHRASE_ID, phraseId);

                // An empty wordIds array writes no key. On read a missing key becomes a new empty
                // array, so the round trip is preserved.
                if (wordIds.length > 0) {
                    JSONArray arr = new JSONArray();
                    for (int id : wordIds) {
                        arr.put(id);
                    }

                    val.tryPut(KEY_WORD_IDS, arr);
                }

                return val;
            }

            /**
             * Creates an {@link ElvisNbestList.Entry.Word} from JSON.
             * <p>
             * Internal use only.
             *
             * @param val
             *            the JSON
             * @return the result instance.
             * @throws JSONException
             *             if the JSON is in invalid format.
             */
            public static Word createFromJSON(JSONObject val) throws JSONException {
                String slot = val.getString(KEY_WORD_SLOT);
                String surface = val.getString(KEY_SURFACE_FORM);
                // The spoken form is optional; all other keys except wordids are required and
                // throw JSONException if missing.
                String spoken = val.optString(KEY_SPOKEN_FORM, null);
                String full = val.getString(KEY_FULL_PHRASE);
                boolean isGeneric = val.getBoolean(KEY_GENERIC);
                int phraseId = val.getInt(KEY_PHRASE_ID);

                JSONArray jsonWordIds = val.optJSONArray(KEY_WORD_IDS);
                int[] wordIds;
                if (jsonWordIds != null) {
                    wordIds = new int[jsonWordIds.length()];
                    for (int i = 0; i < wordIds.length; i++) {
                        wordIds[i] = jsonWordIds.getInt(i);
                    }
                } else {
                    wordIds = new int[0];
                }

                // The phrase id is read from the JSON instead of defaulting to -1, so stored ids
                // survive the round trip.
                return new Word(slot, surface, spoken, full, wordIds, phraseId, isGeneric);
            }

            /**
             * Returns a hash code for this object.
             * 
             * @see java.lang.Object#hashCode()
             */
            @Override
            public int hashCode() {
                final int prime = 31;
                int result = 1;
                if (isGenericSpeech) {
                    // equals treats all generic words in the same slot as equal, so only the slot
                    // is hashed for them.
                    return prime * result + ((wordSlot != null) ? wordSlot.hashCode() : 0);
                }
                result = prime * result + ((fullPhrase == null) ? 0 : fullPhrase.hashCode());
                // The usual constants for hashing a boolean: 1231 for true, 1237 for false.
                result = prime * result + ((isGenericSpeech) ? 1231 : 1237);
                result = prime * result + ((spokenForm == null) ? 0 : spokenForm.hashCode());
                result = prime * result + ((surfaceForm == null) ? 0 : surfaceForm.hashCode());
                result = prime * result + Arrays.hashCode(wordIds);
                // Hashes every field of a non-generic word, matching the fields that equals
                // compares.
                result = prime * result + ((wordSlot != null) ? wordSlot.hashCode() : 0);
                result = prime * result + phraseId;
                return result;
            }

            /**
             * Compares this object for equality.
             * 
             * @see java.lang.Object#equals(java.lang.Object)
             */
            @Override
            public boolean equals(Object obj) {
                // Also returns false for null, since instanceof is false for null.
                if (!(obj instanceof Word)) {
                    return false;
                }

                Word that = (Word) obj;
                if (!ObjectUtils.compareObjects(this.wordSlot, that.wordSlot)) {
                    return false;
                }

                /* All [?] words are the same */
                if (this.isGenericSpeech && that.isGenericSpeech) {
                    return true;
                } else if (this.isGenericSpeech != that.isGenericSpeech) {
                    return false;
                }

                if (this.phraseId != that.phraseId) {
                    return false;
                }
                if (!ObjectUtils.compareObjects(this.surfaceForm, that.surfaceForm)) {
                    return false;
                }
                if (!ObjectUtils.compareObjects(this.spokenForm, that.spokenForm)) {
                    return false;
                }
                if (!ObjectUtils.compareObjects(this.fullPhrase, that.fullPhrase)) {
                    return false;
                }
                if (!java.util.Arrays.equals(this.wordIds, that.wordIds)) {
                    return false;
                }

                return true;
            }

            /**
             * Returns the representation of this word.
             *
             * @return the {@link #fullPhrase}, or "[?]" if {@link #isGenericSpeech}.
             * @see java.lang.Object#toString()
             */
            @Override
            public String toString() {
                return this.isGenericSpeech ? GENERIC_SPEECH_TEXT : this.fullPhrase;
            }
        }

        /**
         * Textual representation that this class encapsulates, in the order it would appear in a
         * sentence.
         *
         * @see Object#toString()
         */
        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            // The delimiter starts empty so the first word gets no leading space. Words are joined
            // by single spaces and generic words show as "[?]".
            String delimiter = "";
            for (Word word : _words) {
                builder.append(delimiter);
                builder.append(word.toString());
                delimiter = " ";
            }

            return builder.toString();
        }

        private static final String KEY_CONSTRAINT = "constraint";
        private static final String KEY_SCORE      = "score";
        private static final String KEY_WORDS      = "words";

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
            val.tryPut(KEY_CONSTRAINT, _constraint);
            val.tryPut(KEY_SCORE, _score);
            JSONArray arr = new JSONArray();
            for (ElvisNbestList.Entry.Word word : _words) {
                arr.put(word.toJSON());
            }
            val.tryPut(KEY_WORDS, arr);
            return val;
        }

        /**
         * Creates an {@link ElvisNbestList.Entry} from JSON.
         * <p>
         * Internal use only.
         *
         * @param val
         *            the JSON
         * @return the result instance.
         * @throws JSONException
         *             if the JSON is in invalid format.
         */
        public static Entry createFromJSON(JSONObject val) throws JSONException {
            String constraint = val.getString(KEY_CONSTRAINT);
            int score = val.getInt(KEY_SCORE);
            // The flag is not read from the JSON. It is rebuilt by addWord from each word's
            // generic field.
            ElvisNbestList.Entry entry = new ElvisNbestList.Entry(constraint, score);
            JSONArray arr = val.getJSONArray(KEY_WORDS);
            for (int i = 0; i < arr.length(); ++i) {
                // Words are added in array order, keeping sentence order.
                entry.addWord(Word.createFromJSON(arr.getJSONObject(i)));
            }
            return entry;
        }

        /**
         * Returns a hash code for this object.
         * 
         * @see java.lang.Object#hashCode()
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + _score;
            result = prime * result + ((_constraint == null) ? 0 : _constraint.hashCode());
            result = prime * result + ((_hasGenericSpeech) ? 1231 : 1237);
            // _words is never null once built, so the null branch always falls through to the list
            // hash, which uses Word.hashCode.
            result = prime * result + ((_words != null) ? _words.hashCode() : 0);
            return result;
        }

        /**
         * Compares this object for equality.
         * 
         * @see java.lang.Object#equals(java.lang.Object)
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            // The exact class must match, so a subclass instance is never equal to an Entry.
            if (getClass() != obj.getClass())
                return false;
            Entry other = (Entry) obj;
            if (_score != other._score) {
                return false;
            }

            if (_constraint == null) {
                if (other._constraint != null) {
                    return false;
                }
            } else if (!_constraint.equals(other._constraint)) {
                return false;
            }

            if (_hasGenericSpeech != other._hasGenericSpeech) {
                return false;
            }

            if (_words == null) {
                if (other._words != null) {
                    return false;
                }
            } else if (!_words.equals(other._words)) {
                return false;
            }

            return true;
        }
    }
}
