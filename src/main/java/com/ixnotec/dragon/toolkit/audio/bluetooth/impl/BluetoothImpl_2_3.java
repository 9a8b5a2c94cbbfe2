/*
 * Tracks a Bluetooth headset's connection and its SCO audio link through the legacy headset proxy
 * and AudioManager, and passes changes to a HeadsetStateListener. createHeadset builds the proxy
 * with a service listener that is made once and reused; when the service binds, that listener
 * seeds the cached headset flag from the proxy. After that, the broadcast receiver for the actions
 * in createFilter keeps the headset and audio flags current and reports only real changes. SCO is
 * started and stopped directly on AudioManager, and close tears down the receiver and the proxy.
 */
package com.ixnotec.dragon.toolkit.audio.bluetooth.impl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import java.util.Set;

/**
 * Implementation for AndroidBluetooth_2_3
 *
 */
class BluetoothImpl_2_3 extends Bluetooth {
    /**
     * Fetched once in the constructor from the inherited context; every SCO start and stop goes
     * through it.
     */
    private AudioManager mAudioManager;
    /**
     * Set by createHeadset and cleared by close; a null value makes the service callback report
     * failure.
     */
    private BluetoothHeadsetLegacy mHeadset;
    private BluetoothHeadsetLegacy.ServiceListener mServiceListener;
    private BroadcastReceiver mStateReceiver;
    
    public BluetoothImpl_2_3(Context context, HeadsetStateListener listener) {
    	super(context, listener);
        mAudioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
    }
    
    @Override
    public int getHeadsetState() {
        // Reports the cached flag as 1 for connected and 0 otherwise, so it can be read without
        // touching the proxy.
        return mHeadsetConnected ? 1 : 0;
    }

    @Override
    public int getAudioState() {
        return mAudioConnected ? 1 : 0;
    }
    
    @Override
    public int getPlaybackStream() {
        return Audio.VOICE_CALL_STREAM;
    }

    @Override
    public int getRecordingSource() {
        return Audio.DEFAULT_AUDIO_SOURCE;
    }
    
    @Override
    public boolean startBluetoothSco() {
        // Returns true whether or not the link comes up; the outcome arrives later as an SCO audio
        // state broadcast that updates mAudioConnected.
        mAudioManager.startBluetoothSco();
        LOGD("called void mAudioManager.startBluetoothSco");
        return true;
    }
    
    @Override
    public void stopBluetoothSco() {
        // Stops the link right away, but the audio flag changes only when the matching SCO
        // broadcast arrives.
        mAudioManager.stopBluetoothSco();
    }
    
    @Override
    public void close() {
        // The flag is cleared before unregistering, so a second close call skips unregistering a
        // receiver that is no longer registered, which Android rejects with an
        // IllegalArgumentException.
        if (mStateReceiverRegistered) {
            // Unregister broadcast listener
            mStateReceiverRegistered = false;
            mContext.unregisterReceiver(mStateReceiver);
        }
        // Errors from closing the proxy are swallowed and the field is still cleared, so close can
        // be called again and later service callbacks see no proxy.
        if (mHeadset != null) {
            // Unregister headset service listener
            try {
                mHeadset.close();
            } catch (Throwable t) {
                // Do nothing if close failed.
            }
            mHeadset = null;
        }
    }

    @Override
    public String[] getBondedDevices() {
        BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
        // Returns null, not an empty array, when there is no adapter or the adapter gives no set;
        // callers must check for null.
        if (bluetoothAdapter == null) {
            return null;
        }

        Set<BluetoothDevice> bondedDevicesSet = bluetoothAdapter.getBondedDevices();
        if (bondedDevicesSet == null) {
            return null;
        }

        // The array is sized to the set and filled in its iteration order; an empty set yields a
        // zero-length array.
        String[] bondedDevicesList = new String[bondedDevicesSet.size()];
        int bondedDeviceIndex = 0;
        for (BluetoothDevice bluetoothDevice : bondedDevicesSet) {
            String bondedDeviceName = bluetoothDevice.getName();
            // A device with no name is listed by its hardware address, so with two bonded devices
            // where only one has a name, the array holds that name and the other device's address.
            if (bondedDeviceName == null) {
                bondedDeviceName = bluetoothDevice.getAddress();
            }
            bondedDevicesList[bondedDeviceIndex++] = bondedDeviceName;
        }
        return bondedDevicesList;
    }

