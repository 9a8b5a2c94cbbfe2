package com.ixnotec.dragon.toolkit.recognition.dictation.parser;

import com.ixnotec.dragon.toolkit.recognition.dictation.DictationResult;
import com.ixnotec.dragon.toolkit.recognition.interpretation.InterpretationResult;

import java.io.IOException;

/**
 * A parser of XML recognition results.
 */
public interface XMLParser {

    /** Parses the buffer given to the parser. */
    public void parse() throws IOException;

    /** @return The dictation result of the last parse, or null. */
    public DictationResult getDictationResult();

    /** @return The interpretation result of the last parse, or null. */
    public InterpretationResult getInterpretationResult();

    /** @return The message of the last parse failure, empty if none. */
    public String getErrorMsg();

    /** @return true if the last parse gave a dictation result with at least one sentence. */
    public boolean resultIsValid();
}
