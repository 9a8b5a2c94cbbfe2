package com.ixnotec.dragon.toolkit.recognition.dictation.parser;

import com.ixnotec.dragon.toolkit.recognition.dictation.DictationResult;

import java.io.IOException;

/**
 * Parses XML dictation results with an {@link XMLSaxParser}.
 */
public class XmlResultParser implements ResultParser {

    private final XMLParser _parser;

    /**
     * The parser only keeps the buffer here; nothing is read until parse() is called.
     */
    public XmlResultParser(byte[] data) {
        _parser = new XMLSaxParser(data);
    }

    /**
     * @throws IllegalArgumentException if the buffer cannot be read or holds no sentence
     */
    @Override
    public DictationResult parse() {
        try {
            // Parsing has to run before resultIsValid() and getDictationResult() have anything to
            // report.
            _parser.parse();
        } catch (IOException e) {
            // Only the message of the IOException goes into the new exception.
            throw new IllegalArgumentException("Cannot read XML results: " + e.getMessage());
        }
        if (!_parser.resultIsValid()) {
            throw new IllegalArgumentException("Invalid XML results: " + _parser.getErrorMsg());
        }
        // This is reached only when the parse succeeded and the result is valid.
        return _parser.getDictationResult();
    }
}
