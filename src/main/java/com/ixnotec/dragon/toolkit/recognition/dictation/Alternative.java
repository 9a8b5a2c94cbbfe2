package com.ixnotec.dragon.toolkit.recognition.dictation;

/**
 * One alternative reading of a time range of a {@link DictationResult}: a sequence of tokens.
 */
public interface Alternative {

    /**
     * @return The number of tokens in this alternative.
     */
    public int size();

    /**
     * @param index The index of the token.
     * @return The token at index.
     */
    public Token tokenAt(int index);

    /**
     * @return The text of the alternative.
     */
    @Override
    public String toString();
}
