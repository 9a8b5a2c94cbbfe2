package com.ixnotec.dragon.toolkit.audio.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.ixnotec.dragon.toolkit.Build;
import com.ixnotec.dragon.toolkit.audio.bluetooth.impl.Bluetooth;

/**
 * <p>
 * BluetoothManager supports simple control of Bluetooth audio and querying of Bluetooth state. 
 * Its APIs manage the complexities of Bluetooth SCO and help obtain and maintain an open Bluetooth
 * audio (HFP) channel.
 * </p>
 * 
 * <p>
 * The Bluetooth Manager provides 1 global interface. To obtain the Bluetooth Manager, 
 * use the getInstance() method.
 * </p>
 * 
 * <p>
 * <strong>Before using any BluetoothManager interfaces</strong>, your code must call the 
 * initialize() method to initialize the interface. When initialization completes, the manager 
 * notifies its listener, which was specified in the call to initialize().
 * </p>
 * 
 * <h2>Identify connected Bluetooth device</h2>
 * <p>
 * To identify that there is a Bluetooth device connected, call the isDeviceConnected() method.
 * Notification of connections and disconnections are provided through the onDeviceConnected() and 
 * onDeviceDisconnected() methods.
 * </p>
 * 
 * <h2>Make a Bluetooth connection</h2>
 * <p>
 * When the device is connected, connectAudio() triggers a series of events that set up Bluetooth audio.
 * Its success or failure is reported through the BluetoothListener onAudioConnected() callback method.
 * </p>
 * 
 * <h2>Break a Bluetooth connection</h2>
 * <p>
 * To stop the Bluetooth audio, use disconnectAudio(). Completion is reported through the
 * onAudioDisconnected() callback method.
 * </p>
 * 
 * <h2>Determine the Bluetooth audio stream</h2>
 * <p>
 * Once audio is successfully connected, use getPlaybackStream() to determine the audio stream to send
 * audio through the Bluetooth device.
 * </p>
 * 
 * <h2>Monitor Bluetooth connections</h2>
 * <p>
 * isDeviceConnected() and isAudioConnected() can be called at any time after initialization.
 * These methods do not produce events.
 * </p>
 * 
 * <h1>Bluetooth connections and audio streaming</h1>
 * <p>
 * There is a difference between Bluetooth device and audio connections.
 * A Bluetooth device connection is any device paired to your device, and connected.
 * A Bluetooth audio connection is an open channel for incoming and outgoing audio - in Bluetooth mode.
 * </p>
 * <p>
 * When you use connectAudio(), the request is asynchronous. Its success or failure is notified through
 * the onAudioConnected() callback. Audio should play locally and not through the Bluetooth device
 * until the onAudioConnected() callback reports success.
 * </p>
 */

public class BluetoothManager implements Bluetooth.HeadsetStateListener {

    /* status of certain operations that are asynchronously reported to listeners */
    public class Status {
        /* operation succeeded */
        public static final int SUCCESS = 0;
        /* operation did not finish within certain time */
        public static final int TIMEOUT = 1;
        /* some other unspecific problem was encountered */
        public static final int UNSPECIFIED_REASON = 2;
        /* Bluetooth device is not connected */
        public static final int DEVICE_NOT_CONNECTED = 3;

        /* operation was aborted by the caller */
        public static final int ABORTED_BY_CALLER = 4;
    }

    private static final String TAG = "DMT-BluetoothManager";
    private static final boolean DEBUG = Build.DEBUG;
    private static final BluetoothManager sInstance = new BluetoothManager();

    private class AudioState {
        private static final int DISCONNECTED = 0;
        private static final int CONNECTING = 1;
        private static final int CONNECTED = 2;
        private static final int DISCONNECTING = 3;
    }

    private int mAudioState = AudioState.DISCONNECTED;

    private int mConnectAudioTimeoutSec;
    private boolean mIsInitialized;
    private BluetoothListener mListener;
    private Bluetooth mBluetoothImpl;
    private Handler mHandler;

    /**
     * Fires only if the SCO audio-connected event did not arrive in time. It is also posted at
     * once when startBluetoothSco() returns false, so an immediate start failure is reported to
     * the listener as TIMEOUT.
     */
    private Runnable mConnectAudioTimeoutRunnable = new Runnable() {
        public void run() {
            // After release() the implementation is null, so a pending timeout that runs late must
            // not touch it.
            if (mIsInitialized) {
                mBluetoothImpl.stopBluetoothSco();
                mAudioState = AudioState.DISCONNECTED;
                notifyAudioConnected(Status.TIMEOUT);
            }

        }
    };

    /**
     * Posted by disconnectAudio() as a fallback. It moves the state to DISCONNECTED even when no
     * audio-disconnected event arrives, so connectAudio() can be called again.
     */
    private Runnable mDisconnectAudioTimeoutRunnable = new Runnable() {
        public void run() {
            mAudioState = AudioState.DISCONNECTED;
            notifyAudioDisconnected(Status.TIMEOUT);
        }
    };

