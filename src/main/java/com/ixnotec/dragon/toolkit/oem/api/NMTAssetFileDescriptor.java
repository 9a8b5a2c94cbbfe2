package com.ixnotec.dragon.toolkit.oem.api;

import java.io.FileInputStream;

/**
 * A readable slice of a file: an asset, a raw resource or an entry of an expansion file.
 */
public interface NMTAssetFileDescriptor {

    /**
     * Opens a stream that reads only the bytes of this slice; null if it cannot be opened.
     */
    public FileInputStream createInputStream();

    /**
     * The length declared for the slice, in bytes.
     */
    public long getDeclaredLength();

    /**
     * Closes the descriptor; errors are logged, not thrown.
     */
    public void close();

    /**
     * Returns the platform descriptor behind this one, for platform code to cast.
     */
    public Object getNativeDescriptor();
}
