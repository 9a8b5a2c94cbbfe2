/*
 * Follows a Bluetooth headset's connection and audio state through the legacy headset proxy alone,
 * without AudioManager, and reports changes to a HeadsetStateListener. createHeadset builds the
 * proxy with a service listener that is made once and seeds the headset flag when the service
 * binds. The receiver for the two headset actions in createFilter then keeps the headset and audio
 * flags current and reports only changes. Whether audio goes over Bluetooth depends on
 * AndroidVersion.USE_MUSIC_STREAM_FOR_BLUETOOTH: when it is set, playback uses the music stream
 * and the SCO calls do nothing; otherwise the Bluetooth stream is used, and voice recognition on
 * the headset starts and stops the link.
 */
package com.ixnotec.dragon.toolkit.audio.bluetooth.impl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.Set;

class Bluetooth_2_0 extends Bluetooth {
	
	/**
	 * Assigned by createHeadset and cleared by close; the SCO methods and the service callback
	 * each check it for null.
	 */
	private BluetoothHeadsetLegacy mHeadset;
	private BluetoothHeadsetLegacy.ServiceListener mServiceListener;
	private BroadcastReceiver mStateReceiver;
	
	public Bluetooth_2_0(Context context, HeadsetStateListener listener) {
		super(context, listener);
	}

	@Override
	public int getHeadsetState() {
        // 1 when the cached flag says connected, 0 otherwise.
        return mHeadsetConnected ? 1 : 0;
    }
    
	@Override
	protected void createHeadset() {
        mHeadset = new BluetoothHeadsetLegacy(mContext, getServiceListener());
	}

	/*** service listener ***/
    private BluetoothHeadsetLegacy.ServiceListener getServiceListener()
    {
        // Made once, so every proxy from createHeadset reports to the same listener object.
        if (mServiceListener == null)
        {
            mServiceListener = new BluetoothHeadsetLegacy.ServiceListener() {
                @Override
                public void onServiceConnected() {
                    LOGD("BluetoothHeadset service connected");
                    
                    // Null before createHeadset has assigned the proxy or after close; the
                    // listener gets false and mServiceConnected is not touched.
                    if (mHeadset == null)
                    {
                        // No headset proxy, which means that there 
                        // is no headset to connect
                        if (mListener != null)
                            mListener.onServiceConnected(false);
                        
                        return;
                    }
                    
                    // Connected
                    mServiceConnected = true;
                    
                    // Seeds the cached flag from the proxy at bind time; from then on only state
                    // broadcasts change it.
                    mHeadsetConnected = mHeadset.getState() == BluetoothHeadsetLegacy.STATE_CONNECTED;
                    if (null != mListener)
                    {   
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
                    
                    // Cleared only after the listener has been told, so it still reads true during
                    // that callback.
                    mServiceConnected = false;
                }
            };
        }
        
        return mServiceListener;
    }
    
    @Override
	protected BroadcastReceiver getStateReceiver() 
    {
        if (mStateReceiver == null)
        {
            mStateReceiver = new BroadcastReceiver() 
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    String action = intent.getAction();

                    if (action.equals(BluetoothHeadsetLegacy.ACTION_STATE_CHANGED))
                    {
                    	// A missing extra yields -1, which counts as not connected.
                    	int state = intent.getIntExtra(BluetoothHeadsetLegacy.EXTRA_STATE, -1);
                    	LOGD("Bluetooth state changed: " + state);
                    	boolean connected = state == BluetoothHeadsetLegacy.STATE_CONNECTED;
                    	if (mHeadsetConnected != connected) 
                    	{
                    		mHeadsetConnected = connected;
                    		if (null != mListener)
                    			mListener.onConnectionStateChanged(getHeadsetState());
                    	}
                    }
                    else if (action.equals(BluetoothHeadsetLegacy.ACTION_AUDIO_STATE_CHANGED))
                    {
                        int state = intent.getIntExtra(BluetoothHeadsetLegacy.EXTRA_AUDIO_STATE, -1);
                        LOGD("Bluetooth audio state changed: " + state);
                        // Only connected and disconnected update the audio flag; -1 from a missing
                        // extra and any other value are ignored, so mAudioConnected keeps its last
                        // value.
                        if (state == BluetoothHeadsetLegacy.AUDIO_STATE_CONNECTED || 
                        	state == BluetoothHeadsetLegacy.AUDIO_STATE_DISCONNECTED)
                        {
                            boolean connected = state == BluetoothHeadsetLegacy.AUDIO_STATE_CONNECTED;
                            // Unchanged states are not reported again.
                            if (mAudioConnected != connected) 
                            {
                                mAudioConnected = connected;
                                if (null != mListener)
                                    mListener.onAudioStateChanged(getAudioState());
                            }
                        }                    
                    }                    
                }
            };
        }
        
