/*
 * Base for word sets that carry an id and a FileManager and turn themselves into a native-binding
 * WordSet through getEDRWordSet. WordSetImpl and WordSetContactImpl build a word-list file name
 * from the id plus ".lst".
 */
package com.ixnotec.dragon.toolkit.edr.internal;

import com.ixnotec.dragon.toolkit.edr.WordSet;
import com.ixnotec.dragon.toolkit.oem.api.FileManager;

public abstract class WordSetBase extends WordSet {
    private final String _id;

    private final FileManager _fileManager;

    protected WordSetBase(String id, FileManager fileManager) {
        _id = id;
        _fileManager = fileManager;
    }

    @Override
    public String getId() {
        return _id;
    }

    protected FileManager getFileManager() {
        return _fileManager;
    }

    public abstract com.ixnotec.dragon.toolkit.edr.internal.jni.WordSet getEDRWordSet();
}
