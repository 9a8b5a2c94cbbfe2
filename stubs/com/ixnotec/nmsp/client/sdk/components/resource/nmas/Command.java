// Stand-in for the NMSP client library's NMAS command: params go to the server, end() closes it.
package com.ixnotec.nmsp.client.sdk.components.resource.nmas;

public interface Command {
    void sendParam(Parameter param);

    void end();
}
