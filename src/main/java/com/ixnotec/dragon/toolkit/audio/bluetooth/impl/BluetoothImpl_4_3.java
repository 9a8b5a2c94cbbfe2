/*
 * Keeps the connection and SCO audio state of a Bluetooth headset for a HeadsetStateListener,
 * using the BluetoothHeadset_4_3 proxy and AudioManager. createHeadset hands the proxy a service
 * listener that is made once; on a successful bind, that listener reads the headset state and
 * reports it. The receiver for the two actions in createFilter then updates the cached headset and
 * audio flags and notifies only on change. Playback uses a stream looked up by reflection, with a
 * voice-call fallback. SCO is switched with both setBluetoothScoOn and the start/stop calls, and
 * close releases the receiver and the proxy.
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
 * Implementation for AndroidBluetooth_4_3
 *
 */
class BluetoothImpl_4_3 extends Bluetooth {

	/**
	 * Obtained once in the constructor from the inherited context and used by both SCO methods.
	 */
	private AudioManager mAudioManager;
	/**
	 * Set by createHeadset and cleared by close; a null value makes the service callback report
	 * failure.
	 */
	private BluetoothHeadset_4_3 mHeadset;
	private BluetoothHeadset_4_3.ServiceListener mServiceListener;
	private BroadcastReceiver mStateReceiver;

