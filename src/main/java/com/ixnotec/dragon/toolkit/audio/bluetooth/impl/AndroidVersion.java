package com.ixnotec.dragon.toolkit.audio.bluetooth.impl;

import android.os.Build;

/**
 * Platform facts the Bluetooth implementations are chosen by.
 */
class AndroidVersion {
    /** API level of the running platform. */
    static final int SDK = Build.VERSION.SDK_INT;

    /** HTC devices from before the Bluetooth headset profile API (API 11) need the oldest Bluetooth implementation. */
    static final boolean IS_BROKEN_HTC = "HTC".equalsIgnoreCase(Build.MANUFACTURER) && SDK < 11;

    /** Before API 8 there is no SCO audio stream routing, so Bluetooth audio is played on the music stream. */
    static final boolean USE_MUSIC_STREAM_FOR_BLUETOOTH = SDK < 8;

    /**
     * This class holds only constants, computed once when it is loaded, so it is never
     * instantiated.
     */
    private AndroidVersion() {
    }
}
