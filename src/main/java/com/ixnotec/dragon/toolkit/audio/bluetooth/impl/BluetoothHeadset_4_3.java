package com.ixnotec.dragon.toolkit.audio.bluetooth.impl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;

/*
 * Reflection-based wrapper around the platform BluetoothHeadset / BluetoothProfile API.
 */
public class BluetoothHeadset_4_3 {

    // implementation of the onServiceConnected() and onServiceDisconnected() callbacks
    
    private static final String TAG = "BluetoothHeadset_4_3";
    private ServiceListener mServiceListener;
    private static final String ON_SERVICE_CONNECTED = "onServiceConnected";
    private static final String ON_SERVICE_DISCONNECTED = "onServiceDisconnected";
    
    
    /**
     * The handler binds to the looper of the constructing thread, so this object must be created
     * on a thread that has a looper, or construction fails.
     */
    Handler mHandler = new Handler(); // bound to the looper of the thread that creates this object
    // posting a Runnable to the above handler runs the listener callbacks on that thread
    private Runnable mOnServiceConnectedSuccess = new Runnable() {
        public void run() { mServiceListener.onServiceConnected(true); }
    };
    private Runnable mOnServiceConnectedFailure = new Runnable() {
        public void run() { mServiceListener.onServiceConnected(false); }
    };
    private Runnable mOnServiceDisconnected = new Runnable() {
        public void run() { mServiceListener.onServiceDisconnected(); }
    };
    
    /* ------------------------------------------------------------------------ */
    /* ---------------------------------- PUBLIC ------------------------------ */
    /* ------------------------------------------------------------------------ */
    
    // broadcast action constants
    public static final String ACTION_STATE_CHANGED;
    public static final String ACTION_AUDIO_STATE_CHANGED;
    
    // extra constants for broadcast intents
    public static final String EXTRA_STATE;
    public static final String EXTRA_AUDIO_STATE;
    
    // connection constants
    public static final int STATE_DISCONNECTED;
    public static final int STATE_CONNECTING;
    public static final int STATE_CONNECTED;
    
    // audio state constants
    public static final int AUDIO_STATE_DISCONNECTED;
    public static final int AUDIO_STATE_CONNECTED;
    public static final int AUDIO_STATE_CONNECTING;
    
    /**
     * Interface for receiving asynchronous notifications of changing {@link BluetoothHeadset}
     * service state.
     *
     */
    public interface ServiceListener {
        /**
         * Called to notify the client when this proxy object has been connected to 
         * the {@link BluetoothHeadset} service.  Clients must wait for this callback
         * before calling {@link BluetoothHeadset} methods.
         * 
         * @param status <code>true</code> if connection has been successfully established
         */
        void onServiceConnected(boolean status);
        
        /**
         * Called to notify the client that this proxy object has been disconnected from 
         * the {@link BluetoothHeadset} service.  Clients must not call
         * {@link BluetoothHeadset} methods after this callback has been invoked.
         */
        void onServiceDisconnected();
    }
	