    /**
     * Posted by release() so that onBluetoothReleased reaches the listener later on the handler's
     * thread, not from inside release().
     */
    private Runnable mOnBluetoothReleasedRunnable = new Runnable() {
        public void run() {
            finish();
        }
    };

    /** Constructor */
    private BluetoothManager() {
    }

    /**
     * Obtains the (singleton) instance of the BluetoothManager.
     *
     * @return The BluetoothManager instance.
     */
    public static BluetoothManager getInstance() {
        return sInstance;
    }

    /** Called by friends to initialize BluetoothManager. */
    public void initialize(Context context, BluetoothListener listener) {
        if (DEBUG) Log.d(TAG, "initialize(), context = " + context);

        if (null == context) {
            throw new IllegalArgumentException("The context argument is null");
        }

        if (null == listener) {
            throw new IllegalArgumentException("The listener argument is null");
        }

        // This guards only against a second call after the service has connected. mIsInitialized
        // is still false between initialize() and onServiceConnected().
        if (mIsInitialized) {
            throw new IllegalStateException("Attempt at double-initialization of Bluetooth " +
                    "manager, it has been already initialized");
        }

        // A release not reported yet is reported now, to its own listener.
        if (mHandler != null && mBluetoothImpl == null) {
            mHandler.removeCallbacks(mOnBluetoothReleasedRunnable);
            finish();
        }

        // The listener must be set before createInstance(), because the Bluetooth constructor may
        // call back into this object straight away.
        registerListener(listener);

        mHandler = new Handler();
        mBluetoothImpl = Bluetooth.createInstance(context, this);

        mAudioState = AudioState.DISCONNECTED;

        if (DEBUG) Log.d(TAG, "init(), returning mBluetoothImpl = " + mBluetoothImpl);
    }

    /** Called by friends to release BluetoothManager. */
    public void release() {
        if (DEBUG) Log.d(TAG, "release()");

        if (!mIsInitialized) {
            throw new IllegalStateException("release() - BluetoothManager is not active.");
        }

        // This is cleared first so that the checkInitialized() guards and the connect timeout
        // runnable stop acting while teardown runs.
        mIsInitialized = false;

        if (mAudioState == AudioState.CONNECTED || mAudioState == AudioState.CONNECTING) {
            Log.w(TAG, "release(), disconnecting audio: " +
                    "recommended to disconnect BT audio before calling release()");
            mBluetoothImpl.stopBluetoothSco();
        }

        // The state is forced to DISCONNECTED without waiting for an audio callback, because the
        // implementation is closed and dropped right after.
        mAudioState = AudioState.DISCONNECTED;

        mBluetoothImpl.close();
        mBluetoothImpl = null;

        if (mHandler != null) {
            mHandler.post(mOnBluetoothReleasedRunnable);
        }
    }

    /**
     * Runs on the handler thread after release(), or from an initialize() that comes first.
     * Clearing mHandler and mListener before the callback means a later event produces no further
     * notification.
     */
    private void finish() {
        if (DEBUG) Log.d(TAG, "finish()");

        // no more listener notifications after that point
        mHandler = null;

        if (null != mListener) {
            // The listener is copied and cleared before the call, so the listener only ever
            // receives one onBluetoothReleased from this path.
            BluetoothListener tmp = mListener;
            mListener = null;

            tmp.onBluetoothReleased(Bluetooth.HEADSET_STATE_DISCONNECTED);
        }
    }

