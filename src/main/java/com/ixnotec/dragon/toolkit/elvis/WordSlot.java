package com.ixnotec.dragon.toolkit.elvis;

import com.ixnotec.dragon.toolkit.core.Word;
import com.ixnotec.dragon.toolkit.core.WordAction;
import com.ixnotec.dragon.toolkit.core.WordList;
import com.ixnotec.dragon.toolkit.oem.api.JSONCompliant;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;
import com.ixnotec.dragon.toolkit.oem.api.json.JSONArray;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import junit.framework.Assert;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This represents a word slot that determines the words that can appear in a slot in expectations.
 */
public class WordSlot implements JSONCompliant {

    /**
     * Key names of the JSON form read by createFromJSON; renaming one breaks reading of data
     * written under the old name.
     */
    private static final String JSON_KEY_REQUIRES_WORDLIST = "requires_wordlist";
    private static final String JSON_KEY_REBUILD_MODE = "rebuild_mode";
    private static final String JSON_KEY_SLOT_TYPE = "slot_type";
    private static final String JSON_KEY_ID = "id";
    private static final String JSON_KEY_WORDS = "words";

    /**
     * A enumeration of the word slot modes
     */
    public static final class Types {

        /**
         * Types 4 and 5 are the generic slots: the constructor fills them with fixed words and
         * forces rebuild mode 2.
         */
        public static final int WORDSLOT_DEFAULT = 0;
        /* Name */
        public static final int WORDSLOT_NAME = 1;
        /* Artist,  Song etc */
        public static final int WORDSLOT_MUSIC = 2;
        public static final int WORDSLOT_PHONE_DIGIT = 3;
        /* generic slot, filled with garbage and digit words */
        public static final int WORDSLOT_GENERIC_SHORT = 4;
        /* generic slot, filled with garbage and digit words */
        public static final int WORDSLOT_GENERIC_LONG = 5;
        /* names with variants */
        public static final int WORDSLOT_VARIANT_NAME = 6;
    }

    /**
     * A enumeration of the rebuild modes for the word slots
     */
    public static final class RebuildModes {

        /**
         * Values 0 to 2; generic slots always end up with 2.
         */
        public static final int WORDSLOT_REBUILD_FULL = 0;
        public static final int WORDSLOT_REBUILD_UPDATE = 1;
        public static final int WORDSLOT_REBUILD_SKIP_EXISTING = 2;
    }

    private final String _id;
    private int _type;
    private final int _rebuildMode;
    private final List<Word> _words;
    private final List<WordList> _wordLists;
    private boolean _wordListRequired;

    /**
     * Iterates over the word actions of a word slot.
     */
    public static class WordIterator {

        /**
         * Own list of the slot's words and one iterator per attached word list, so later adds or
         * removes on the slot do not change the words of an iteration in progress.
         */
        private final LinkedList<Word> _words = new LinkedList<Word>();
        private final LinkedList<WordList.WordIterator> _wordListIterators = new LinkedList<WordList.WordIterator>();
        /**
         * Word list iterators move here once drained; only these are accepted or discarded in
         * finished.
         */
        private final LinkedList<WordList.WordIterator> _completedWordListIterators = new LinkedList<WordList.WordIterator>();
        /**
         * One action is read ahead, so hasNext is a null check.
         */
        private WordAction _next;

        private WordIterator(List<Word> words, List<WordList> wordLists, boolean fullIterator) {
            if (words != null) {
                _words.addAll(words);
            }
            if (wordLists != null) {
                for (WordList wordList : wordLists) {
                    _wordListIterators.add(fullIterator ? wordList.getFullIterator() : wordList.getModifiedIterator());
                }
            }
            // Reads ahead at construction, so an empty slot gives hasNext false at once.
            _next = getNextWord();
        }

        /**
         * @return The next word action, or null if no more word actions remain
         */
        public WordAction getNext() {
            final WordAction next = _next;
            if (_next != null) {
                _next = getNextWord();
            }
            return (next);
        }

        /**
         * @return True if more word actions remain
         */
        public boolean hasNext() {
            return (_next != null);
        }

        /**
         * Notify the iterator that we have finished enumerating word actions
         *
         * @param accept True the word actions will be accepted, false if they
         * will be discarded
         */
        public void finished(boolean accept) {
            // Callers must drain the iterator before finishing: any word list iterator not yet
            // exhausted fails this assertion, and then no changes are accepted or discarded.
            Assert.assertTrue(_wordListIterators.isEmpty());
            for (WordList.WordIterator itor : _completedWordListIterators) {
                if (accept) {
                    itor.acceptChanges();
                }
                else {
                    itor.discardChanges();
                }
            }
        }

