/*
 * Wraps the Android headset profile through reflection: a static initializer resolves headset and
 * adapter methods and copies the profile's constants into public fields, and each instance asks
 * the default adapter for a profile proxy in its constructor. A dynamic proxy implementing the
 * platform's service listener receives the profile object, stores it in mBluetoothHeadset and
 * posts success, failure or disconnect to the caller's ServiceListener through a Handler. The
 * other methods invoke a cached Method on that stored object, so they only do real work after
 * onServiceConnected(true) arrives. Failures inside them are printed and turned into false, null
 * or a disconnected state.
 */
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

/**
 * Reflection-based wrapper around the BluetoothProfile headset API, obtained through
 * BluetoothAdapter.getProfileProxy().
 */
public class BluetoothHeadset {
    private static final String TAG = "BluetoothHeadset";

    // Class names looked up by reflection
    protected static final String PROFILE_CLASSNAME = "android.bluetooth.BluetoothProfile";
    protected static final String HEADSET_CLASSNAME = "android.bluetooth.BluetoothHeadset";
    protected static final String LISTENER_CLASSNAME = "android.bluetooth.BluetoothProfile$ServiceListener";
    protected static final String DEVICE_CLASSNAME = "android.bluetooth.BluetoothDevice";
    protected static final String ADAPTER_CLASSNAME = "android.bluetooth.BluetoothAdapter";

    /**
     * Interface that the dynamic proxy in the constructor implements; getProfileProxy expects an
     * instance of it as its listener argument.
     */
    private static final Class<?> sServiceListenerClass;
    /**
     * Value of BluetoothProfile.HEADSET, used both when opening the proxy in the constructor and
     * when closing it in close().
     */
    private static final int sProfile;

    /**
     * Copied from the platform classes so callers can match broadcast intents and compare
     * getState() results without compiling against those classes.
     */
    public static final String ACTION_STATE_CHANGED;
    public static final String ACTION_AUDIO_STATE_CHANGED;
    public static final String EXTRA_STATE;
    public static final String EXTRA_AUDIO_STATE;
    public static final int STATE_DISCONNECTED;
    public static final int STATE_CONNECTING;
    public static final int STATE_CONNECTED;
    public static final int AUDIO_STATE_DISCONNECTED;
    public static final int AUDIO_STATE_CONNECTED;
    public static final int AUDIO_STATE_CONNECTING;


    /**
     * Resolved once per class load and shared by all instances; each is invoked with the
     * per-instance profile object as its target.
     */
    private static final Method sGetConnectionState;
    private static final Method sGetCurrentHeadset;
    private static final Method sConnectHeadset;
    private static final Method sDisconnectHeadset;


    private static final Method sStartVoiceRecognition;
    private static final Method sStopVoiceRecognition;

    private static final Method sGetProfileProxy;
    private static final Method sCloseProfileProxy;

