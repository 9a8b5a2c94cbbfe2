package com.ixnotec.dragon.toolkit.audio.bluetooth.impl;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.util.Log;

public abstract class Bluetooth {

    public static final int HEADSET_STATE_DISCONNECTED = 0;
    public static final int HEADSET_STATE_CONNECTED = 1;

    public static final int  HEADSET_AUDIO_STATE_DISCONNECTED = 0;
    public static final int  HEADSET_AUDIO_STATE_CONNECTED = 1;

    static final boolean DEBUG = true;
    private static final String TAG = "DMT-Bluetooth";

    /**
     * Listener interface for headset connection, audio and service callbacks.
     */
    public interface HeadsetStateListener {
        /** Callback invoked when sco audio status has changed. */
        public void onAudioStateChanged(int audioState);

        /** Callback invoked when headset connection status has changed. */
        public void onConnectionStateChanged(int connectionState);

        /**  Callback invoked once the service connection attempt has finished */
        public void onServiceConnected(boolean success);

        /**  Callback invoked once the service has been disconnected */
        public void onServiceDisconnected();
    }

    protected Context mContext;
    protected HeadsetStateListener mListener;
    protected boolean mServiceConnected;
    protected boolean mAudioConnected;
    protected boolean mHeadsetConnected;
    protected boolean mStateReceiverRegistered;

    /** Creates a new Bluetooth implementation, an appropriate implementation is created depending on the current Android version. */
    public static Bluetooth createInstance(final Context context, final HeadsetStateListener listener) {

        Bluetooth s;

        int sdk = AndroidVersion.SDK;

        if (sdk < 8 || AndroidVersion.IS_BROKEN_HTC) {
            s = new Bluetooth_2_0(context, listener);
        } else if (sdk < 9){
            s = new Bluetooth_2_2(context, listener);
        } else if (sdk < 11){
            s = new BluetoothImpl_2_3(context, listener);
        } else if (sdk < 18) {
            s =  new BluetoothImpl(context, listener);
        } else {
            s = new BluetoothImpl_4_3(context, listener);
        }

        Log.i(TAG, "createInstance() returns " + s + "> for SDK version " + sdk);
        return s;

    }

    /** Constructor for Bluetooth */
    protected Bluetooth(final Context context, HeadsetStateListener listener) {
        mContext = context;
        mListener = listener;
        createHeadset();
        IntentFilter filter = createFilter();
        mContext.registerReceiver(getStateReceiver(), filter);
        mStateReceiverRegistered = true;
        /* report the current headset state if the service is already connected */
        if (mServiceConnected) {
            mListener.onConnectionStateChanged(getHeadsetState());
        }
    }

    /** Returns whether Bluetooth is enabled on the device. */
    public boolean isEnabled() {
        // Reports false when the device has no Bluetooth adapter.
        BluetoothAdapter adapter = getBluetoothAdapter();
        return adapter != null ? adapter.isEnabled() : false;
    }

    /** Get BluetoothAdapter for current version */
    protected BluetoothAdapter getBluetoothAdapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    /** Sets up the headset for current version */
    protected abstract void createHeadset();

    /** Returns status of Bluetooth headset. */
    public abstract int getHeadsetState();

    /** Returns status of Bluetooth headset audio. */
    public abstract int getAudioState();

    /** Start Bluetooth audio */
    public abstract boolean startBluetoothSco();

    /** Stop Bluetooth audio */
    public abstract void stopBluetoothSco();

    /** Returns source of Bluetooth speech recognition */
    public abstract int getRecordingSource();

    /** Returns playback audio stream. */
    public abstract int getPlaybackStream();

    /** Creates IntentFilter for current version */
    protected abstract IntentFilter createFilter();

    /** Returns an array of bonded devices */
    public abstract String[] getBondedDevices();

    /** Returns BroadcastReceiver for current version */
    protected abstract BroadcastReceiver getStateReceiver();

    /** Releases the resources held by this implementation. */
    public abstract void close();

    /** Writes debug message */
    static void LOGD(final String msg) {
        Log.d(TAG, msg);
    }
}
