package com.ixnotec.dragon.toolkit.recognition.dictation;

/**
 * The set of possible phrases for a range of a {@link DictationEditBuffer}.
 */
public interface AlterChoices {

    /**
     * Replaces the range in the edit buffer with the choice at index.
     *
     * @param choice The index of the choice.
     * @throws IndexOutOfBoundsException if choice is out of range
     * @throws IllegalStateException if the buffer changed since these choices were made
     */
    public void choose(int choice);

    /**
     * @return The text of every choice.
     */
    public String[] toStringArray();

    /**
     * @return The number of choices.
     */
    public int size();

    /**
     * @param index The index of the choice.
     * @return The choice at index, or null if index is out of range.
     */
    public AlterChoice getChoiceAt(int index);
}
