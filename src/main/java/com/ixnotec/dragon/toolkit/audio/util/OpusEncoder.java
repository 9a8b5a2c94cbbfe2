package com.ixnotec.dragon.toolkit.audio.util;

import com.ixnotec.dragon.toolkit.oem.api.Logger;

/**
 * Load state of the native Opus codec library (dmt_opus). No Opus codec is shipped with this build, so the flag reports
 * whether one is present on the library path.
 */
public class OpusEncoder {
    /** False when the native codec library could not be loaded. */
    public static boolean LOAD_NATIVE_LIBRARY_SUCCESS = true;

    static {
        // Runs once at class load. A missing library is logged and clears the flag instead of
        // failing class initialization.
        try {
            System.loadLibrary("dmt_opus");
        } catch (UnsatisfiedLinkError e) {
            Logger.error(OpusEncoder.class, "Failed to load native library.", e);
            LOAD_NATIVE_LIBRARY_SUCCESS = false;
        }
    }

    /**
     * Only the static flag is used.
     */
    private OpusEncoder() {
    }
}