        private WordAction getNextWord() {
            // Plain words come first in insertion order, then each word list in attach order.
            if (!_words.isEmpty()) {
                Word word = _words.remove();
                // A null entry returns null, which hasNext treats as the end, so entries after it
                // are never reached.
                return (word != null ? new WordAction(word, true) : null);
            }
            else {
                while (!_wordListIterators.isEmpty()) {
                    // A word list counts as done when hasNext is false or next returns null; it
                    // then moves to the completed list.
                    WordAction action = _wordListIterators.getFirst().hasNext() ? _wordListIterators.getFirst().next() : null;
                    if (action != null) {
                        return (action);
                    }
                    else {
                        _completedWordListIterators.add(_wordListIterators.remove());
                    }
                }
            }
            return (null);
        }
    }

    /**
     * Creates a word slot of type default, with a rebuild mode of skip existing.
     * 
     * @param id The identifier of the word slot, used for referencing parts of the grammar
     */
    public WordSlot(String id) {
        this(id, Types.WORDSLOT_DEFAULT, RebuildModes.WORDSLOT_REBUILD_SKIP_EXISTING);
    }
    
    /**
     * Create a word slot with type and a rebuild mode of skip existing.
     * 
     * @param id The identifier of the word slot, used for referencing parts of the grammar
     * @param type One of {@link Types}
     */
    public WordSlot(String id, int type) {
        this(id, type, RebuildModes.WORDSLOT_REBUILD_SKIP_EXISTING);
    }

    /**
     * Create a word slot with type and rebuild mode.
     * 
     * @param id The identifier of the word slot, used for referencing parts of the grammar
     * @param type One of {@link Types}
     * @param rebuildMode See {@link RebuildModes}
     */
    public WordSlot(String id, int type, int rebuildMode) {
        Checker.checkStringArgsForAllNullOrEmpty("id", id);
        _id = id;
        _type = type;
        _words = new ArrayList<Word>();
        _wordLists = new ArrayList<WordList>();

        // Generic slots ignore the rebuild mode argument and always start with the garbage word
        // and the digits 0 to 9, 11 words in all.
        if ((_type == Types.WORDSLOT_GENERIC_SHORT) || (_type == Types.WORDSLOT_GENERIC_LONG)) {
            _rebuildMode = RebuildModes.WORDSLOT_REBUILD_SKIP_EXISTING;
            _words.add((new Word(":GARBAGE:", null)));
            _words.add((new Word("0", null)));
            _words.add((new Word("1", null)));
            _words.add((new Word("2", null)));
            _words.add((new Word("3", null)));
            _words.add((new Word("4", null)));
            _words.add((new Word("5", null)));
            _words.add((new Word("6", null)));
            _words.add((new Word("7", null)));
            _words.add((new Word("8", null)));
            _words.add((new Word("9", null)));
        }
        else {
            _rebuildMode = rebuildMode;
        }

    }

    /**
     * @return A copy of the word slot, containing the same words and
     * word-lists as the source word slot
     */
    public WordSlot copy() {
        // The new slot shares the Word and WordList objects of this one; only the lists holding
        // them are new.
        WordSlot copy = new WordSlot(_id, _type, _rebuildMode);
        copy._words.clear();
        copy._words.addAll(_words);
        copy._wordLists.addAll(_wordLists);
        copy._wordListRequired = _wordListRequired;
        return (copy);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((_id == null) ? 0 : _id.hashCode());
        // Hashes the same fields that equals compares. Words and word lists go through
        // List.hashCode, which depends on element order, so the same words added in another order
        // give unequal slots.
        result = prime * result + _rebuildMode;
        result = prime * result + _type;
        result = prime * result + ((_wordListRequired) ? 1231 : 1237);
        result = prime * result + ((_wordLists == null) ? 0 : _wordLists.hashCode());
        result = prime * result + ((_words != null) ? _words.hashCode() : 0);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Uses instanceof, unlike WakeupParam.equals, so a subclass instance can equal a WordSlot.
        if (!(obj instanceof WordSlot))
            return false;
        WordSlot other = (WordSlot) obj;
        if (_id == null) {
            if (other._id != null)
                return false;
        }
        else if (!_id.equals(other._id))
            return false;
        if (_rebuildMode != other._rebuildMode)
            return false;
        if (_type != other._type)
            return false;
        if (_wordListRequired != other._wordListRequired)
            return false;
        if (_wordLists == null) {
            if (other._wordLists != null)
                return false;
        }
        else if (!_wordLists.equals(other._wordLists))
            return false;
        if (_words == null) {
            if (other._words != null)
                return false;
        }
        else if (!_words.equals(other._words))
            return false;
        return true;
    }

    /**
     * @return The id specified during construction
     */
    public String getId() {
        return _id;
    }

    /**
     * @return The type of the word slot
     */
    public int getType() {
        return _type;
    }

    boolean useVariants() {
        return (_type == Types.WORDSLOT_NAME || _type == Types.WORDSLOT_MUSIC);
    }

    /**
     * @return True if the word slot type is a "generic" slot
     */
    public boolean isGeneric() {
        return (_type == Types.WORDSLOT_GENERIC_SHORT || _type == Types.WORDSLOT_GENERIC_LONG);
    }

