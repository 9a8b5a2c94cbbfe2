package com.ixnotec.dragon.toolkit.vocon;

import com.ixnotec.dragon.toolkit.core.Word;
import com.ixnotec.dragon.toolkit.core.WordAction;
import com.ixnotec.dragon.toolkit.core.WordList;
import com.ixnotec.dragon.toolkit.oem.api.JSONCompliant;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import junit.framework.Assert;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a Vocon dynamic slot, which is a list of words and {@link WordList words list}, with some
 * meta-data like rebuild method and domain. This is used as part of the {@link Grammar}, and a list of
 * Dynamic Slots is used to create one.
 * <p>
 * It can have Words, {@link WordList WordLists}, or both.
 */
public class DynamicSlot implements JSONCompliant
{
    /** The possible values for Domain. */
    public final static class Domains
    {
        /** The "normal" domain, used by default. */
        public final static String DYNAMICSLOT_NORMAL = "normal";
        
        /** The "album" domain */
        public final static String DYNAMICSLOT_ALBUM = "album";
        
        /** The "artist" domain */
        public final static String DYNAMICSLOT_ARTIST = "artist";
        
        /** The "name" domain */
        public final static String DYNAMICSLOT_NAME = "name";
        
        /** The "title" domain */
        public final static String DYNAMICSLOT_TITLE = "title";
    }

    /** The possible values for rebuild method. */
    public final static class RebuildModes
    {
        /** Perform a full rebuild and ignore changes since previous rebuild. */
        public static final int DYNAMICSLOT_REBUILD_FULL = 0;

        /** Perform a delta rebuild and only rebuild newly added or updated words. */
        public static final int DYNAMICSLOT_REBUILD_UPDATE = 1;

        /** Perform a delta rebuild and only rebuild newly added words, skip any that have been updated. */
        public static final int DYNAMICSLOT_REBUILD_SKIP_EXISTING = 2;
    }

    // JSONCompliant keys
    private static final String JSON_KEY_ID = "id";
    private static final String JSON_KEY_DOMAIN = "domain";
    private static final String JSON_KEY_REBUILD_MODE = "rebuildmode";
    private static final String JSON_KEY_WORDS = "words";
    
    
    private final String _id; // the Id of the slot in the grammar
    private final List<Word> _words;
    private final List<WordList> _wordLists;
    private final String _domain; // one of the Domains values; 'normal' by default.
    private final int _rebuildMode; // one of the DYNAMICSLOT_REBUILD_xxxx types.

    /**
     * Constructor.  Takes an id for the exclusive use in the grammar.
     * 
     * @param id unique slot id in the grammar.
     */
    public DynamicSlot(final String id)
    {
        // A slot built from only an id gets the "normal" domain and skips words that already exist
        // on a delta rebuild.
        this(id, Domains.DYNAMICSLOT_NORMAL, RebuildModes.DYNAMICSLOT_REBUILD_SKIP_EXISTING);
    }

    /**
     * Constructor.  Takes an id for the exclusive use in the grammar, plus a non-default domain.
     * 
     * @param id unique slot id in the grammar.
     * @param domain non-default slot domain.
     */
    public DynamicSlot(final String id, final String domain)
    {
        this(id, domain, RebuildModes.DYNAMICSLOT_REBUILD_SKIP_EXISTING);
    }
    
    /**
     * Constructor.  Takes an id for the exclusive use in the grammar, plus a domain and rebuild mode.
     * 
     * @param id unique slot id in the grammar.
     * @param domain slot domain.
     * @param rebuildMode how should the Slot be processed.
     */
    public DynamicSlot(final String id, final String domain, final int rebuildMode)
    {   
        // Both checks run before any field is assigned, so a rejected id or domain never leaves a
        // partly built slot.
        Checker.checkStringArgsForAllNullOrEmpty("id", id);
        Checker.checkStringArgsForAllNullOrEmpty("domain", domain);
        
        _id = id;
        _words = new ArrayList<Word>();
        _wordLists = new ArrayList<WordList>();
        _domain = domain;
        _rebuildMode = rebuildMode;
    }
    
