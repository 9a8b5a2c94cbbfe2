package com.ixnotec.speechkit;

import java.util.List;

/**
 * One candidate phrase of a {@link Recognition}: its text, its confidence and its words.
 */
public interface RecognizedPhrase extends List<RecognizedWord> {
    /**
     * The words of the phrase are the list elements themselves.
     */
    String getText();

    double getConfidence();
}