    static {
        Reflection r = new Reflection();

        final Class<?> profileClass = r.getClassForName(PROFILE_CLASSNAME);
        final Class<?> headsetClass = r.getClassForName(HEADSET_CLASSNAME);
        final Class<?> listenerClass = r.getClassForName(LISTENER_CLASSNAME);
        sGetConnectionState = r.getMethod(headsetClass,
                "getConnectionState", BluetoothDevice.class);
        sGetCurrentHeadset = r.getMethod(headsetClass,
                "getConnectedDevices");
        sConnectHeadset = r.getMethod(headsetClass,
                "connect", BluetoothDevice.class);
        sDisconnectHeadset = r.getMethod(headsetClass,
                "disconnect", BluetoothDevice.class);
        sStartVoiceRecognition = ReflectionFactory.getMethodFromStrings(HEADSET_CLASSNAME,
                "startVoiceRecognition", DEVICE_CLASSNAME);
        sStopVoiceRecognition = ReflectionFactory.getMethodFromStrings(HEADSET_CLASSNAME,
                "stopVoiceRecognition", DEVICE_CLASSNAME);
        sGetProfileProxy = ReflectionFactory.getMethodFromStrings(ADAPTER_CLASSNAME,
                "getProfileProxy", "android.content.Context", LISTENER_CLASSNAME, "int");
        sCloseProfileProxy = ReflectionFactory.getMethod(ADAPTER_CLASSNAME,
            "closeProfileProxy", int.class, profileClass);
        sServiceListenerClass = listenerClass;
        // The cast and unboxing to int need each reflected value to be a non-null Integer, or
        // class initialization fails.
        sProfile = (Integer) r.getFieldValue(profileClass, "HEADSET");
        ACTION_STATE_CHANGED = (String) r.getFieldValue(headsetClass, "ACTION_CONNECTION_STATE_CHANGED");
        ACTION_AUDIO_STATE_CHANGED =
        (String) r.getFieldValue(headsetClass, "ACTION_AUDIO_STATE_CHANGED");
        EXTRA_STATE = (String) r.getFieldValue(headsetClass, "EXTRA_STATE");
        EXTRA_AUDIO_STATE = (String) r.getFieldValue(headsetClass, "EXTRA_STATE");
        STATE_DISCONNECTED = (Integer) r.getFieldValue(profileClass, "STATE_DISCONNECTED");
        STATE_CONNECTING = (Integer) r.getFieldValue(profileClass, "STATE_CONNECTING");
        STATE_CONNECTED = (Integer) r.getFieldValue(profileClass, "STATE_CONNECTED");
        AUDIO_STATE_DISCONNECTED =
        (Integer) r.getFieldValue(headsetClass, "STATE_AUDIO_DISCONNECTED");
        AUDIO_STATE_CONNECTED = (Integer) r.getFieldValue(headsetClass, "STATE_AUDIO_CONNECTED");
        AUDIO_STATE_CONNECTING =  (Integer) r.getFieldValue(headsetClass, "STATE_AUDIO_CONNECTING");
    }

    private static final String ON_SERVICE_CONNECTED = "onServiceConnected";
    private static final String ON_SERVICE_DISCONNECTED = "onServiceDisconnected";

    public static interface ServiceListener {
        public void onServiceConnected(boolean isConnected);

        public void onServiceDisconnected();
    }

    /**
     * Profile object handed over in onServiceConnected; null until the service connects and again
     * after it disconnects, which the getters check before calling into it.
     */
    private Object mBluetoothHeadset;
    /**
     * The no-argument constructor binds this Handler to the Looper of the thread that builds the
     * object, so listener callbacks run on that thread and it needs a Looper.
     */
    Handler mHandler = new Handler();


    /**
     * Pre-built runnables let the proxy callback hand work to mHandler; each one only forwards to
     * mServiceListener.
     */
    private Runnable mOnServiceConnectedSuccess = new Runnable() {
        @Override
        public void run() {
            mServiceListener.onServiceConnected(true);
        }
    };

    private Runnable mOnServiceConnectedFailure = new Runnable() {
        @Override
        public void run() {
            mServiceListener.onServiceConnected(false);
        }
    };

    private Runnable mOnServiceDisconnected = new Runnable() {
        @Override
        public void run() {
            mServiceListener.onServiceDisconnected();
        }
    };
    private BluetoothAdapter mAdapter;
    private ServiceListener mServiceListener;

