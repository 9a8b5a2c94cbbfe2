package com.ixnotec.dragon.toolkit.recognition.dictation.parser;

import com.ixnotec.dragon.toolkit.recognition.dictation.DictationResult;

/**
 * Turns recognizer output into a dictation result.
 */
public interface ResultParser {

    /** Parses the results and outputs a dictation result. */
    public DictationResult parse();

}
