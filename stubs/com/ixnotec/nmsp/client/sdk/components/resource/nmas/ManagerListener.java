// Stand-in for the NMSP client library's manager listener: how the gateway connection went.
package com.ixnotec.nmsp.client.sdk.components.resource.nmas;

public interface ManagerListener {
    void connected(String sessionId);

    /** The gateway refused or lost the connection; reason is one of Manager's REASON_ values. */
    void disconnected(short reason);
}
