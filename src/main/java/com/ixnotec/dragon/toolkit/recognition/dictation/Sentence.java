package com.ixnotec.dragon.toolkit.recognition.dictation;

/**
 * One candidate sentence of a {@link DictationResult}: a sequence of {@link Token}s.
 */
public interface Sentence {

    /**
     * @return The number of tokens in this sentence.
     */
    public int size();

    /**
     * @param index The index of the token.
     * @return The token at index.
     * @throws IndexOutOfBoundsException
     */
    public Token tokenAt(int index);

    /**
     * @return The confidence score of the sentence.
     */
    public double getConfidenceScore();

    /**
     * @return The start time of the first token, 0 if the sentence is empty.
     */
    public long getStartTime();

    /**
     * @return The end time of the last token, 0 if the sentence is empty.
     */
    public long getEndTime();

    /**
     * @return The text of the sentence, tokens joined with the spaces their directives allow.
     */
    @Override
    public String toString();
}
