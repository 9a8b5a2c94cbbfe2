package com.ixnotec.dragon.toolkit.recognition.dictation.internal;

import com.ixnotec.dragon.toolkit.recognition.dictation.EditorItem;

/**
 * A plain editor item that is not a recognized token: text typed by the user (WORD) or a blank
 * (WHITE_SPACE).
 */
class Word implements EditorItem {

    private final String _text;
    private final EditorItem.Type _type;

    /**
     * text must not be null: toString and length use it directly.
     */
    Word(String text, EditorItem.Type type) {
        _text = text;
        _type = type;
    }

    @Override
    public EditorItem.Type getType() {
        return _type;
    }

    @Override
    public String toString() {
        return _text;
    }

    @Override
    public int length() {
        return _text.length();
    }
}
