/*
 * Drives the older headset API, where the headset object is built directly from a constructor
 * taking a Context and a listener, entirely through reflection. The static initializer resolves
 * that constructor, the headset methods and state constants; for getState and disconnectHeadset it
 * first tries a no-argument version and falls back to one taking a BluetoothDevice. The
 * constructor builds a dynamic proxy for the platform listener that reposts connect and disconnect
 * events to the caller's ServiceListener through a Handler, then creates the headset object with
 * it. Other methods invoke cached Methods on that object, printing failures and returning
 * defaults.
 */
package com.ixnotec.dragon.toolkit.audio.bluetooth.impl;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class BluetoothHeadsetLegacy {
    public static final String ACTION_STATE_CHANGED;
    public static final String ACTION_AUDIO_STATE_CHANGED;
    public static final String EXTRA_STATE;
    public static final String EXTRA_AUDIO_STATE;
    public static final int STATE_ERROR;
    public static final int STATE_DISCONNECTED;
    public static final int STATE_CONNECTING;
    public static final int STATE_CONNECTED;
    public static final int AUDIO_STATE_DISCONNECTED;
    public static final int AUDIO_STATE_CONNECTED;

    private static final Constructor<?> sConstructor;
    private static final Method sGetState;
    /**
     * True when only getState(BluetoothDevice) was found; getState() then fetches the current
     * headset first and passes it in.
     */
    private static final boolean sGetStateRequiresDevice;
    private static final Method sGetCurrentHeadset;
    private static final Method sConnectHeadset;
    private static final Method sDisconnectHeadset;
    private static final Method sStartVoiceRecognition;
    private static final Method sStopVoiceRecognition;
    private static final Method sClose;

    private static final Class<?> sServiceListenerClass;

    static {
        Reflection r = new Reflection();
        final Class<?> headsetClass = r.getClassForName("android.bluetooth.BluetoothHeadset");
        final Class<?> listenerClass = r.getClassForName("android.bluetooth.BluetoothHeadset$ServiceListener");

        sConstructor = r.getConstructor(headsetClass, Context.class, listenerClass);
        // A null result here is taken to mean the no-argument version is absent, which triggers
        // the device-taking lookup below.
        Method getStateMethod = r.getMethodOrNull(headsetClass, "getState");
        boolean getStateRequiresDevice = false;
        if (getStateMethod == null) {
            // fall back to the variant that takes a device parameter
            getStateMethod = r.getMethod(headsetClass, "getState", BluetoothDevice.class);
            getStateRequiresDevice = true;
        }
        sGetState = getStateMethod;
        sGetStateRequiresDevice = getStateRequiresDevice;
        sGetCurrentHeadset = r.getMethod(headsetClass, "getCurrentHeadset");
        sConnectHeadset = r.getMethod(headsetClass, "connectHeadset", BluetoothDevice.class);
        // Same fallback as for getState, but no flag records which overload was chosen, so the two
        // disconnectHeadset wrappers pass zero or one argument and depend on it matching.
        Method disconnectHeadsetMethod = r.getMethodOrNull(headsetClass, "disconnectHeadset");
        if (disconnectHeadsetMethod == null) {
            // fall back to the variant that takes a device parameter
            disconnectHeadsetMethod = r.getMethod(headsetClass, "disconnectHeadset", BluetoothDevice.class);
        }
        sDisconnectHeadset = disconnectHeadsetMethod;
        sStartVoiceRecognition = r.getMethod(headsetClass, "startVoiceRecognition");
        sStopVoiceRecognition = r.getMethod(headsetClass, "stopVoiceRecognition");
        sClose = r.getMethod(headsetClass, "close");

        sServiceListenerClass = listenerClass;
        ACTION_STATE_CHANGED = (String) r.getFieldValue(headsetClass, "ACTION_STATE_CHANGED");
        ACTION_AUDIO_STATE_CHANGED = (String) r.getFieldValue(headsetClass, "ACTION_AUDIO_STATE_CHANGED");
        EXTRA_STATE = (String) r.getFieldValue(headsetClass, "EXTRA_STATE");
        EXTRA_AUDIO_STATE = (String) r.getFieldValue(headsetClass, "EXTRA_AUDIO_STATE");
        STATE_ERROR = (Integer) r.getFieldValue(headsetClass, "STATE_ERROR");
        STATE_DISCONNECTED = (Integer) r.getFieldValue(headsetClass, "STATE_DISCONNECTED");
        STATE_CONNECTING = (Integer) r.getFieldValue(headsetClass, "STATE_CONNECTING");
        STATE_CONNECTED = (Integer) r.getFieldValue(headsetClass, "STATE_CONNECTED");
        AUDIO_STATE_DISCONNECTED = (Integer) r.getFieldValue(headsetClass, "AUDIO_STATE_DISCONNECTED");
        AUDIO_STATE_CONNECTED = (Integer) r.getFieldValue(headsetClass, "AUDIO_STATE_CONNECTED");
    }

    private static final String ON_SERVICE_CONNECTED = "onServiceConnected";
    private static final String ON_SERVICE_DISCONNECTED = "onServiceDisconnected";

    public static interface ServiceListener {
        public void onServiceConnected();
        public void onServiceDisconnected();
    }

    /**
     * Built by the constructor rather than delivered in a callback; stays null if reflective
     * construction fails, after which each call fails inside its catch.
     */
    private Object mBluetoothHeadset;
    /**
     * Bound to the Looper of the constructing thread, so listener callbacks run there and that
     * thread needs a Looper.
     */
    Handler mHandler = new Handler();
    private Runnable mOnServiceConnected = new Runnable() {
        @Override
        public void run() {
            mServiceListener.onServiceConnected();
        }
    };

    private Runnable mOnServiceDisconnected = new Runnable() {
        @Override
        public void run() {
            mServiceListener.onServiceDisconnected();
        }
    };
    private ServiceListener mServiceListener;

    public BluetoothHeadsetLegacy(Context context, final ServiceListener listener) {
        mServiceListener = listener;
        // The legacy callback carries no profile object, so the handler only forwards the event by
        // its method name and returns null.
        Object proxy = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{sServiceListenerClass},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method,
                                         Object[] args) throws Throwable {
                        if (method.getName().equals(ON_SERVICE_CONNECTED)) {
                            mHandler.post(mOnServiceConnected);
                        } else if (method.getName().equals(ON_SERVICE_DISCONNECTED)) {
                            mHandler.post(mOnServiceDisconnected);
                        }
                        return null;
                    }
                });
        try {
            // Failures are printed rather than thrown, so the instance exists even without a
            // headset object.
            mBluetoothHeadset = sConstructor.newInstance(context, proxy);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean connectHeadset(BluetoothDevice headset) {
        boolean retval = false;

        try {
            if (sConnectHeadset != null) {
                retval = (Boolean) sConnectHeadset.invoke(mBluetoothHeadset, headset);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return retval;
    }

    public void disconnectHeadset() {
        try {
            if (sDisconnectHeadset != null) {
                sDisconnectHeadset.invoke(mBluetoothHeadset);
            } 
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void disconnectHeadset(BluetoothDevice device) {
        try {
            if (sDisconnectHeadset != null) {
                sDisconnectHeadset.invoke(mBluetoothHeadset, device);
            } 
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * getCurrentHeadset returns a single device, not a list; null when none is connected or the
     * call fails.
     */
    public BluetoothDevice getConnectedDevice() {
        BluetoothDevice device = null;

        try {
            if (sGetCurrentHeadset != null) {
                device = (BluetoothDevice)sGetCurrentHeadset.invoke(mBluetoothHeadset);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return device;
    }

    /**
     * With the device-taking variant the current headset is fetched and passed, possibly null; if
     * either call throws, the initial 0 is returned.
     */
    public int getState() {
        int state = 0;

        try {
            if (sGetStateRequiresDevice) {
                Object device = sGetCurrentHeadset.invoke(mBluetoothHeadset);
                state = (Integer) sGetState.invoke(mBluetoothHeadset, device);
            } else {
                state = (Integer) sGetState.invoke(mBluetoothHeadset);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return state;
    }

    /**
     * The legacy voice recognition calls take no device argument; any failure yields false.
     */
    public boolean startVoiceRecognition() {
        boolean retval = false;

        try {
            retval = (Boolean) sStartVoiceRecognition.invoke(mBluetoothHeadset);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return retval;
    }

    public boolean stopVoiceRecognition() {
        boolean retval = false;

        try {
            retval = (Boolean) sStopVoiceRecognition.invoke(mBluetoothHeadset);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return retval;
    }

    /**
     * Releases the headset object through its own close(); failures, including a null headset, are
     * printed.
     */
    public void close() {
        try {
            sClose.invoke(mBluetoothHeadset);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
