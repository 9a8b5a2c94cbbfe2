package com.ixnotec.dragon.toolkit.recognition.dictation.parser;

import com.ixnotec.dragon.toolkit.recognition.dictation.DictationResult;

/**
 * Parser of the binary (DNS v1) form of dictation results. The layout of that form is not known
 * here, so every buffer is reported as not parseable.
 */
public class DnsBinV1ResultParser implements ResultParser {

    private final byte[] _data;

    public DnsBinV1ResultParser(byte[] data) {
        // Kept only to give its size in the error message.
        _data = data;
    }

    /**
     * @throws IllegalArgumentException always: the binary layout is not supported
     */
    @Override
    public DictationResult parse() {
        // The message reports only the byte count, 0 for null data.
        throw new IllegalArgumentException("Unsupported binary dictation results (" + (_data == null ? 0 : _data.length) + " bytes)");
    }
}
