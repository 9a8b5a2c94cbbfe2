package com.ixnotec.speechkit;

/**
 * The kind of speech a recognition expects; sent as the dictation type.
 */
public enum RecognitionType {
    /**
     * toString gives the name sent to the server, so SEARCH prints "WebSearch" while name() still
     * gives "SEARCH".
     */
    DICTATION("Dictation"),
    SEARCH("WebSearch"),
    TV("TV");

    private final String _name;

    private RecognitionType(String name) {
        _name = name;
    }

    @Override
    public String toString() {
        return _name;
    }
}
