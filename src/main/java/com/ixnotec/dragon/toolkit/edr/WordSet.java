package com.ixnotec.dragon.toolkit.edr;

import com.ixnotec.dragon.toolkit.edr.internal.WordSetContactImpl;
import com.ixnotec.dragon.toolkit.edr.internal.WordSetImpl;
import com.ixnotec.dragon.toolkit.grammar.content.ContentManager;
import com.ixnotec.dragon.toolkit.grammar.content.StructuredContactManager;
import com.ixnotec.dragon.toolkit.oem.api.FileManager;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

/**
 * Grammar extension for creating word-sets, containing words and phrases that can be added to a grammar. 
 * 
 * WordSets name a grammar and manage the content it contains, the compilation workflow, and the cache
 * of the compiled version of the grammar.
 */
public abstract class WordSet {

    /**
     * Creates a new instance of WordSet with the specified identifier.
     *
     * @param id     identifier for the grammar instance, used for caching compilations results on the device
     * @param content
     *               the content manager providing the compiler with the list of values
     * @param fileManager
     *            FileManager instance used to read and write files needed during recognition and
     *            grammar compilation
     * @return a new instance of WordSet
     */
    public static WordSet createWordSet(String id, ContentManager content, FileManager fileManager) {
        // The id, content manager and file manager are all required. A null argument is rejected
        // here, before any WordSet implementation is created.
        Checker.checkArgForNull("id", id);
        Checker.checkArgForNull("contentManager", content);
        Checker.checkArgForNull("fileManager", fileManager);
        return new WordSetImpl(id, content, fileManager);
    }

    /**
     * Creates a new instance of a specific implementation for building grammars for contact names.
     *
     * @param id     identifier for the grammar instance, used for caching compilations results on the device
     * @param content
     *               the content manager providing the compiler with the list of values
     * @param fileManager
     *            FileManager instance used to read and write files needed during recognition and
     *            grammar compilation
     * @return a new instance of WordSet
     */
    public static WordSet createWordSetContact(String id, StructuredContactManager content, FileManager fileManager) {
        // Performs the same null checks as createWordSet, but builds the contact-name
        // implementation from a StructuredContactManager.
        Checker.checkArgForNull("id", id);
        Checker.checkArgForNull("contentManager", content);
        Checker.checkArgForNull("fileManager", fileManager);
        return new WordSetContactImpl(id, content, fileManager);
    }

    /**
     * Returns the identifier of the grammar.
     *
     * @return this grammar instance identifier
     */
    public abstract String getId();
}
