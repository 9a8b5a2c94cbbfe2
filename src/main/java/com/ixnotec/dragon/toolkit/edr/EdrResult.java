package com.ixnotec.dragon.toolkit.edr;

/**
 * Result of a dictation recognition: an n-best list of choices, or the marker that ends the
 * results of one recognition.
 */
public abstract class EdrResult {

    /**
     * Returns the number of choices in this result.
     *
     * @return the number of choices, 0 for the end-of-recognition marker
     */
    public abstract int getChoiceCount();

    /**
     * Returns the choice at the specified index, best choice first.
     *
     * @param index index of the choice
     * @return the recognized text of the choice
     * @throws IndexOutOfBoundsException if the index is not below {@link #getChoiceCount()}
     */
    public abstract String getChoiceAtIndex(int index) throws IndexOutOfBoundsException;

    /**
     * Indicates whether this result marks the end of the recognition.
     *
     * @return true if no more results follow for this recognition
     */
    public abstract boolean isAtEndOfRecognition();
}