    public BluetoothHeadset(Context context, final ServiceListener listener) {
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        mServiceListener = listener;

        // The platform listener type is only reachable by reflection, so a dynamic proxy stands in
        // for it; the handler dispatches on method name and returns null for every call.
        Object profileListener = Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class[] {sServiceListenerClass},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args)
                    throws Throwable {
                        Log.i(TAG, "onService_Callback: method.getName() is <" +
                              method.getName() + ">");

                        if (method.getName().equals(ON_SERVICE_CONNECTED)) {
                            // In the platform callback onServiceConnected(int profile,
                            // BluetoothProfile proxy) the profile object is the second argument.
                            mBluetoothHeadset = args[1];
                            Log.i(TAG, "onServiceConnected: mBluetoothHeadset<" +
                                  mBluetoothHeadset + ">");
                            // A null profile object is still reported, as
                            // onServiceConnected(false), so the listener always hears an outcome.
                            if (mBluetoothHeadset != null) {
                                mHandler.post(mOnServiceConnectedSuccess);
                            } else {
                                mHandler.post(mOnServiceConnectedFailure);
                            }
                        } else if (method.getName().equals(ON_SERVICE_DISCONNECTED)) {
                            mBluetoothHeadset = null;
                            Log.i(TAG, "onServiceDisconnected: mBluetoothHeadset<" +
                                  mBluetoothHeadset + ">");
                            mHandler.post(mOnServiceDisconnected);
                        }

                        return null;
                    }
                });

        try {
            // A missing adapter or a false return from getProfileProxy makes construction fail
            // with a RuntimeException, so no instance exists without a pending proxy request.
            if (mAdapter == null
                    || !(Boolean) sGetProfileProxy.invoke(mAdapter, context, profileListener, sProfile)) {
                throw new RuntimeException("Failed to get BT profile proxy");
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException("IllegalAccessException calling sGetProfileProxy");
        } catch (InvocationTargetException e) {
            throw new RuntimeException("InvocationTargetException calling sGetProfileProxy");
        }
    }

    /**
     * Before the service connects the target is null, and invoking an instance method on a null
     * target throws NullPointerException, which the catch turns into false.
     */
    public boolean connectHeadset(BluetoothDevice headset) {
        boolean retval = false;

        try {
            if (sConnectHeadset != null) {
                retval = (Boolean) sConnectHeadset.invoke(mBluetoothHeadset, headset);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retval;
    }

    /**
     * The cached disconnect method takes a device, so the first connected device is passed.
     */
    public void disconnectHeadset() {
        try {
            if (sDisconnectHeadset != null) {
                sDisconnectHeadset.invoke(mBluetoothHeadset, getConnectedDevice());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void disconnectHeadset(BluetoothDevice device) {
        try {
            if (sDisconnectHeadset != null) {
                sDisconnectHeadset.invoke(mBluetoothHeadset, device);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the first entry of getConnectedDevices(), or null when the service is not connected,
     * the list is empty or the call fails; with two devices connected only the first is reported.
     */
    public BluetoothDevice getConnectedDevice() {
        BluetoothDevice device = null;

        try {
            if ((mBluetoothHeadset != null) && (sGetCurrentHeadset != null)) {
                List<?> deviceList = (List<?>) sGetCurrentHeadset.invoke(mBluetoothHeadset);
                if (deviceList != null && deviceList.size() > 0)
                    device = (BluetoothDevice) deviceList.get(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return device;
    }

    /**
     * Queries the connection state of the device from getConnectedDevice(); with no service or no
     * device no framework call is made and STATE_DISCONNECTED is returned, and a failing call
     * leaves that default too.
     */
    public int getState() {
        int retval = STATE_DISCONNECTED;
        BluetoothDevice device = null;

        try {
            device = getConnectedDevice();
            if ((mBluetoothHeadset != null) && (device != null)) {
                retval = (Integer) sGetConnectionState.invoke(mBluetoothHeadset, device);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i(TAG, "getState: state = <" + retval + ">, device = <" +
          ((device != null) ? device.getName() : null) + ">, mBluetoothHeadset = <" +
          mBluetoothHeadset + ">");
        return retval;
    }

    /**
     * Targets the first connected device, which is null when none is connected; any failure,
     * including an unresolved method, yields false.
     */
    public boolean startVoiceRecognition() {
        try {
            return (Boolean) sStartVoiceRecognition.invoke(
                mBluetoothHeadset, getConnectedDevice());
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean stopVoiceRecognition() {
        try {
            return (Boolean) sStopVoiceRecognition.invoke(
                mBluetoothHeadset, getConnectedDevice());
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Releases the profile proxy through BluetoothAdapter.closeProfileProxy with the headset
     * profile value; skipped when the service never connected or there is no adapter.
     */
    public void close() {
        Log.d(TAG, "close()");
        try {
            if ((mBluetoothHeadset != null) && (mAdapter != null)) {
                Log.d(TAG, "close(), calling closeProfileProxy()");
                sCloseProfileProxy.invoke(mAdapter, sProfile, mBluetoothHeadset);
            }
        }
        catch (Exception e) {
            Log.d(TAG, "close(), exception()");
            e.printStackTrace();
        }
    }
}
