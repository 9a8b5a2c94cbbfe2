/*
 * Converts the words held by a ContentManager into a WordSetDefault. getEDRWordSet initializes the
 * set with this word set's id, asks the manager for a word list named after the id plus ".lst",
 * and adds each word's surface form as one item.
 */
package com.ixnotec.dragon.toolkit.edr.internal;

import com.ixnotec.dragon.toolkit.core.WordList;
import com.ixnotec.dragon.toolkit.edr.internal.jni.WordSet;
import com.ixnotec.dragon.toolkit.edr.internal.jni.WordSetDefault;
import com.ixnotec.dragon.toolkit.grammar.content.ContentManager;
import com.ixnotec.dragon.toolkit.oem.api.FileManager;

public class WordSetImpl extends WordSetBase {
    private final ContentManager _contentManager;

    public WordSetImpl(String id, ContentManager contentManager, FileManager fileManager) {
        super(id, fileManager);
        _contentManager = contentManager;
    }

    public ContentManager getContentManager() {
        return _contentManager;
    }

    @Override
    public WordSet getEDRWordSet() {

        // With a null manager, callers get null instead of a set.
        if (_contentManager == null) {
            return null;
        }

        WordSetDefault edrDefaultWordSet = new WordSetDefault();
        edrDefaultWordSet.init(getId(), 0);
        // The third argument is false here, while WordSetContactImpl passes true to the same call.
        WordList wordList = _contentManager.createWordList(getFileManager(), getId() + ".lst", false);

        // An absent word list still returns the initialized but empty set.
        if (wordList == null) {
            return edrDefaultWordSet;
        }

        WordList.WordIterator iter = wordList.getFullIterator();

        while (iter.hasNext()) {
            edrDefaultWordSet.addItem(iter.next().getWord().getSurfaceForm());
        }
        return edrDefaultWordSet;
    }
}