	public BluetoothImpl_4_3(Context context, HeadsetStateListener listener) {
        super(context, listener);
        mAudioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
	protected void createHeadset() {
        mHeadset = new BluetoothHeadset_4_3(mContext, getServiceListener());
	}

	@Override
    public int getHeadsetState() {
		// The cached flag, set from the proxy when the service connects and from each state
		// broadcast after that.
		return mHeadsetConnected ? 1 : 0;
    }

    /**
     * Created on first call and then reused, so each proxy built by createHeadset shares one
     * listener.
     */
    private BluetoothHeadset_4_3.ServiceListener getServiceListener()
    {
        if(mServiceListener == null)
        {
            mServiceListener = new BluetoothHeadset_4_3.ServiceListener() {
                @Override
                public void onServiceConnected(boolean connected) {
                    LOGD("onServiceConnected(), BluetoothHeadset_4_3 service connected");
                    LOGD("onServiceConnected(), mHeadset = " + mHeadset + ", mListener = " + mListener);

                    // Fails when the proxy has not been assigned yet or has been closed, or when
                    // the callback itself reports false; the listener hears false and
                    // mServiceConnected is left unchanged.
                    if (mHeadset == null || ! connected) {
                        // Failed to get a handle to the bluetooth service
                        if (mListener != null) {
                            mListener.onServiceConnected(false);
                        }
                        return;
                    }
                    // Connected
                    mServiceConnected = true;
                    // The cached flag is set here, and getHeadsetState() on the next line reports it.
                    mHeadsetConnected = mHeadset.getState() == BluetoothHeadset_4_3.STATE_CONNECTED;                    				
                    if (null != mListener)
                    {
                        // Two callbacks go out in order: first the bind result, then the headset
                        // state just read from the proxy.
                        mListener.onServiceConnected(true);
                        mListener.onConnectionStateChanged(getHeadsetState());
                    }
                }

                @Override
                public void onServiceDisconnected() {
                    LOGD("BluetoothHeadset_4_3 service disconnected");
                    // Disconnected
                    if (null != mListener)
                        mListener.onServiceDisconnected();

                    // Cleared after the listener returns, so the listener still sees the service
                    // as connected during its own callback.
                    mServiceConnected = false;
                }
            };
        }

        return mServiceListener;
    }
    
    /**
    *  Receiver for Bluetooth headset state changes
    */
    @Override
    protected BroadcastReceiver getStateReceiver()
    {
        if(mStateReceiver == null)
        {
            mStateReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (action.equals(BluetoothHeadset_4_3.ACTION_STATE_CHANGED)) {
                        // A missing extra gives -1 and is treated as disconnected.
                        int state = intent.getIntExtra(BluetoothHeadset_4_3.EXTRA_STATE, -1);
                        LOGD("Bluetooth state changed: " + state);
                        boolean connected = state == BluetoothHeadset_4_3.STATE_CONNECTED;
                        // The listener gets the state of the broadcast, which the proxy may not
                        // reflect yet.
                        if (mHeadsetConnected != connected) {
                            mHeadsetConnected = connected;
                            if (null != mListener) {
                                mListener.onConnectionStateChanged(getHeadsetState());
                            }
                        }
                    } else if (action.equals(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED)) {
                        int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
                        LOGD("Bluetooth audio state changed: " + state);
                        // Only connected, disconnected and a missing extra (-1) change the flag,
                        // with -1 read as disconnected; other state values leave the flag as it
                        // was and notify no one.
                        if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED
                                || state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED
                                || state == -1) {
                            boolean connected = state == AudioManager.SCO_AUDIO_STATE_CONNECTED;
                            // Duplicate broadcasts of the same state stop here without a callback.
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
    protected IntentFilter createFilter() {
        // The filter covers exactly the two actions handled in onReceive.
        IntentFilter filter = new IntentFilter(BluetoothHeadset_4_3.ACTION_STATE_CHANGED);
        filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED);
        return filter;
    }

    @Override
    public int getAudioState() {
        return mAudioConnected ? 1 : 0;
    }

    @Override
    public int getPlaybackStream() {
    	// Default returned when the reflective lookup below fails.
    	int stream = Audio.VOICE_CALL_STREAM;
		try {
	    	// Reads the static int STREAM_BLUETOOTH_SCO from AudioManager, so no instance is
	    	// passed; any exception from the lookup or the read is logged and keeps the voice-call
	    	// default.
	    	stream = ReflectionFactory.getField("android.media.AudioManager", "STREAM_BLUETOOTH_SCO").getInt(null);
		} catch(Exception e) {
			LOGD("getPlaybackStream, problem finding field STREAM_BLUETOOTH_SCO in class AudioManager");
		}
		LOGD("getPlaybackStream returns = " + stream);
        return stream;
    }

    @Override
	public int getRecordingSource() {
        return Audio.DEFAULT_AUDIO_SOURCE;
    }

    @Override
    public boolean startBluetoothSco() {
        // Turns on SCO routing in AudioManager before asking it to start the SCO link; the method
        // returns true at once, and whether the link came up shows only later in mAudioConnected
        // through the SCO broadcast.
        mAudioManager.setBluetoothScoOn(true);
        mAudioManager.startBluetoothSco();
        LOGD("called void mAudioManager.startBluetoothSco");
        return true;
    }

    @Override
    public void stopBluetoothSco() {
    	// Undoes startBluetoothSco in the same order: routing off, then the link stopped.
    	mAudioManager.setBluetoothScoOn(false);
        mAudioManager.stopBluetoothSco();	        	
    }
    
    @Override
    public void close()
    {
        LOGD("close()");
        // Clearing the flag first means a repeat close skips unregistering, which Android would
        // reject for a receiver that is no longer registered.
        if (mStateReceiverRegistered)
        {
            // Unregister broadcast listener
            mStateReceiverRegistered = false;
            mContext.unregisterReceiver(mStateReceiver);
        }
        // Close failures are ignored, and the field is nulled either way, so later calls and
        // callbacks treat the proxy as gone.
        if (mHeadset != null)
        {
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
    public String[] getBondedDevices()
    {
        BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
        // Null, not an empty array, comes back when there is no adapter or no bonded set.
        if (bluetoothAdapter == null)
            return null;

        Set<BluetoothDevice> bondedDevicesSet = bluetoothAdapter.getBondedDevices();
        if (bondedDevicesSet == null)
            return null;

        String[] bondedDevicesList = new String[bondedDevicesSet.size()];
        int bondedDeviceIndex = 0;
        for (BluetoothDevice bluetoothDevice : bondedDevicesSet)
        {
            String bondedDeviceName = bluetoothDevice.getName();
            // Unnamed devices are listed by address; for instance, a set of three devices with one
            // unnamed gives three entries, two names and one address, in set order.
            if (bondedDeviceName == null)
            {
                bondedDeviceName = bluetoothDevice.getAddress();
            }
            bondedDevicesList[bondedDeviceIndex++] = bondedDeviceName;
        }
        
        return bondedDevicesList;
    }
}