    /**
     * Copy method.
     * 
     * @return a new DynamicSlot object with the same data as the original.
     */
    public DynamicSlot copy()
    {
        // The copy goes through the checking constructor. Its lists are new, but the Word and
        // WordList objects in them are the same objects as in the original.
        final DynamicSlot newSlot = new DynamicSlot(_id, _domain, _rebuildMode);
        newSlot._words.addAll(_words);
        newSlot._wordLists.addAll(_wordLists);
        return newSlot;
    }

    /**
     * Get the ID of the Dynamic Slot.
     * 
     * @return the id specified in the constructor
     */
    public String getId()
    {
        return _id;
    }

    /**
     * Get the Domain of the Dynamic Slot.
     * 
     * @return the domain that was specified in the constructor.
     */
    public String getDomain()
    {
        return _domain;
    }
    
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // The hash includes the word and WordList lists, so it changes whenever words are added,
        // removed or attached. A slot must not be changed while it is a key in a hashed
        // collection.
        result = prime * result + ((_domain == null) ? 0 : _domain.hashCode());
        result = prime * result + ((_id == null) ? 0 : _id.hashCode());
        result = prime * result + _rebuildMode;
        result = prime * result + ((_wordLists == null) ? 0 : _wordLists.hashCode());
        result = prime * result + ((_words == null) ? 0 : _words.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        
        DynamicSlot other = (DynamicSlot) obj;
        if (_domain == null)
        {
            if (other._domain != null)
                return false;
        }
        else if (!_domain.equals(other._domain))
            return false;
        if (_id == null)
        {
            if (other._id != null)
                return false;
        }
        else if (!_id.equals(other._id))
            return false;
        // The rebuild mode is compared as stored, not as getRebuildType reports it.
        if (_rebuildMode != other._rebuildMode)
            return false;
        if (_wordLists == null)
        {
            if (other._wordLists != null)
                return false;
        }
        else if (!_wordLists.equals(other._wordLists))
            return false;
        // List equality depends on order and counts repeats, so the same words added in a
        // different order make the slots unequal.
        if (_words == null)
        {
            if (other._words != null)
                return false;
        }
        else if (!_words.equals(other._words))
            return false;
        
        return true;
    }

    /**
     * If any attached WordLists are not able to perform incremental updates then this will return
     * {@link RebuildModes#DYNAMICSLOT_REBUILD_FULL DYNAMICSLOT_REBUILD_FULL}. If all attached WordLists
     * are able to perform incremental updates then the set rebuild mode will be returned. 
     * 
     * @return the rebuild type of the slot.
     */
    public int getRebuildType()
    {
        // If the slot rebuild mode is not DYNAMICSLOT_REBUILD_FULL
        if (_rebuildMode != RebuildModes.DYNAMICSLOT_REBUILD_FULL)
        {
            // Loop through the word lists
            for (WordList wordList : _wordLists)
            {
                // If a full update is required
                if (wordList.fullUpdateRequired())
                    // Return the full update mode
                    return RebuildModes.DYNAMICSLOT_REBUILD_FULL;
            }
        }

        // Return the slot rebuild mode
        return _rebuildMode;
    }

    /**
     * Get a {@link WordIterator} that can be used to iterate over the Words.
     * 
     * @param forceFullRebuild if true, force this Iterator to be a full rebuild, 
     *     otherwise when false, let the Slot's rebuild mode determine this.
     * @return the Iterator for the words in the slot.
     */
    public WordIterator getWords(final boolean forceFullRebuild)
    {
        // Calculate which wordlist iterator to use
        boolean useFullIterator = forceFullRebuild || getRebuildType() == RebuildModes.DYNAMICSLOT_REBUILD_FULL;
        
        // The flag only decides between full and modified WordList iterators. The slot's own words
        // are always returned in full.
        return new WordIterator(_words, _wordLists,useFullIterator);
    }

    /**
     * If this returns true, this means that the dynamic slot includes
     * a list of {@link WordList}'s.
     * 
     * @return true if there are WordLists within.
     */
    public boolean hasWordList()
    {
        return !_wordLists.isEmpty();
    }

