// Stand-in for the NMSP client library's call-log exception: a committed event takes no more values.
package com.ixnotec.nmsp.client.sdk.components.core.calllog;

public class SessionEventAlreadyCommittedException extends Exception {
    private static final long serialVersionUID = 1L;

    public SessionEventAlreadyCommittedException(String eventName) {
        super("Session event " + eventName + " is already committed");
    }
}
