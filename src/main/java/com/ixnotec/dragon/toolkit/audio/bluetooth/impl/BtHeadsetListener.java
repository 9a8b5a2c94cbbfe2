/*
 * Callbacks for headset connection and audio state changes, without arguments.
 */
package com.ixnotec.dragon.toolkit.audio.bluetooth.impl;

public interface BtHeadsetListener {
    void onHeadsetConnected();

    void onHeadsetDisconnected();

    void onAudioStateConnected();

    void onAudioStateDisconnected();
}
