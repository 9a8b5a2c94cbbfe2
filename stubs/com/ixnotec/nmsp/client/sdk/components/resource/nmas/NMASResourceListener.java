// Stand-in for the NMSP client library's NMAS resource listener.
package com.ixnotec.nmsp.client.sdk.components.resource.nmas;

import com.ixnotec.nmsp.client.sdk.components.core.internal.pdx.PDXDictionary;

import java.util.Vector;

public interface NMASResourceListener {
    void PDXCommandCreated(String sessionId);

    void PDXCreateCommandFailed(short errorCode);

    void getParameterCompleted(short param, Vector values, long tag);

    void getParameterFailed(short param, short reason, long tag);

    void resourceUnloaded(short reason);

    void setParameterCompleted(short param, Vector values, long tag);

    void setParameterFailed(short param, short reason, long tag);

    /** MDS messages are not sent by this stand-in. */
    default void sendMdsMessageStatus(int status, int sequence) {
    }

    default boolean receiveMdsMessageStatus(int status, int sequence, PDXDictionary data) {
        return false;
    }
}
