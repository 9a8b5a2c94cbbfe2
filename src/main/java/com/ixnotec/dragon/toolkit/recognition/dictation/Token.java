package com.ixnotec.dragon.toolkit.recognition.dictation;

import java.util.Hashtable;

/**
 * One recognized word of a {@link Sentence}, with its timing, confidence and spacing directives.
 */
public interface Token extends EditorItem {

    /**
     * @return The start time of the word in the audio, in milliseconds.
     */
    public long getStartTime();

    /**
     * @return The end time of the word in the audio, in milliseconds.
     */
    public long getEndTime();

    /**
     * @return The confidence score of the word.
     */
    public double getConfidenceScore();

    /**
     * @return true if no space goes before this token.
     */
    public boolean hasNoSpaceBeforeDirective();

    /**
     * @return true if no space goes after this token.
     */
    public boolean hasNoSpaceAfterDirective();

    /**
     * @return The written form of the word.
     */
    public String getWrittenForm();

    /**
     * @return The spoken forms of the word keyed by type, or null if there are none.
     */
    public Hashtable<String, String> getSpokenForms();
}