    /**
     * @return The rebuild type for the word slot, which takes into
     * account whether the word-slot requires a full update.
     */
    public int getRebuildType() {
        // A slot built as FULL stays FULL; any other mode becomes FULL as soon as one attached
        // word list reports fullUpdateRequired.
        int mode = _rebuildMode;
        if (mode != RebuildModes.WORDSLOT_REBUILD_FULL) {
            for (WordList wordList : _wordLists) {
                if (wordList.fullUpdateRequired()) {
                    mode = RebuildModes.WORDSLOT_REBUILD_FULL;
                    break;
                }
            }
        }

        return (mode);
    }

    /**
     * Retrieves an iterator for the words in the word slot. The words are
     * copied such that the iterator remains consistent.
     *
     * @param full True if the iterator should return full word actions
     * @return A iterator for the words in the word slot
     */
    public WordIterator getWords(boolean full) {
        // A full rebuild type forces a full iterator even when full is false.
        return (new WordIterator(_words, _wordLists, (full || getRebuildType() == RebuildModes.WORDSLOT_REBUILD_FULL)));
    }

    /**
     * Specify whether the grammar requires the word-list during creation
     *
     * @param required True if requires, otherwise false
     */
    public void setWordListRequired(boolean required) {
        _wordListRequired = required;
    }

    /**
     * @return True if the word-list is required in order to build the grammar
     */
    public boolean getWordListRequired() {
        return _wordListRequired;
    }

    /**
     * @return True if the word-slot has a word-list attached
     */
    public boolean hasWordList() {
        return !_wordLists.isEmpty();
    }

    /**
     * Attach a word-list to the word slot.
     * 
     * Words <b>are not</b> pre-fetched from the word-list.
     * 
     * @param wordList The word-list to attach
     */
    public void attachWordList(WordList wordList) {
        // Attaching the same word list twice has no effect; sameness is by WordList.equals.
        if (!_wordLists.contains(wordList)) {
            _wordLists.add(wordList);
        }
    }

    /**
     * Add the specified word to the word slot
     *
     * @param word The word to add
     */
    public void addWord(Word word) {
        Checker.checkArgForNull("word", word);
        // Duplicates are kept; the same word may be added more than once.
        _words.add(word);
    }

    /**
     * Add the specified words to the word slot
     *
     * @param words The words to add
     */
    public void addWords(Iterable<Word> words) {
        Checker.checkArgForNull("words", words);
        for (Word word : words) {
            _words.add(word);
        }

    }

    /**
     * Remove the specified words from the word slot
     * 
     * @param words The words to remove
     */
    public void removeWords(Iterable<Word> words) {
        Checker.checkArgForNull("words", words);
        for (Word word : words) {
            // List.remove drops only the first match, so a word added twice needs two removals.
            _words.remove(word);
        }

    }

    /**
     * Clear the list of words from the word slot
     */
    public void clear() {
        // Only plain words are cleared; attached word lists stay. For a generic slot this also
        // removes the garbage and digit words.
        _words.clear();
    }

    @Override
    public JSONObject toJSON() {
        com.ixnotec.dragon.toolkit.oem.api.json.JSONObject obj = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();
        obj.tryPut(JSON_KEY_ID, _id);
        obj.tryPut(JSON_KEY_SLOT_TYPE, _type);
        obj.tryPut(JSON_KEY_REBUILD_MODE, _rebuildMode);
        obj.tryPut(JSON_KEY_REQUIRES_WORDLIST, _wordListRequired);
        // Generic slots omit their words: createFromJSON skips the key for them, and the
        // constructor refills the 11 fixed words. Word lists are never written.
        if (!isGeneric()) {
            JSONArray array = new JSONArray();
            for (Word word : _words) {
                array.put(word.toJSON());
            }
            obj.tryPut(JSON_KEY_WORDS, array);
        }

        return (obj);
    }

    /**
     * Create a {@link WordSlot} from the specified JSON object
     *
     * @param obj The JSON object representing the word-slot
     * @return The word-slot
     * @throws JSONException if a required value is missing or invalid
     */
    public static WordSlot createFromJSON(JSONObject obj) throws JSONException {
        // All four keys are required and read with the throwing getters, so a missing key raises
        // JSONException.
        String id = obj.getString(JSON_KEY_ID);
        int type = obj.getInt(JSON_KEY_SLOT_TYPE);
        int mode = obj.getInt(JSON_KEY_REBUILD_MODE);
        // For a generic type the stored rebuild mode is ignored, as the constructor forces
        // skip-existing.
        WordSlot wordslot = new WordSlot(id, type, mode);
        wordslot.setWordListRequired(obj.getBoolean(JSON_KEY_REQUIRES_WORDLIST));
        if (!wordslot.isGeneric()) {
            org.json.JSONArray array = obj.getJSONArray(JSON_KEY_WORDS);
            int count = array.length();
            for (int i = 0; i < count; i++) {
                // Word list attachments are not restored, as toJSON never writes them.
                wordslot.addWord(Word.createFromJSON(array.getJSONObject(i)));
            }
        }

        return (wordslot);
    }
}
