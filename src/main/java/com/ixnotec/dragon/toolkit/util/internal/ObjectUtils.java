package com.ixnotec.dragon.toolkit.util.internal;

/**
 * Null-safe comparisons and array helpers.
 */
public final class ObjectUtils {

    /**
     * True when both are null or a.equals(b).
     */
    public static boolean compareObjects(Object a, Object b) {
        // a.equals(b) decides, so equals on a decides the result when the two are asymmetric.
        return (a == null) ? (b == null) : a.equals(b);
    }

    /**
     * Copies length values starting at start into a new array.
     */
    public static short[] createSubArray(short[] array, int start, int length) {
        short[] sub = new short[length];
        // Throws if start+length runs past the array, and a negative length throws when the array
        // is created.
        System.arraycopy(array, start, sub, 0, length);
        return sub;
    }
}
