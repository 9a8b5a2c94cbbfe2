// Stand-in for the NMSP client library's manager: the connection to the gateway that NMAS resources run on.
package com.ixnotec.nmsp.client.sdk.components.resource.nmas;

import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

/**
 * Connects to the in-process {@link SpeechServer}, which accepts only its own address and an app
 * id and key; the outcome is posted to the listener on the looper of the creating thread.
 */
public class Manager {

    /** No speech server listens at the gateway address. */
    public static final short REASON_UNREACHABLE = 1;
    /** The app id or key is missing. */
    public static final short REASON_UNAUTHORIZED = 2;

    /** 0 when connected, else the reason of the refusal. */
    final short refusal;

    public Manager(String gwHost, int gwPort, String appId, byte[] appKey, final ManagerListener listener) {
        refusal = SpeechServer.refusal(gwHost, gwPort, appId, appKey);
        final String sessionId = UUID.randomUUID().toString();
        Looper looper = Looper.myLooper();
        new Handler(looper != null ? looper : Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (refusal == 0) {
                    listener.connected(sessionId);
                } else {
                    listener.disconnected(refusal);
                }
            }
        });
    }
}
