package com.ixnotec.dragon.toolkit.recognition.dictation;

/**
 * Represents one item in an edit buffer, can be either a Token or a Word.
 * 
 * @see DictationEditBuffer
 * 
 */

public interface EditorItem {
    /**
     * The type of an Item in a Dictation Edit Buffer.
     * 
     */
    public enum Type {
        /** a Token */
        TOKEN,
        /** a simple Word */
        WORD,
        /** a blank */
        WHITE_SPACE
    }

    /**
     * Gets the type of this EditorItem.
     * 
     * @return a value from EditorItem.Type enum
     * @see EditorItem.Type
     */
    public abstract EditorItem.Type getType();

    /**
     * Redeclared so that implementations state the text of the item; the length method is expected
     * to agree with it.
     */
    public abstract String toString();

    /**
     * @return The number of characters in the word or token.
     */
    public abstract int length();
}
