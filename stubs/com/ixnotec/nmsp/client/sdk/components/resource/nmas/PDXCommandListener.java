// Stand-in for the NMSP client library's command listener.
package com.ixnotec.nmsp.client.sdk.components.resource.nmas;

public interface PDXCommandListener {
    /** The connection to the server was lost while the command was running. */
    short REMOTE_DISCONNECTION = 1;
    /** The server did not answer within the command's timeout. */
    short TIMED_OUT_WAITING_FOR_RESULT = 2;

    void PDXCommandEvent(short event);

    void PDXQueryErrorReturned(QueryError error);

    void PDXQueryResultReturned(QueryResult result);

    void PDXQueryRetryReturned(QueryRetry retry);
}
