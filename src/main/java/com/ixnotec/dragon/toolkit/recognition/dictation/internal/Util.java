package com.ixnotec.dragon.toolkit.recognition.dictation.internal;

import java.io.UnsupportedEncodingException;

/**
 * Helpers for reading dictation result buffers.
 */
public class Util {

    private Util() {
    }

    /**
     * Decodes length bytes of data from offset with the named charset. An unknown charset falls
     * back to the platform default.
     */
    public static String constructByteEncodedString(byte[] data, int offset, int length, String charsetName) {
        try {
            // An offset or length past the end of data throws IndexOutOfBoundsException, which is
            // not caught.
            return new String(data, offset, length, charsetName);
        } catch (UnsupportedEncodingException e) {
            // The platform default can differ between devices, so the same bytes may decode
            // differently.
            return new String(data, offset, length);
        }
    }
}