        return mStateReceiver;
    }

	@Override
    protected IntentFilter createFilter()
    {
        // Uses the headset's own audio-state action, which matches the second branch of onReceive,
        // rather than an AudioManager action.
        IntentFilter filter = new IntentFilter(BluetoothHeadsetLegacy.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothHeadsetLegacy.ACTION_AUDIO_STATE_CHANGED);
        return filter;
    }

    @Override
	public int getAudioState() {
        return mAudioConnected ? 1 : 0;
    }

    @Override
	public int getPlaybackStream() {
        // With the flag set, playback goes to the music stream and Bluetooth audio is not used;
        // otherwise it goes to the Bluetooth stream.
        if (AndroidVersion.USE_MUSIC_STREAM_FOR_BLUETOOTH)
        	return Audio.MUSIC_STREAM;
        else
        	return Audio.BLUETOOTH_STREAM;
    }

    @Override
	public int getRecordingSource() {
        return Audio.DEFAULT_AUDIO_SOURCE;
    }

    @Override
	public boolean startBluetoothSco() {
    	// Starting voice recognition on the headset is what opens the audio link here; it is
    	// skipped under the music-stream setting or with no proxy, and true is returned in every
    	// case.
    	if (!AndroidVersion.USE_MUSIC_STREAM_FOR_BLUETOOTH && mHeadset != null)
        	mHeadset.startVoiceRecognition();
		return true;
    }

    @Override
	public void stopBluetoothSco() {
    	// Mirrors startBluetoothSco: nothing happens under the music-stream setting or without a
    	// proxy.
    	if (!AndroidVersion.USE_MUSIC_STREAM_FOR_BLUETOOTH && mHeadset != null)
    		mHeadset.stopVoiceRecognition();
    }
    
    @Override
	public void close() {
        // The flag is cleared before unregistering, so a second close does not unregister again.
        if (mStateReceiverRegistered) {
            // Unregister broadcast listener
            mStateReceiverRegistered = false;
            mContext.unregisterReceiver(mStateReceiver);
        }
        // Errors from the proxy's close are swallowed and the field is nulled anyway, so a repeat
        // close skips this block.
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
	public String[] getBondedDevices()
    {
        BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
        // Returns null rather than an empty array when there is no adapter or no bonded set.
        if (bluetoothAdapter == null)
            return null;

        Set<BluetoothDevice> bondedDevicesSet = bluetoothAdapter.getBondedDevices();
        if (bondedDevicesSet == null)
            return null;

        // Sized to the set, so an empty set gives a zero-length array; each slot holds the device
        // name or, when that is null, its address.
        String[] bondedDevicesList = new String[bondedDevicesSet.size()];
        int bondedDeviceIndex = 0;
        for (BluetoothDevice bluetoothDevice : bondedDevicesSet)
        {
            String bondedDeviceName = bluetoothDevice.getName();
            if (bondedDeviceName == null)
            {
                bondedDeviceName = bluetoothDevice.getAddress();
            }
            bondedDevicesList[bondedDeviceIndex++] = bondedDeviceName;
        }
        
        return bondedDevicesList;
    }
}
