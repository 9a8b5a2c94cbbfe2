// Stand-in for the NMSP client library's ResourceUtil: device identity and platform facts.
package com.ixnotec.nmsp.client.sdk.components.general;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.security.MessageDigest;

public class ResourceUtil {

    private static final int BM_IMEI = 0x0001;
    private static final int BM_SERIAL = 0x0002;
    private static final int BM_MAC = 0x0004;
    private static final int BM_ANDROIDID = 0x0008;

    /**
     * A device id: the SHA-1 (hex) of the identifiers the flag selects, so the same device and flag
     * always give the same id, and another device or another flag another one.
     */
    public static String getNuanceID(Object nativeContext, int flag) {
        StringBuilder sb = new StringBuilder();
        Context context = (nativeContext instanceof Context) ? (Context) nativeContext : null;
        if ((flag & BM_IMEI) != 0) {
            // No telephony identity is read; the device's fingerprint stands for it.
            sb.append("imei:").append(Build.FINGERPRINT).append(';');
        }
        if ((flag & BM_SERIAL) != 0) {
            sb.append("serial:").append(Build.SERIAL).append(';');
        }
        if ((flag & BM_MAC) != 0) {
            sb.append("mac:").append(Build.BOARD).append('/').append(Build.HARDWARE).append(';');
        }
        if ((flag & BM_ANDROIDID) != 0 && context != null) {
            sb.append("aid:").append(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)).append(';');
        }
        sb.append("flag:").append(flag);
        return sha1Hex(sb.toString());
    }

    public static String getNuanceID(Object nativeContext) {
        return getNuanceID(nativeContext, BM_IMEI | BM_SERIAL | BM_MAC | BM_ANDROIDID);
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getOSType() {
        return "Android";
    }

    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    private static String sha1Hex(String s) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-1").digest(s.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : d) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            return Integer.toHexString(s.hashCode());
        }
    }
}
