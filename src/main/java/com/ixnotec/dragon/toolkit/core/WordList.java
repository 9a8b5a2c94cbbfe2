package com.ixnotec.dragon.toolkit.core;

import java.util.Iterator;

/**
 * A list of words that recognizers and uploaders read as changes. A consumer takes an iterator,
 * applies its actions and then accepts or discards them; the list remembers what was accepted so
 * that the next modified iterator only carries the difference.
 */
public abstract class WordList {

    /**
     * The actions of one pass over the list. Exactly one of acceptChanges or discardChanges ends
     * the pass.
     */
    public interface WordIterator extends Iterator<WordAction> {
        /**
         * Marks this pass as accepted, so the next modified iterator starts from the state after
         * it. After discardChanges, the same changes come again.
         */
        public void acceptChanges();

        public void discardChanges();

        /**
         * The number of actions in this pass.
         */
        public int getCount();

        /**
         * The checksum of the accepted words after the actions read so far.
         */
        public int getChecksum();
    }

    /**
     * Every word of the list as an add.
     */
    public abstract WordIterator getFullIterator();

    /**
     * The changes since the last accepted pass.
     */
    public abstract WordIterator getModifiedIterator();

    /**
     * True when a consumer should take the full iterator rather than the changes.
     */
    public abstract boolean fullUpdateRequired();

    /**
     * The checksum of the words accepted so far.
     */
    public abstract int getAcceptedChecksum();
}
