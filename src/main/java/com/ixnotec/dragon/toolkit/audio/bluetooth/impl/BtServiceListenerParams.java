/*
 * Unpacks a listener call's argument array, taking the first element as the profile and the second
 * as the proxy. Absent arguments leave profile 0 and proxy null.
 */
package com.ixnotec.dragon.toolkit.audio.bluetooth.impl;

public class BtServiceListenerParams {
    private int mProfile;
    private Object mProxy;

    BtServiceListenerParams(Object... args) {
        if (args != null) {
            if (args.length > 1) {
                mProxy = args[1];
            }
            if (args.length > 0) {
                // The cast unboxes, so a null or non-Integer first argument throws.
                mProfile = (Integer)args[0];
            }
        }
    }

    public int getProfile() {
        return mProfile;
    }

    public Object getProxy() {
        return mProxy;
    }

    @Override
    public String toString() {
        return "BtServiceListenerParams{" + mProfile + ", " + mProxy + "}";
    }
}
