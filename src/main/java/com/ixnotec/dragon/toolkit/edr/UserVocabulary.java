package com.ixnotec.dragon.toolkit.edr;

import com.ixnotec.dragon.toolkit.edr.internal.UserVocabularyImpl;

/**
 * Set of word sets to load as user vocabulary with
 * {@link EdrRecognizer#loadUserVocabulary(UserVocabulary, EdrRecognizer.RebuildListener)}.
 */
public abstract class UserVocabulary {

    /**
     * Creates an empty user vocabulary.
     *
     * @return a new UserVocabulary with no word sets
     */
    public static UserVocabulary createUserVocabulary() {
        // Always the package's implementation; callers start from no word sets and add each with
        // addWordSet before loading.
        return new UserVocabularyImpl();
    }

    /**
     * Adds a word set to this vocabulary.
     *
     * @param wordSet the word set to add
     */
    public abstract void addWordSet(WordSet wordSet);

    /**
     * Removes all word sets from this vocabulary.
     */
    public abstract void clearWordSets();
}
