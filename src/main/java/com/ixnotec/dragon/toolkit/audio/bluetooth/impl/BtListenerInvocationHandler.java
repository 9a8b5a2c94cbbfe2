package com.ixnotec.dragon.toolkit.audio.bluetooth.impl;

import android.util.Log;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * InvocationHandler that dispatches calls made on a dynamic listener proxy
 * to a BtServiceListener.
 *
 * onServiceConnected() and onServiceDisconnected() are forwarded with their
 * arguments wrapped in BtServiceListenerParams; any other method is invoked
 * on the listener directly.
 */
public class BtListenerInvocationHandler implements InvocationHandler {
    /**
     * When true, every proxy call and every reflective failure is logged.
     */
    public static final boolean DEBUG = true;
    public static final String TAG = "BtListenerInvocationHandler";

    protected BtServiceListener mBtServiceListener;

    public BtListenerInvocationHandler(BtServiceListener listener) {
        mBtServiceListener = listener;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        if(DEBUG) Log.d(TAG, TAG + ".invoke() " + "mBtServiceListener = " + mBtServiceListener + " method = " + method);

        // Calls with no method or no listener are dropped and return null.
        if (method != null && mBtServiceListener != null) {
            // Methods are matched by name only, so any overload named onServiceConnected or
            // onServiceDisconnected is routed here whatever its parameters.
            if (method.getName().equals("onServiceConnected")) {
                // The raw args are wrapped so the listener sees the profile and proxy without
                // depending on the platform listener interface.
                mBtServiceListener.onServiceConnected(new BtServiceListenerParams(args));
            } else if (method.getName().equals("onServiceDisconnected")) {
                mBtServiceListener.onServiceDisconnected(new BtServiceListenerParams(args));
            } else {
                try {
                    // Other calls are invoked on the listener itself and return its result; failures
                    // are logged, not rethrown, and the proxy call then returns null.
                    return method.invoke(mBtServiceListener, args);
                } catch (IllegalAccessException e) {
                    if(DEBUG) Log.e(TAG, "ListenerInvocationHandler.invoke() " + "IllegalAccessException calling " + method, e);
                } catch (InvocationTargetException e) {
                    if(DEBUG) Log.e(TAG, "ListenerInvocationHandler.invoke() " + "InvocationTargetException calling " + method, e);
                }
            }
        }

        // Otherwise returns null, so proxied methods should return void or an object type; a
        // primitive return would fail in the proxy.
        return null;
    }
}
