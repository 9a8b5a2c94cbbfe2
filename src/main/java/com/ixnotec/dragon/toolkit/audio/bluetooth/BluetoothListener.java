package com.ixnotec.dragon.toolkit.audio.bluetooth;

/**
 * Callbacks of the {@link BluetoothManager}. The int argument is a {@link BluetoothManager.Status} code, or for
 * {@link #onBluetoothReleased(int)} the headset state at release.
 */
public interface BluetoothListener {
    void onBluetoothInitialized(int status);

    /**
     * The argument here is the headset state, not a Status code.
     */
    void onBluetoothReleased(int status);

    void onAudioConnected(int status);

    void onAudioDisconnected(int status);

    void onDeviceConnected(int status);

    void onDeviceDisconnected(int status);
}
