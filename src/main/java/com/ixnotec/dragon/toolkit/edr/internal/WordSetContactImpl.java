/*
 * Converts the contacts held by a StructuredContactManager into a WordSetContact. getEDRWordSet
 * creates the set and initializes it with this word set's id. It then asks the manager for a word
 * list stored under the id plus ".lst" and adds one contact per word, built from the "fn", "ln"
 * and "mn" strings of that word's custom form.
 */
package com.ixnotec.dragon.toolkit.edr.internal;

import com.ixnotec.dragon.toolkit.core.WordList;
import com.ixnotec.dragon.toolkit.core.data.Data;
import com.ixnotec.dragon.toolkit.edr.internal.jni.WordSet;
import com.ixnotec.dragon.toolkit.edr.internal.jni.WordSetContact;
import com.ixnotec.dragon.toolkit.grammar.content.StructuredContactManager;
import com.ixnotec.dragon.toolkit.oem.api.FileManager;

public class WordSetContactImpl extends WordSetBase {

    private final StructuredContactManager _contentManager;

    public WordSetContactImpl(String id, StructuredContactManager contentManager, FileManager fileManager) {
        super(id, fileManager);
        _contentManager = contentManager;
    }

    @Override
    public WordSet getEDRWordSet() {

        // Without a content manager nothing is built, and callers receive null rather than an
        // empty set.
        if (_contentManager == null) {
            return null;
        }

        WordSetContact edrContactWordSet = new WordSetContact();
        edrContactWordSet.init(getId(), 0);
        WordList wordList = _contentManager.createWordList(getFileManager(), getId() + ".lst", true);
        String fn, ln, mn;
        // A missing word list still yields an initialized, empty contact set.
        if (wordList == null) {
            return edrContactWordSet;
        }

        WordList.WordIterator iter = wordList.getFullIterator();

        while (iter.hasNext()) {
            Data.Dictionary customFormDict = iter.next().getWord().getCustomForm();
            // Each name part defaults to an empty string, so an absent key never puts null into
            // the concatenation or into addContact.
            fn = "";
            ln = "";
            mn = "";

            if (customFormDict.getString("fn") != null) {
                fn = customFormDict.getString("fn").toString();
            }

            if (customFormDict.getString("ln") != null) {
                ln = customFormDict.getString("ln").toString();
            }

            if (customFormDict.getString("mn") != null) {
                mn = customFormDict.getString("mn").toString();
            }
            // Parts are joined in fn, ln, mn order with single spaces even when a part is empty.
            // For example, fn "X", ln "Y" and no mn give the normal form "X Y " with a trailing
            // space.
            String normal = fn + " " + ln + " " + mn;
            edrContactWordSet.addContact(normal, fn, ln, mn, "");
        }
        return edrContactWordSet;
    }

}
