/*
 * Turns bytes into text three at a time: each group of three bytes is split into four 6-bit
 * indexes into ALPHABET.
 */
package com.ixnotec.dragon.toolkit.util.internal;

/**
 * Base64 encoding (RFC 4648 alphabet, with padding, no line breaks).
 */
public final class Base64 {

    private static final char[] ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    public static String encode(byte[] data) {
        // Each started group of three bytes gives four characters, so 4 bytes reserve (4+2)/3*4 =
        // 8.
        StringBuilder sb = new StringBuilder(((data.length + 2) / 3) * 4);
        for (int i = 0; i < data.length; i += 3) {
            int b0 = data[i] & 0xff;
            int b1 = (i + 1 < data.length) ? (data[i + 1] & 0xff) : 0;
            int b2 = (i + 2 < data.length) ? (data[i + 2] & 0xff) : 0;
            sb.append(ALPHABET[b0 >> 2]);
            sb.append(ALPHABET[((b0 & 0x03) << 4) | (b1 >> 4)]);
            // Missing bytes count as zero; a final group of one byte ends with "==", one of two
            // bytes with a single "=".
            sb.append(i + 1 < data.length ? ALPHABET[((b1 & 0x0f) << 2) | (b2 >> 6)] : '=');
            sb.append(i + 2 < data.length ? ALPHABET[b2 & 0x3f] : '=');
        }
        return sb.toString();
    }
}