    /**
     * Returns <code>true</code> if the Bluetooth adapter exists and is enabled, <code>false</code> otherwise.
     */
    public static boolean isAdapterEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null ? adapter.isEnabled() : false;
    }

    /**
     * Verifies a Bluetooth device is connected.
     *
     * @return <code>true</code> if a Bluetooth headset is connected, <code>false</code> otherwise.
     */
    public boolean isDeviceConnected() {
        checkInitialized();

        boolean deviceConnected = mBluetoothImpl.getHeadsetState() == Bluetooth.HEADSET_STATE_CONNECTED;

        if (DEBUG) Log.d(TAG, "isDeviceConnected() returning " + deviceConnected);
        return deviceConnected;
    }

    /**
     * Verifies that Bluetooth audio is connected.
     *
     * @return <code>true</code> if Bluetooth audio is connected, <code>false</code> if audio is not connected.
     */
    public boolean isAudioConnected() {
        if (DEBUG) Log.d(TAG, "isAudioConnected(), mBluetoothImpl = " + mBluetoothImpl);

        checkInitialized();

        boolean audioConnected = mBluetoothImpl.getAudioState() == Bluetooth.HEADSET_AUDIO_STATE_CONNECTED;


        if (DEBUG) Log.d(TAG, "isAudioConnected() returning " + audioConnected);
        return audioConnected;
    }

    /**
     * Requests Bluetooth audio and specifies the connection timeout period. The
     * Bluetooth listener will be notified when a connection is complete or when
     * a timeout occurs.
     *
     * @param connectAudioTimeoutSec The amount of time (in seconds) to wait for the connection acknowledgment before initiating a timeout event.
     */
    public void connectAudio(int connectAudioTimeoutSec) {
        if (DEBUG) Log.d(TAG, "connectAudio()");

        checkInitialized();

        // Timeout is in whole seconds and must be at least 1; it is converted to milliseconds when
        // posted, for example 5 becomes 5000.
        if (connectAudioTimeoutSec < 1) {
            throw new IllegalArgumentException("Connection timeout cannot be 0 or negative");
        }
        mConnectAudioTimeoutSec = connectAudioTimeoutSec;

        // Both queries call checkInitialized() again; the audio result is only logged and does not
        // affect the decision.
        boolean deviceConnected = isDeviceConnected();
        boolean audioConnected = isAudioConnected();

        if (DEBUG) Log.d(TAG, "connectAudio(), deviceConnected = <" + deviceConnected + ">, audioConnected = <" + audioConnected + ">");

        // Without a connected headset, the failure is reported through the callback, not thrown,
        // and the state stays unchanged.
        if (!deviceConnected) {
            notifyAudioConnected(Status.DEVICE_NOT_CONNECTED);
             return;
        }

        // Only DISCONNECTED may start a connection. Any request in progress or pending disconnect
        // is a caller error and throws.
        switch (mAudioState) {
            case AudioState.CONNECTING: /* falls through */
            case AudioState.CONNECTED:
                if (mAudioState == AudioState.CONNECTING) {
                    throw new IllegalStateException("connectAudio() called twice");
                } else {
                    throw new IllegalStateException("connectAudio() called twice, already connected");
                }
            case AudioState.DISCONNECTING:
                throw new IllegalStateException("connectAudio() should not be called until the disconnectAudio() has been acknowledged");
            case AudioState.DISCONNECTED:
                // The state is set before starting SCO, because the audio-connected event may
                // arrive while the start call is still in progress.
                mAudioState = AudioState.CONNECTING;

                if (mBluetoothImpl.startBluetoothSco()) {
                    mHandler.postDelayed(mConnectAudioTimeoutRunnable, mConnectAudioTimeoutSec * 1000);
                } else {
                    mHandler.post(mConnectAudioTimeoutRunnable);
                }
                break;
            default:
                throw new IllegalStateException("connectAudio() - illegal audio state, mAudioState = " + mAudioState);
        }
    }

     /** Requests Bluetooth audio with the default connection timeout. The
      *  Bluetooth listener will be notified when a connection is complete or when 
      *  a timeout occurs. 
      */
    public void connectAudio() {
        // Default timeout of 5 seconds, posted as 5000 ms.
        connectAudio(5); // use default timeout of 5 seconds
    }

    /**
     * Disconnects audio. The listener is notified through onAudioDisconnected(); a pending
     * connection request is reported as aborted through onAudioConnected().
     */
    public void disconnectAudio() {
        if (DEBUG) Log.d(TAG, "disconnectAudio()");

        checkInitialized();

        switch (mAudioState) {
            // A pending connect request is answered as aborted before the disconnect proceeds, so
            // every connectAudio() gets exactly one onAudioConnected.
            case AudioState.CONNECTING:
                notifyAudioConnected(Status.ABORTED_BY_CALLER);
                mAudioState = AudioState.DISCONNECTING;
                break;
            case AudioState.CONNECTED:
                mAudioState = AudioState.DISCONNECTING;
                break;
            case AudioState.DISCONNECTING:
                throw new IllegalStateException("calling disconnectAudio() twice");
            case AudioState.DISCONNECTED:
                throw new IllegalStateException("disconnectAudio() - audio already disconnected");
            default:
                throw new IllegalStateException("disconnectAudio() - illegal audio state, mAudioState = " + mAudioState);
        }

        // Called from both CONNECTING and CONNECTED; the pending connect timeout runnable is
        // removed here.
        mHandler.removeCallbacks(mConnectAudioTimeoutRunnable);
        mBluetoothImpl.stopBluetoothSco();

        // timeout in case the audio disconnected callback is not triggered
        mHandler.postDelayed(mDisconnectAudioTimeoutRunnable, 1000);
    }

    /**
     * Obtains the appropriate audio stream to send audio through a Bluetooth device.
     *
     * @return An integer indicating the audio stream to use.
     */
    public int getPlaybackStream() {
        if (DEBUG) Log.d(TAG, "getPlaybackStream(), mBluetoothImpl = " + mBluetoothImpl);

        checkInitialized();
        return mBluetoothImpl.getPlaybackStream();
    }

    private void registerListener(BluetoothListener listener) {
        mListener = listener;
    }

    private void checkInitialized() {
        if (!mIsInitialized) {
            throw new IllegalStateException("Attempt at using uninitialized BluetoothManager");
        }
    }

    private void notifyAudioDisconnected(int status) {
        if (mListener != null) {
            mListener.onAudioDisconnected(status);
        }
    }

    private void notifyAudioConnected(int status) {
        if (mListener != null) {
            mListener.onAudioConnected(status);
        }
    }

    private void notifyDeviceDisconnected(int status) {
        if (mListener != null) {
            mListener.onDeviceDisconnected(status);
        }
    }

    private void notifyDeviceConnected(int status) {
        if (mListener != null) {
            mListener.onDeviceConnected(status);
        }
    }
    /**
     * Only a CONNECTING state turns into success. An audio-connected event in any other state is
     * logged and ignored, so no extra onAudioConnected is sent.
     */
    private void onAudioConnected() {
        switch (mAudioState) {
            case  AudioState.CONNECTING:
                mAudioState = AudioState.CONNECTED;
                notifyAudioConnected(Status.SUCCESS);
                break;
                // The following cases should never be reached
            case AudioState.CONNECTED:
            case AudioState.DISCONNECTING:
            case AudioState.DISCONNECTED:
                Log.w(TAG, "onAudioStateChanged(), possible state error, mAudioState = " + mAudioState);
                break;
            default:
                throw new IllegalStateException("onAudioConnected() - illegal audio state, mAudioState = " + mAudioState);
        }
    }

    /**
     * A disconnect while CONNECTING or CONNECTED came from the device side, so SCO is stopped and
     * the listener gets UNSPECIFIED_REASON. In DISCONNECTING it is the expected acknowledgment and
     * reports SUCCESS.
     */
    private void onAudioDisconnected() {
        switch (mAudioState) {
            case AudioState.CONNECTING:
            case AudioState.CONNECTED:
                // an unsolicited event
                mBluetoothImpl.stopBluetoothSco();

                mAudioState = AudioState.DISCONNECTED;
                notifyAudioDisconnected(Status.UNSPECIFIED_REASON);
                break;
            case AudioState.DISCONNECTING:
                mAudioState = AudioState.DISCONNECTED;
                notifyAudioDisconnected(Status.SUCCESS);
                break;
            // Duplicate disconnect events, or ones after a timeout already reset the state,
            // produce no notification.
            case AudioState.DISCONNECTED:
                break;
            default:
                throw new IllegalStateException("onAudioDisconnected() - illegal audio state, mAudioState = " + mAudioState);
        }
    }

    // Bluetooth.HeadsetStateListener implementation

    /** Callback invoked by the Bluetooth implementation when the headset connection state has changed. */
    public void onConnectionStateChanged(int deviceState) {
        if (DEBUG) Log.d(TAG, "onConnectionStateChanged(), state = " + deviceState);

        if (deviceState == Bluetooth.HEADSET_STATE_CONNECTED) {
            notifyDeviceConnected(Status.SUCCESS);
        }
        if (deviceState == Bluetooth.HEADSET_STATE_DISCONNECTED) {
            notifyDeviceDisconnected(Status.UNSPECIFIED_REASON);
        }
    }

    /** Callback invoked by the Bluetooth implementation when the headset audio state has changed. */
    public void onAudioStateChanged(int audioState) {
        if (DEBUG) Log.d(TAG, "onAudioStateChanged(), state = " + audioState + ", mListener = " + mListener);

        if (audioState == Bluetooth.HEADSET_AUDIO_STATE_CONNECTED) {
            mHandler.removeCallbacks(mConnectAudioTimeoutRunnable);
            onAudioConnected();
        }

        if (audioState == Bluetooth.HEADSET_AUDIO_STATE_DISCONNECTED) {
            mHandler.removeCallbacks(mDisconnectAudioTimeoutRunnable);
            onAudioDisconnected();
        }
    }

    /** Callback invoked by the Bluetooth implementation once the service connection attempt has finished. */
    public void onServiceConnected(boolean success) {
        if (success) {
            mIsInitialized = true;

            if (mListener != null) {
                mListener.onBluetoothInitialized(Status.SUCCESS);
            }
        } else {
            mIsInitialized = false;

            if (mListener != null) {
                mListener.onBluetoothInitialized(Status.UNSPECIFIED_REASON);
            }
        }
    }

    /**
     * A service disconnect is reported as a release, but the listener and handler stay set, unlike
     * in finish().
     */
    public void onServiceDisconnected() {
        mIsInitialized = false;

        if (mListener != null) {
            mListener.onBluetoothReleased(Bluetooth.HEADSET_STATE_DISCONNECTED);
        }
    }

}