    /**
     * Creates a {@link BluetoothHeadset} object.
     * Caller should call {@link #close()} to clean up this object when done.
     * @param context handle to current context
     * @param serviceListener object that receives {@link BluetoothHeadset} service status 
     *                        callbacks
     */
    public BluetoothHeadset_4_3(Context context, ServiceListener serviceListener) {
        mServiceListener = serviceListener;

        // register for the onServiceConnected() and onServiceDisconnected() callbacks with a dynamic proxy
        Object listener = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { sServiceListenerClass }, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                Log.i(TAG, "onService_Callback: method.getName() is <" + method.getName() + ">");
                if (method.getName().equals(ON_SERVICE_CONNECTED)) {
                    // In the platform callback, args[0] is the profile id and args[1] is the proxy
                    // object. A null proxy is reported to the listener as a failed connection.
                    mBluetoothHeadset = args[1]; // assign internal reference to the headset instance
                    Log.i(TAG, "onServiceConnected: mBluetoothHeadset<" + mBluetoothHeadset + ">");
                    // The listener is never called directly from the platform callback. It is
                    // always posted to mHandler, so it runs on the constructing thread.
                    if (mBluetoothHeadset != null)
                        mHandler.post(mOnServiceConnectedSuccess);
                    else
                        mHandler.post(mOnServiceConnectedFailure);
                } else if (method.getName().equals(ON_SERVICE_DISCONNECTED)) {
                    // This is cleared before posting, so calls made after disconnect see a null
                    // proxy and fall back to their defaults.
                    mBluetoothHeadset = null;    // release internal reference to the headset instance
                    Log.i(TAG, "onServiceDisconnected: mBluetoothHeadset<" + mBluetoothHeadset + ">");
                    mHandler.post(mOnServiceDisconnected);
                }
                // Both callbacks return void, so null is the only value needed. Any other method
                // invoked on the proxy, such as toString, also returns null.
                return null;
            }
        });
        
        // setup our interface to the platform implementation
        try {
            // A missing adapter and a false result from getProfileProxy both end construction with
            // a RuntimeException. A true result only means a request was made; the proxy arrives
            // later through onServiceConnected.
            if ( !(mAdapter != null && (Boolean)sGetProfileProxy.invoke(mAdapter, context, listener, sProfile)) )
                throw new RuntimeException("Failed to get BT profile proxy");
        } catch (IllegalAccessException e) {
            // The original exception is not chained, so its cause is lost here.
            throw new RuntimeException("IllegalAccessException calling sGetProfileProxy");
        } catch (InvocationTargetException e) {
            throw new RuntimeException("InvocationTargetException calling sGetProfileProxy");
        }
    }
	
	/**
	 * Initiates a connection to a known-to-be-bonded device.
	 * Do not call this with an active connection, otherwise the headset will be
	 * disconnected and re-connected and this can lead to a failed connection
	 * attempt.
	 * 
	 * You should verify that the device is bonded before calling this method.
	 * @param device the device to connect to
	 * @return true if the connection attempt was initiated successfully
	 */
	public boolean connectHeadset(BluetoothDevice device) {
		// Any reflection failure, including calls made before the service connects while the proxy
		// is still null, is swallowed and reported as false.
		boolean status = false;
		try {
		    if (sConnectHeadset != null)
		        status = (Boolean)sConnectHeadset.invoke(mBluetoothHeadset, device);
		} catch (Exception e) { e.printStackTrace(); }
		
		return status;
	}
	
	/**
	 * Disconnect Headset
	 */
	public void disconnectHeadset() {
	    // This reflected method takes a device argument, so the first connected device is passed.
	    try {
	        if (sDisconnectHeadset != null)
	            sDisconnectHeadset.invoke(mBluetoothHeadset, getConnectedDevice());
	    } catch (Exception e) { e.printStackTrace(); }
	}
	
	/**
	 * Disconnect Headset
	 * @param device the device to disconnect from
	 */
	public void disconnectHeadset(BluetoothDevice device) {
	    try {
	        if (sDisconnectHeadset != null)
	            sDisconnectHeadset.invoke(mBluetoothHeadset, device);
	    } catch (Exception e) { e.printStackTrace(); }
	}
	
	/**
	 * Return the first connected {@link BluetoothDevice}.
	 * There should normally only be one at a time.
	 * <p> <b>Note: </b>This only returns the <b>first</b> connected device and
	 * will miss multiple connections.
	 * @return a connected {@link BluetoothDevice} or null if none is connected
	 */
	public BluetoothDevice getConnectedDevice() {
		// Only index 0 is read. With several connected devices, which one is returned depends on
		// the order of the platform list.
		BluetoothDevice device = null;
		
		try {
    		if (mBluetoothHeadset != null && sGetCurrentHeadset != null) {
    		    // invoke getConnectedDevices() method by reflection
    		    List devices = (List)sGetCurrentHeadset.invoke(mBluetoothHeadset);
    		    if (devices != null && devices.size() > 0)
    		        device = (BluetoothDevice)devices.get(0);
    		}
		} catch (Exception e) { e.printStackTrace(); }
		
		return device;
	}
	
	/**
	 * Get the state of the proxied Bluetooth headset connection.
	 * Note: the proxied headset must have been successfully constructed first,
	 * otherwise this will return {@link #STATE_DISCONNECTED}.
	 * @return one of {@link #STATE_CONNECTED}, {@link #STATE_CONNECTING},
	 * {@link #STATE_DISCONNECTED}
	 */
	public int getState() {
	    // With no proxy or no connected device, this always reports STATE_DISCONNECTED, even while
	    // a device is connecting. STATE_CONNECTING can only be seen for the device already in the
	    // connected list.
	    int state = STATE_DISCONNECTED;
	    BluetoothDevice device = null;
	    
	    try {
            device = getConnectedDevice();
            if (mBluetoothHeadset != null && device != null)
                state = (Integer)sGetConnectionState.invoke(mBluetoothHeadset, device);
        } catch (Exception e) { e.printStackTrace(); }
        
	    Log.i(TAG, "getState: state = <" + state + ">, device = <" + (device != null ? device.getName() : null) + ">, mBluetoothHeadset = <" + mBluetoothHeadset + ">");
	    
		return state;
	}
	
	/**
	 * Start bluetooth SCO communication with the proxied headset, if there is
	 * one which is connected. You should wait for the
	 * {@link #ACTION_AUDIO_STATE_CHANGED} broadcast with
	 * {@link #AUDIO_STATE_CONNECTED} before performing audio
	 * I/O over SCO.
	 * @return true if successful, a return value of false indicates that SCO is
	 * not available or there is no established Headset connection.  
	 */
	public boolean startVoiceRecognition() {
	    boolean ok = false;
	    try {
	        // This is not guarded against a null proxy or a null device. Any resulting failure is
	        // caught and yields false.
	        ok = (Boolean)sStartVoiceRecognition.invoke(mBluetoothHeadset, getConnectedDevice());
	    } catch (Exception e) { e.printStackTrace(); }
	    
		return ok;
	}
	
	/**
	 * Disconnect bluetooth SCO communication architecture.
	 */
	public boolean stopVoiceRecognition() {
	    boolean ok = false;
	    try {
	        // This follows the same rules as startVoiceRecognition: failures are printed and
	        // reported as false.
	        ok = (Boolean)sStopVoiceRecognition.invoke(mBluetoothHeadset, getConnectedDevice());
	    } catch (Exception e) { e.printStackTrace(); }
	    
		return ok;
	}
	
	/**
	 * Close the connection to the Bluetooth headset service.
	 * All clients should call this method when done with this proxy/wrapper object.
	 */
	public void close() {
		Log.d(TAG, "close()");
		try {
            // If the service never connected or has already disconnected, nothing is released. A
            // second call after a disconnect is a no-op.
            if (mBluetoothHeadset != null && mAdapter != null) {
                Log.d(TAG, "close(), calling closeProfileProxy()");
                sCloseProfileProxy.invoke(mAdapter, sProfile, mBluetoothHeadset);
            }
        } catch (Exception e) {
            Log.d(TAG, "close(), exception()");
            e.printStackTrace();
        }
	}

	/*
	 * Reference to the platform headset proxy instance, held as a plain Object and
	 * only accessed through reflection.
	 */
    private Object mBluetoothHeadset;
	/**
	 * This is null on hardware without Bluetooth. The constructor then throws, and close does
	 * nothing.
	 */
	private BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
    
    /* ------------------------------------------------------------------------ */
    /* ---------------------------------- PRIVATE ----------------------------- */
    /* ------------------------------------------------------------------------ */

    protected static final String ADAPTER_CLASSNAME = "android.bluetooth.BluetoothAdapter";
    protected static final String HEADSET_CLASSNAME = "android.bluetooth.BluetoothHeadset";
    protected static final String DEVICE_CLASSNAME = "android.bluetooth.BluetoothDevice";
    protected static final String PROFILE_CLASSNAME = "android.bluetooth.BluetoothProfile";
    protected static final String LISTENER_CLASSNAME = "android.bluetooth.BluetoothProfile$ServiceListener";
    
	// static field constants
    // ServiceListener class - needed for dynamic proxy
    private static final Class<?> sServiceListenerClass;
    // BluetoothProfile.HEADSET
    private static final int sProfile;
    
	// static methods
    // adapter methods
    private static final Method sGetProfileProxy;
    private static final Method sCloseProfileProxy;
    // headset methods
    private static final Method sGetCurrentHeadset;
    private static final Method sConnectHeadset;
    private static final Method sDisconnectHeadset;
    private static final Method sGetConnectionState;
    private static final Method sStartVoiceRecognition;
    private static final Method sStopVoiceRecognition;
    
    // ***** statically find all reflection artifacts *****
    static {
        // get all platform classes
        Reflection reflection = new Reflection();
        Class<?> headsetClass = reflection.getClassForName(HEADSET_CLASSNAME);
        Class<?> serviceListenerClass = reflection.getClassForName(LISTENER_CLASSNAME);
        Class<?> profileClass = reflection.getClassForName(PROFILE_CLASSNAME);
        
        // now look up methods and fields only in those classes
        sGetConnectionState = reflection.getMethod(headsetClass, "getConnectionState", BluetoothDevice.class);
        sGetCurrentHeadset = reflection.getMethod(headsetClass, "getConnectedDevices");
        sConnectHeadset = reflection.getMethod(headsetClass, "connect", BluetoothDevice.class);
        sDisconnectHeadset = reflection.getMethod(headsetClass, "disconnect", BluetoothDevice.class);
        // These lookups go by class-name strings rather than Class objects. The reflected methods
        // take one BluetoothDevice argument.
        sStartVoiceRecognition = ReflectionFactory.getMethodFromStrings(HEADSET_CLASSNAME, "startScoUsingVirtualVoiceCall", DEVICE_CLASSNAME);
        sStopVoiceRecognition = ReflectionFactory.getMethodFromStrings(HEADSET_CLASSNAME, "stopScoUsingVirtualVoiceCall", DEVICE_CLASSNAME);
        // Parameter types are matched by name, with "int" naming the primitive type. The order
        // must match invoke in the constructor: context, listener, profile.
        sGetProfileProxy = ReflectionFactory.getMethodFromStrings(ADAPTER_CLASSNAME, "getProfileProxy", "android.content.Context", LISTENER_CLASSNAME, "int");
        sCloseProfileProxy = ReflectionFactory.getMethod(ADAPTER_CLASSNAME, "closeProfileProxy", int.class, profileClass);
        
        // static fields
        sServiceListenerClass = serviceListenerClass;
        // The (Integer) unboxing throws NullPointerException if the field lookup yields null.
        // Inside a static initializer, that makes the class fail to load.
        sProfile = (Integer)reflection.getFieldValue(profileClass, "HEADSET");
        
        ACTION_STATE_CHANGED = (String)reflection.getFieldValue(headsetClass, "ACTION_CONNECTION_STATE_CHANGED");
        ACTION_AUDIO_STATE_CHANGED = (String)reflection.getFieldValue(headsetClass, "ACTION_AUDIO_STATE_CHANGED");
    
        EXTRA_STATE = (String)reflection.getFieldValue(headsetClass, "EXTRA_STATE");
        // This reads the same EXTRA_STATE key as the connection extra, so both broadcasts are read
        // with one key.
        EXTRA_AUDIO_STATE = (String)reflection.getFieldValue(headsetClass, "EXTRA_STATE");
        
        // The connection states come from BluetoothProfile, while the audio states below come from
        // BluetoothHeadset.
        STATE_DISCONNECTED = (Integer)reflection.getFieldValue(profileClass, "STATE_DISCONNECTED");
        STATE_CONNECTING = (Integer)reflection.getFieldValue(profileClass, "STATE_CONNECTING");
        STATE_CONNECTED = (Integer)reflection.getFieldValue(profileClass, "STATE_CONNECTED");
        
        AUDIO_STATE_DISCONNECTED = (Integer)reflection.getFieldValue(headsetClass, "STATE_AUDIO_DISCONNECTED");
        AUDIO_STATE_CONNECTED = (Integer)reflection.getFieldValue(headsetClass, "STATE_AUDIO_CONNECTED");
        AUDIO_STATE_CONNECTING = (Integer)reflection.getFieldValue(headsetClass, "STATE_AUDIO_CONNECTING");
    }
}
