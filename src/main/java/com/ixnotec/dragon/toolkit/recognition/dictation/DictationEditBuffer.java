package com.ixnotec.dragon.toolkit.recognition.dictation;

/**
 * An editable text buffer built from a {@link DictationResult}: its items are the recognized tokens,
 * typed words and spaces, and the alternatives of a range can be listed and chosen.
 */
public interface DictationEditBuffer {

    /**
     * @return The total number of characters in the buffer.
     */
    public long length();

    /**
     * @param start Start position (inclusive).
     * @param end End position (exclusive).
     * @return The possible phrases for the range.
     */
    public AlterChoices getChoices(long start, long end) throws IndexOutOfBoundsException, IllegalArgumentException;

    /**
     * Positions are character offsets, counted as length() counts; an out-of-range one throws
     * IndexOutOfBoundsException.
     */
    public void insert(long position, char c) throws IndexOutOfBoundsException;

    public void insert(long position, String text) throws IndexOutOfBoundsException;

    public void delete(long position) throws IndexOutOfBoundsException;

    /**
     * Same [start, end) range as getChoices, with the same exceptions declared.
     */
    public void delete(long start, long end) throws IndexOutOfBoundsException, IllegalArgumentException;

    /**
     * Replaces [start, end) with text; unlike delete(start, end), no IllegalArgumentException is
     * declared.
     */
    public void replace(long start, long end, String text) throws IndexOutOfBoundsException;

    /**
     * Replaces the buffer's text with text, keeping the tokens that did not change.
     */
    public void update(String text) throws IllegalArgumentException;

    /**
     * @return The items (tokens, words and spaces) of the buffer.
     */
    public EditorItem[] getItems();

    /**
     * Replaces the range [start, end) with the dictation result serialized in data.
     */
    public void merge(byte[] data, long start, long end) throws IllegalArgumentException;

    /**
     * Appends the dictation result serialized in data.
     */
    public void append(byte[] data) throws IllegalArgumentException;

    /**
     * @return The text of the buffer.
     */
    @Override
    public String toString();
}