    /**
     * Attach the {@link WordList} that will be used with this DynamicSlot.
     * A WordList that is already attached is not added again.
     * 
     * @param wordList to add to the slot.
     */
    public void attachWordList(final WordList wordList)
    {
        // A WordList that is equal to one already attached is skipped, so attaching the same list
        // twice is harmless.
        if (!_wordLists.contains(wordList))
        {
            _wordLists.add(wordList);
        }
    }
    
    /**
     * Add a single {@link com.ixnotec.dragon.toolkit.core.Word Word} to the slot.  
     * <p>
     * This will be stored in addition to any WordList's attached.
     * 
     * @param word to add to the slot.
     */
    public void addWord(final Word word)
    {
        Checker.checkArgForNull("word", word);
        // Repeats are kept here, unlike attachWordList, so adding a word twice makes the slot hold
        // it twice.
        _words.add(word);
    }

    /**
     * Add a list of {@link com.ixnotec.dragon.toolkit.core.Word Word}'s to the slot.  
     * 
     * @param words to add to the slot.
     */
    public void addWords(final Iterable<Word> words)
    {
        Checker.checkArgForNull("words", words);
        
        for (Word word: words)
        {
            // Elements are not checked one by one, unlike addWord.
            _words.add(word);
        }
    }

    /**
     * Remove {@link com.ixnotec.dragon.toolkit.core.Word Word}'s from the slot.
     * 
     * @param words to be removed from the slot.
     */
    public void removeWords(final Iterable<Word> words)
    {
        Checker.checkArgForNull("words", words);
        
        for (Word word: words)
        {
            // List.remove takes out only the first equal entry. A word that was added twice needs
            // to be removed twice.
            _words.remove(word);
        }
    }

    /**
     * Clear all {@link com.ixnotec.dragon.toolkit.core.Word Word}'s from the slot.  
     * 
     * Does NOT clear an attached WordList.
     * 
     */
    public void clear()
    {
        // Attached WordLists stay attached, and getWords still returns their words.
        _words.clear();
    }

    
    /**
     * Iterates over the words of the slot, followed by the words of the attached
     * WordLists.
     * <p>
     * The Iterator is also informed about whether the changes should be kept.
     */
    public static class WordIterator
    {
        /**
         * The iterator works on its own copy of the slot words, so adding or removing words after
         * getWords does not change an iteration already in progress.
         */
        private final LinkedList<Word> _words = new LinkedList<Word>();
        private final LinkedList<WordList.WordIterator> _wordListIterators = new LinkedList<WordList.WordIterator>();
        /**
         * An exhausted WordList iterator is kept here until finished() accepts or discards its
         * changes.
         */
        private final LinkedList<WordList.WordIterator> _completedWordListIterators = new LinkedList<WordList.WordIterator>();

        /**
         * This holds one word of lookahead, and null means the iteration is done. The constructor
         * fills it, so hasNext is correct from the start.
         */
        private WordAction _next;

        /**
         * Private constructor for an Iterator.
         * @param words the list of words in the slot
         * @param wordLists the attached wordlists in the slot
         * @param fullIterator should this be a full rebuild
         */
        private WordIterator(List<Word> words, List<WordList> wordLists, boolean fullIterator)
        {
            if (words != null)
            {
                _words.addAll(words);
            }
            if (wordLists != null)
            {
                for (WordList wordList : wordLists)
                {
                    // If this is a full iterator
                    if (fullIterator)
                        // Add it to the queue
                        _wordListIterators.add(wordList.getFullIterator());
                    else
                        // Add it to the queue
                        _wordListIterators.add(wordList.getModifiedIterator());
                }
            }
            // Priming the lookahead may already advance the first WordList iterator, or move empty
            // ones to the completed list.
            _next = getNextWord();
        }

        /**
         * Get the next word.
         * @return the next word action, or null if there are no more.
         */
        public WordAction getNext()
        {
            WordAction next = _next;
            if (_next != null)
            {
                // Once the lookahead is null it is never fetched again, so repeated calls after
                // the end keep returning null.
                _next = getNextWord();
            }

            return next;
        }

