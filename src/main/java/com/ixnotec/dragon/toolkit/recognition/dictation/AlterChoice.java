package com.ixnotec.dragon.toolkit.recognition.dictation;

/**
 * One possible phrase for a range of a {@link DictationEditBuffer}: a sequence of editor items.
 */
public interface AlterChoice {

    /**
     * @return The number of items (tokens, words, spaces) in this choice.
     */
    public int size();

    /**
     * @param index The position of the item.
     * @return The item at index, or null if index is out of range.
     */
    public EditorItem editorItemAt(int index);

    /**
     * @return The text of this choice.
     */
    @Override
    public String toString();
}
