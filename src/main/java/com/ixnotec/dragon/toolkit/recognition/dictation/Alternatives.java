package com.ixnotec.dragon.toolkit.recognition.dictation;

/**
 * The distinct alternative readings of a time range of a {@link DictationResult}.
 */
public interface Alternatives {

    /**
     * @param index The index of the alternative.
     * @return The alternative at index.
     */
    public Alternative getAlternativeAt(int index);

    /**
     * @return The number of alternatives.
     */
    public int size();
}