        /**
         * Returns true if there is any more Words to continue to iterate through.
         * @return true if another word is available
         */
        public boolean hasNext()
        {
            return _next != null;
        }

        /**
         * Tells the Iterator that the iteration is complete, so that the changes of the
         * completed WordList iterators are either accepted or discarded.
         * 
         * @param mergeChangesIntoCorpus true to accept the changes, false to discard them.
         */
        public void finished(boolean mergeChangesIntoCorpus)
        {
            // finished() may only be called after the iteration has run to its end. Stopping early
            // leaves WordList iterators unfinished, and this junit assertion then fails.
            Assert.assertTrue(_wordListIterators.isEmpty());

            // Loop through the completed iterators
            for (WordList.WordIterator wordListIterator : _completedWordListIterators)
            {
                // If the changes should be merged into the corpus
                if (mergeChangesIntoCorpus)
                    // Accept the changes
                    wordListIterator.acceptChanges();
                else
                    // Discard the changes
                    wordListIterator.discardChanges();
            }
        }

        /**
         * Gets the next word from the slot words, then from the word list iterators.
         * @return the word and the desired action to perform on it.
         */
        private WordAction getNextWord()
        {
            WordAction result;

            // All slot words come out before any WordList word, each as a WordAction created with
            // true.
            if (!_words.isEmpty())
            {
                Word word = _words.remove();
                if (word != null)
                {
                    result = new WordAction(word, true);
                }
                else
                    result = null;
            }
            else
            {
                result = null;
                // Each WordList iterator is drained in attach order. Once it has no next word, or
                // its next() gives null, it moves to the completed list and the next iterator is
                // tried.
                while (!_wordListIterators.isEmpty())
                {
                    if (_wordListIterators.getFirst().hasNext())
                    {
                        result = _wordListIterators.getFirst().next();
                    }

                    if (result != null)
                    {
                        break;
                    }

                    _completedWordListIterators.add(_wordListIterators.remove());
                }
            }

            return result;
        }
        
    }

    // JSONCompliant interface methods, used by Grammar.
    
    /**
     * Create a JSONObject version of the DynamicSlot.  This includes the Words but not the WordList's.
     */
    public JSONObject toJSON()
    {
        // Attached WordLists are not written, so createFromJSON brings back only the id, domain,
        // rebuild mode and plain words.
        com.ixnotec.dragon.toolkit.oem.api.json.JSONObject jsonDynamicSlot = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();
        jsonDynamicSlot.tryPut(JSON_KEY_ID, _id);
        jsonDynamicSlot.tryPut(JSON_KEY_DOMAIN, _domain);
        jsonDynamicSlot.tryPut(JSON_KEY_REBUILD_MODE, _rebuildMode);
        com.ixnotec.dragon.toolkit.oem.api.json.JSONArray wordArray = new com.ixnotec.dragon.toolkit.oem.api.json.JSONArray();
        for (Word wordLoop : _words)
        {
            wordArray.put(wordLoop.toJSON());
        }
        jsonDynamicSlot.tryPut(JSON_KEY_WORDS, wordArray);

        return jsonDynamicSlot;
    }

    /**
     * Create a DynamicSlot from its JSONObject version, including its Words.
     */
    public static DynamicSlot createFromJSON(final JSONObject json) throws JSONException
    {
        final String id = json.getString(JSON_KEY_ID);
        final String domain = json.getString(JSON_KEY_DOMAIN);
        // The rebuild mode is read as any int and is not matched against the RebuildModes values.
        final int rebuild = json.getInt(JSON_KEY_REBUILD_MODE);

        DynamicSlot dynSlot = new DynamicSlot(id, domain, rebuild);
        
        org.json.JSONArray jsonWords  = json.getJSONArray(JSON_KEY_WORDS);
        int len = jsonWords.length();
        for (int index = 0; index < len; index++)
        {
            // Words are re-added through addWord, which checks each one for null.
            dynSlot.addWord(Word.createFromJSON(jsonWords.getJSONObject(index)));
        }
        
        return dynSlot;
    }

}
