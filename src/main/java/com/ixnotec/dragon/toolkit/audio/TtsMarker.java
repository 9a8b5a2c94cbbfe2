package com.ixnotec.dragon.toolkit.audio;

/**
 * Marks the part of the synthesized text that a chunk of TTS audio speaks: len characters from
 * start. Markers are equal when they mark the same part of the same text.
 */
public class TtsMarker {

    /** The whole text being spoken. */
    public final String text;
    /** Index of the first marked character. */
    public final int start;
    /** Number of marked characters. */
    public final int len;

    public TtsMarker(String text, int start, int len) {
        this.text = text;
        this.start = start;
        this.len = len;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TtsMarker)) {
            return false;
        }
        TtsMarker other = (TtsMarker) o;
        // A null text equals only another null text.
        return start == other.start && len == other.len
                && (text == null ? other.text == null : text.equals(other.text));
    }

    @Override
    public int hashCode() {
        // 961 is 31 * 31, so the three fields hash like a base-31 polynomial, consistent with
        // equals.
        return (text == null ? 0 : text.hashCode()) * 961 + start * 31 + len;
    }
}
