/*
 * A candidate phrase whose words are the list's own elements; text and confidence are
 * package-private fields that the package fills directly.
 */
package com.ixnotec.speechkit;

import java.util.ArrayList;

class RecognizedPhraseImpl extends ArrayList<RecognizedWord> implements RecognizedPhrase {

    private static final long serialVersionUID = 1L;

    String text;
    double confidence;

    @Override
    public String getText() {
        return text;
    }

    @Override
    public double getConfidence() {
        return confidence;
    }

    @Override
    public String toString() {
        return text;
    }
}
