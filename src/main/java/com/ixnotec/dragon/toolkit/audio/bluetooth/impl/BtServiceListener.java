package com.ixnotec.dragon.toolkit.audio.bluetooth.impl;

/**
 * Definition of interface for Bluetooth profile service listeners.
 */
public interface BtServiceListener {
    /**
     * Callback that is invoked when the service has been connected.
     *
     * @param params parameters of the service
     */
    public void onServiceConnected(BtServiceListenerParams params);

    /**
     * Callback that is invoked when the service has been disconnected.
     *
     * @param params parameters of the service
     */
    public void onServiceDisconnected(BtServiceListenerParams params);
}
