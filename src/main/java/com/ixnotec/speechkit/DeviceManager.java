package com.ixnotec.speechkit;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.ixnotec.dragon.toolkit.audio.bluetooth.BluetoothListener;
import com.ixnotec.dragon.toolkit.audio.bluetooth.BluetoothManager;

/**
 * Singleton class to manage Android device detail.
 * <p>
 * Among other things, this class manages recording devices like Bluetooth headsets.
 *
 */

class DeviceManager {
	private static String TAG = "DeviceManager";
		
    private static DeviceManager instance;

    // flag to identify that the Initialization of BT is done or cancelled.
    private boolean _btInitCalled;
    private boolean _btIsInitialized;

    // number of active users of Bluetooth support
    private int _bluetoothRefCount = 0;
    
    private DeviceManager() {}
    
    /**
     * Return a singleton instance of DeviceManager. 
     * 
     * Only one instance of DeviceManager should exist.
     * 
     * @return DeviceManager object
     */
    public static DeviceManager getInstance() {
        if (instance == null) {
            instance = new DeviceManager();
        }          
        
        return instance;
    }
    
	/**
	 * Without all three permissions nothing is activated and the reference count is left
	 * unchanged.
	 */
	public void InitializeBluetoothSupport(final Context context) {
		if (isBluetoothPermissionsSet(context)) {
			ActivateBT(context);
		} 
	}

	/**
	 * Check required Bluetooth permissions. 
	 * 
	 * BLUETOOTH_ADMIN, BLUETOOTH, and MODIFY_AUDIO_SETTINGS permissions are required.
	 * 
	 * @param context
	 * @return true if you have all the permissions. 
	 */
	private boolean isBluetoothPermissionsSet(final Context context) {
		// Verify that all the necessary Bluetooth permissions are specified in the app manifest.
		return isPermissionSet(context, Manifest.permission.BLUETOOTH_ADMIN) && 
			isPermissionSet(context, Manifest.permission.BLUETOOTH) &&
			isPermissionSet(context, Manifest.permission.MODIFY_AUDIO_SETTINGS);
	}
	
	/**
	 * Checks for an individual permission
	 * 
	 * @param context
	 * @param permission
	 * @return true if permission is present
	 */
	private boolean isPermissionSet(final Context context, String permission) {
		if (context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_DENIED) {
			Log.e(TAG, String.format("To use BT recording, we need the %s permission", permission)); 			
			return false;
		} else {
			return true;
		}
	}
   
	private void ActivateBT(final Context context) {

        // Counted on every activation, even while initialization is already under way, so each
        // successful InitializeBluetoothSupport needs its own releaseBluetoothSupport call.
        _bluetoothRefCount++;
		if (_btInitCalled) {
			// Do nothing as already called.
		} else {
			BluetoothManager btManager = BluetoothManager.getInstance();
			// Set before initialize starts so that a second activation during the asynchronous
			// init does not initialize again.
			_btInitCalled = true;

			// Start the Bluetooth Manager.
			btManager.initialize(context.getApplicationContext(),new BluetoothListener() {
						
				@Override
				public void onAudioConnected(int userData) {
					Log.i(TAG,"BT Audio Connected.");
				}

				@Override
				public void onAudioDisconnected(int userData) {
					Log.i(TAG,"BT Audio Disconnected.");
				}

				@Override
				public void onDeviceConnected(int device) {
					Log.i(TAG,"BT Device Connected.");
				}

				@Override
				public void onDeviceDisconnected(int device) {
					Log.i(TAG,"BT Device Disconnected.");						
				}

				@Override
				public void onBluetoothInitialized(int userData) {
					Log.i(TAG,"BT Initialized.");
					_btIsInitialized = true;
					// Audio is connected only after the manager reports that it is initialized,
					// and only if a user still holds Bluetooth support; otherwise it is released.
					if (_bluetoothRefCount > 0) {
						BluetoothManager.getInstance().connectAudio();
					} else {
						BluetoothManager.getInstance().release();
					}
				}

				@Override
				public void onBluetoothReleased(int userData) {
					Log.i(TAG,"BT Released.");
					_btIsInitialized = false;
					// Clearing both flags lets the next ActivateBT call run a fresh initialize.
					_btInitCalled = false;
				}
			});
		}
	}
	
	/**
	 * Deactivates Bluetooth
	 */
	public void releaseBluetoothSupport() {
		_bluetoothRefCount--;
		// Release happens only when the last user leaves and the init callback has already
		// arrived. If the count reaches zero before onBluetoothInitialized, the init callback
		// sends the release instead.
		if (_btIsInitialized && _bluetoothRefCount == 0){
		   BluetoothManager.getInstance().release();
		}
	}
}
