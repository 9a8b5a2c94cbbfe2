/*
 * Adapts a headset proxy object to the Bluetooth base class and keeps two cached flags, headset
 * connected and audio connected. createHeadset builds the proxy with a lazily created service
 * listener. When the service connects, that listener seeds the headset flag from the proxy and
 * reports service status and connection state to mListener. After that, a broadcast receiver
 * matched by createFilter updates both flags from state-change intents and notifies the listener
 * only when a flag flips. Queries return the flags as 1 or 0, SCO start and stop delegate to the
 * proxy, and close unregisters the receiver and releases the proxy.
 */
package com.ixnotec.dragon.toolkit.audio.bluetooth.impl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.Set;

class BluetoothImpl extends Bluetooth {
    private BluetoothHeadset mHeadset;
    private BroadcastReceiver mStateReceiver;
    private BluetoothHeadset.ServiceListener mServiceListener;

    public BluetoothImpl(Context context, HeadsetStateListener listener) {
        super(context, listener);
    }

    /**
     * The connect callback treats a null mHeadset as failure, so this assignment has to be in
     * place before that callback runs.
     */
    protected void createHeadset() {
        mHeadset = new BluetoothHeadset(mContext, getServiceListener());
    }

    /**
     * Only two values come out: 1 when the flag is set and 0 otherwise, so a headset that is still
     * connecting reads as 0.
     */
    public int getHeadsetState() {
        // The cached flag, set from the proxy when the service connects and from each state
        // broadcast after that.

        return mHeadsetConnected ? 1 : 0;
    }

    public int getAudioState() {
        return mAudioConnected ? 1 : 0;
    }

    /**
     * Reads STREAM_BLUETOOTH_SCO as a static field via getInt(null). Any failure in the lookup or
     * the read leaves the voice-call default in place.
     */
    public int getPlaybackStream() {
        int stream = Audio.VOICE_CALL_STREAM; // reasonable default
        try {
            stream = ReflectionFactory.getField("android.media.AudioManager", "STREAM_BLUETOOTH_SCO").getInt(null);
        } catch (Exception e) {
            LOGD("getPlaybackStream, problem finding field STREAM_BLUETOOTH_SCO in class AudioManager");
        }
        LOGD("getPlaybackStream returns = " + stream);
        return stream;
    }

    public int getRecordingSource() {
        return Audio.DEFAULT_AUDIO_SOURCE;
    }

    /**
     * Requires a live mHeadset: after close() sets it to null, this call would throw instead of
     * returning false.
     */
    public boolean startBluetoothSco() {
        boolean ok = mHeadset.startVoiceRecognition();
        LOGD("mHeadset.startVoiceRecognition() returned " + ok);
        return ok;
    }

    public void stopBluetoothSco() {
        boolean ok = mHeadset.stopVoiceRecognition();
        LOGD("mHeadset.stopVoiceRecognition() returned " + ok);
    }

    /**
     * The registration flag is cleared before unregistering, so a second close() skips
     * unregisterReceiver. Any Throwable from the proxy's close is swallowed, so mHeadset is still
     * set to null afterwards.
     */
    public void close() {
        LOGD("close()");
        if (mStateReceiverRegistered) {
            mStateReceiverRegistered = false;
            mContext.unregisterReceiver(mStateReceiver);
        }
        if (mHeadset != null) {
            try {
                mHeadset.close();
            } catch (Throwable t) {

            }
            mHeadset = null;
        }
    }

    /**
     * Get the human-readable names of bonded devices for the Bluetooth API. Each item is a string
     * identical to whatever getName() on BluetoothDevice returns, or the BT address if it has no
     * name. If no Bluetooth adapter or bonded device set is available, null is returned.
     *
     * @return an array of device names.
     */
    public String[] getBondedDevices() {
        BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
        if (bluetoothAdapter == null) return null;
        Set<BluetoothDevice> devices = bluetoothAdapter.getBondedDevices();
        if (devices == null) return null;

        // The array is sized from the set. For example, two bonded devices, one of them unnamed,
        // give the first device's name and the second device's address.
        String[] result = new String[devices.size()];

        int i = 0;
        for (BluetoothDevice device : devices) {
            String name = device.getName();
            result[i++] = (name == null ? device.getAddress() : name);
        }

        return result;
    }

    private BluetoothHeadset.ServiceListener getServiceListener() {
        if (mServiceListener == null) {
            mServiceListener = new BluetoothHeadset.ServiceListener() {
                public void onServiceConnected(boolean status) {
                    LOGD("onServiceConnected(), BluetoothHeadset service connected");
                    LOGD("onServiceConnected(), mHeadset = " + mHeadset + ", mListener = " + mListener);

                    // A false status or a missing proxy reports failure and leaves
                    // mServiceConnected and both flags untouched.
                    if (mHeadset != null && status) {
                        mServiceConnected = true;
                        // The proxy is queried once at connect time. Later changes arrive only
                        // through the state receiver.
                        mHeadsetConnected = (mHeadset.getState() == BluetoothHeadset.STATE_CONNECTED);
                        if (mListener != null) {
                            mListener.onServiceConnected(true);
                            // Notify application of current connection status
                            mListener.onConnectionStateChanged(getHeadsetState());
                        }
                    } else {
                        if (mListener != null) mListener.onServiceConnected(false);
                    }
                }

                public void onServiceDisconnected() {
                    LOGD("BluetoothHeadset service disconnected");
                    // The listener is notified before mServiceConnected is cleared, so during the
                    // callback the flag still reads true.
                    if (mListener != null) mListener.onServiceDisconnected();
                    mServiceConnected = false;
                }
            };
        }
        return mServiceListener;
    }

    /**
     * Built once and cached, so close() unregisters the same instance that was registered.
     */
    protected BroadcastReceiver getStateReceiver() {
        if (mStateReceiver == null) {
            mStateReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    final String action = intent.getAction();
                    if (action.equals(BluetoothHeadset.ACTION_STATE_CHANGED)) {
                        int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, -1);
                        LOGD("Bluetooth state changed: " + state);
                        // Any value other than STATE_CONNECTED counts as disconnected, including
                        // -1 when the extra is missing. CONNECTING therefore maps to false.
                        boolean status = (state == BluetoothHeadset.STATE_CONNECTED);
                        if (mHeadsetConnected != status) {
                            mHeadsetConnected = status;
                            // The listener gets the state of the broadcast, which the platform may
                            // not reflect yet.
                            if (mListener != null) mListener.onConnectionStateChanged(getHeadsetState());
                        }
                    } else if (action.equals(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED)) {
                        int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, -1);
                        LOGD("Bluetooth audio state changed: " + state);
                        // Values outside the three audio states, such as -1 for a missing extra,
                        // leave mAudioConnected unchanged. CONNECTING maps to false.
                        if (state == BluetoothHeadset.AUDIO_STATE_DISCONNECTED
                            || state == BluetoothHeadset.AUDIO_STATE_CONNECTED
                            || state == BluetoothHeadset.AUDIO_STATE_CONNECTING) {
                            boolean status = (state == BluetoothHeadset.AUDIO_STATE_CONNECTED);
                            if (mAudioConnected != status) {
                                mAudioConnected = status;
                                if (mListener != null) mListener.onAudioStateChanged(getAudioState());
                            }
                        }
                    }
                }
            };
        }
    
        return mStateReceiver;
    }

    /**
     * Matches exactly the two actions that onReceive handles. Other actions never reach the
     * receiver.
     */
    protected IntentFilter createFilter() {
        IntentFilter filter = new IntentFilter(BluetoothHeadset.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
        return filter;
    }
}
