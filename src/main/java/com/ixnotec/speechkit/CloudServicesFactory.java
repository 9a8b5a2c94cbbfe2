/*
 * Turns a gateway Uri and a hex app key into a CloudServices object. buildServices reads scheme,
 * host, port and user info from the Uri, accepts only the nmsp and nmsps schemes, and turns SSL on
 * only for nmsps. It then decodes the key into bytes and builds a CloudConfig with Speex wideband
 * and 16 kHz PCM audio types before creating the services over an Android context.
 */
package com.ixnotec.speechkit;

import android.content.Context;
import android.net.Uri;

import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.cloudservices.CloudConfig;
import com.ixnotec.dragon.toolkit.cloudservices.CloudServices;
import com.ixnotec.dragon.toolkit.util.Factory2;

class CloudServicesFactory {

    public static final String NMSP_SECURE_GW = "nmsps";
    public static final String NMSP_NON_SECURE_GW = "nmsp";

    private static CloudServicesFactory _instance;

    public static CloudServicesFactory instance() {
        if (_instance == null) {
            _instance = new CloudServicesFactory();
        }

        return _instance;
    }

    private CloudServicesFactory() {
    }

    public CloudServices buildServices(Context androidContext, Uri uri, String appKey) {
        Checker.instance().checkArgForNull("uri", uri);
        Checker.instance().checkArgForNull("appKey", appKey);

        // parse & check the required params
        final String scheme = uri.getScheme();
        final String host = uri.getHost();
        final int port = uri.getPort();
        final String nmaid = uri.getUserInfo();

        Checker.instance().checkArgForNull("scheme", scheme);
        Checker.instance().checkArgForNull("host", host);
        Checker.instance().checkArgForNull("port", port);
        Checker.instance().checkArgForNull("nmaid", nmaid);

        // The comparison is case-sensitive, so a scheme written as NMSPS is rejected.
        if (!scheme.equals(CloudServicesFactory.NMSP_SECURE_GW) && !scheme.equals(CloudServicesFactory.NMSP_NON_SECURE_GW)) {
            final IllegalArgumentException exception = new IllegalArgumentException("scheme must be nmsp:// or nmsps://");
            Logger.instance().error(CloudServicesFactory.class, "scheme must be nmsp:// or nmsps://");
            throw exception;
        }
        
        final boolean useSsl = scheme.equals(CloudServicesFactory.NMSP_SECURE_GW);

        final byte[] appKeyBytes;
        try {
            // An odd-length key makes the last charAt(i + 1) read past the end, which throws
            // StringIndexOutOfBoundsException and is reported here as an invalid app key.
            appKeyBytes = hexStringToByteArray(appKey);
        }
        catch (final StringIndexOutOfBoundsException e) {
            IllegalArgumentException exception = new IllegalArgumentException("Invalid app key");
            Logger.instance().error(Checker.class, "Invalid app key");
            throw exception;
        }

        final CloudConfig.Builder builder = new CloudConfig.Builder(host, port, nmaid, appKeyBytes, AudioType.SPEEX_WB,
                AudioType.PCM_16k, useSsl);
        builder.setSslSettings(false, null, null);
        final CloudConfig cloudConfig = builder.build();

        // create the cloud services objects
        return CloudServices.createCloudServices(Factory2.createNMTContextAndroid(androidContext), cloudConfig);
    }

    /**
     * Each pair of hex characters becomes one byte, high digit first; for "1F", 1 shifted left by
     * 4 gives 16, plus 15 gives 31. Character.digit returns -1 for a non-hex character, and that
     * value is added in without raising an error.
     */
    static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }
}
