/*
 * Keeps an ordered list of word sets for a user vocabulary. Null entries are dropped, duplicates
 * are kept, and readers get a copy of the list.
 */
package com.ixnotec.dragon.toolkit.edr.internal;

import com.ixnotec.dragon.toolkit.edr.UserVocabulary;
import com.ixnotec.dragon.toolkit.edr.WordSet;

import java.util.ArrayList;
import java.util.List;

public class UserVocabularyImpl extends UserVocabulary {
    private ArrayList<WordSet> _wordSets = new ArrayList<WordSet>();

    @Override
    public void addWordSet(WordSet wordSet) {
        if (wordSet != null) {
            _wordSets.add(wordSet);
        }
    }

    @Override
    public void clearWordSets() {
        _wordSets.clear();
    }

    public List<WordSet> getWordSetList() {
        // ArrayList.clone is shallow: callers may change the returned list without touching this
        // vocabulary, but the WordSet objects themselves are shared.
        return (List<WordSet>) _wordSets.clone();
    }

}
