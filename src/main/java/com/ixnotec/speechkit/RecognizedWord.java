package com.ixnotec.speechkit;

/**
 * One word of a {@link RecognizedPhrase}.
 */
public interface RecognizedWord {
    String getText();

    /** @return The start of the word in the audio, in ms. */
    long getStartTime();

    /** @return The end of the word in the audio, in ms. */
    long getEndTime();

    /**
     * Lets callers join words without a space, for example before punctuation.
     */
    boolean hasNoSpaceBefore();

    boolean hasNoSpaceAfter();

    /** @return The confidence of the word, 0 to 100. */
    double getConfidence();
}