    private BluetoothHeadsetLegacy.ServiceListener getServiceListener() {
        // Built once and reused, so every proxy made by createHeadset reports to the same
        // listener.
        if (mServiceListener == null) {
            mServiceListener = new BluetoothHeadsetLegacy.ServiceListener() {
                @Override
                public void onServiceConnected() {
                    LOGD("BluetoothHeadset service connected");

                    // mHeadset is null until createHeadset has assigned it, and again after close
                    // has cleared it; either way the listener hears a failed connect and
                    // mServiceConnected keeps its old value.
                    if (mHeadset == null) {
                        // No headset proxy, which means that there
                        // is no headset to connect
                        if (mListener != null) {
                            mListener.onServiceConnected(false);
                        }
                        return;
                    }

                    // Connected
                    mServiceConnected = true;
                    // Seeds the cached flag from the proxy at bind time; from then on only state
                    // broadcasts change it.
                    mHeadsetConnected = mHeadset.getState() == BluetoothHeadsetLegacy.STATE_CONNECTED;

                    if (null != mListener) {
                        mListener.onServiceConnected(true);
                        mListener.onConnectionStateChanged(getHeadsetState());
                    }
                }

                @Override
                public void onServiceDisconnected() {
                    LOGD("BluetoothHeadset service disconnected");

                    // Disconnected
                    if (null != mListener)
                        mListener.onServiceDisconnected();

                    // The listener is told before the flag is cleared, so a listener that reads it
                    // during the callback still sees true.
                    mServiceConnected = false;
                }
            };
        }

        return mServiceListener;
    }

    @Override
    protected BroadcastReceiver getStateReceiver() {
        if (mStateReceiver == null) {
            mStateReceiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    LOGD("onReceive(), action = " + action);
                    if (action.equals(BluetoothHeadsetLegacy.ACTION_STATE_CHANGED)) {
                        // A missing extra gives -1, which counts as not connected.
                        int state = intent.getIntExtra(BluetoothHeadsetLegacy.EXTRA_STATE, -1);
                        LOGD("Bluetooth state changed: " + state);
                        boolean connected = state == BluetoothHeadsetLegacy.STATE_CONNECTED;
                        // Only a change is reported, so repeated broadcasts of the same state do
                        // not notify the listener again.
                        if (mHeadsetConnected != connected) {
                            mHeadsetConnected = connected;
                            if (mListener != null) {
                                mListener.onConnectionStateChanged(getHeadsetState());
                            }
                        }
                    } else if (action.equals(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED)) {
                        int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
                        LOGD("Bluetooth audio state changed: " + state);
                        // Connected, disconnected and a missing extra (-1) update the flag, with
                        // -1 counting as disconnected; any other state value is ignored and leaves
                        // the flag as it was.
                        if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED
                                || state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED
                                || state == -1) {
                            boolean connected = state == AudioManager.SCO_AUDIO_STATE_CONNECTED;
                            if (mAudioConnected != connected) {
                                mAudioConnected = connected;
                                if (mListener != null) {
                                    mListener.onAudioStateChanged(getAudioState());
                                }
                            }
                        }
                    }
                }
            };
        }

        return mStateReceiver;
    }
    

    @Override
	protected void createHeadset() {
        mHeadset = new BluetoothHeadsetLegacy(mContext, getServiceListener());
	}

	@Override
	protected IntentFilter createFilter() {
        // Registers exactly the two actions that onReceive handles.
        IntentFilter filter = new IntentFilter(BluetoothHeadsetLegacy.ACTION_STATE_CHANGED);
        filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED);
        return filter;
    }

}
