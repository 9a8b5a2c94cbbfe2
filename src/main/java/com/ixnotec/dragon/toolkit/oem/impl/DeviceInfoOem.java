/*
 * Answers device and app questions from the Android Context behind an NMTContext: carrier name,
 * active network type, app label, secure device id, platform name and package name. Nothing is
 * cached, and the answers come from fresh system-service and package-manager queries. A missing
 * service or missing info gives null.
 */
package com.ixnotec.dragon.toolkit.oem.impl;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.ixnotec.dragon.toolkit.oem.api.DeviceInfo;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.NMTContext;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

import java.nio.charset.Charset;

/**
 * DeviceInfo read from the Android system services of the context; each answer is read again on
 * each call.
 */
public class DeviceInfoOem implements DeviceInfo {

    private final Context _context;

    private DeviceInfoOem(Context context) {
        _context = context;
    }

    public static DeviceInfoOem getDeviceInfoOem(NMTContext context) {
        Checker.checkArgForNull("context", context);
        // The cast assumes the NMTContext wraps an android Context, as ContextOem does; any other
        // native object throws ClassCastException.
        return new DeviceInfoOem((Context) context.getNativeContext());
    }

    @Override
    public String getCarrierName() {
        TelephonyManager tm = (TelephonyManager) _context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm != null ? tm.getNetworkOperatorName() : null;
    }

    @Override
    public String getNetworkType() {
        try {
            ConnectivityManager cm = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
            return info != null ? info.getTypeName() : null;
        } catch (SecurityException e) {
            // Reading the active network needs the network-state permission. Without it, the
            // SecurityException is logged as a warning and the type is reported as null.
            Logger.warn(this, "No permission to read the network state");
            return null;
        }
    }

    @Override
    public String getAppName() {
        ApplicationInfo info = _context.getApplicationInfo();
        if (info == null) {
            return null;
        }
        CharSequence label = _context.getPackageManager().getApplicationLabel(info);
        return label != null ? label.toString() : null;
    }

    @Override
    public String getUid() {
        // Read from secure settings on every call; the settings provider may return null.
        return Settings.Secure.getString(_context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @Override
    public String getPlatform() {
        return "android";
    }

    @Override
    public byte[] getPackageName() {
        String name = _context.getPackageName();
        // Encoded as UTF-8, so a name of n ASCII characters gives n bytes.
        return name != null ? name.getBytes(Charset.forName("UTF-8")) : null;
    }
}
