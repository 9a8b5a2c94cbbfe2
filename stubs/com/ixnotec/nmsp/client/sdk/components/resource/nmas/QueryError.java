// Stand-in for the NMSP client library's query error: the server refused the command.
package com.ixnotec.nmsp.client.sdk.components.resource.nmas;

public class QueryError {
    /** The server does not know the command. */
    public static final int UNKNOWN_COMMAND = 1;
    /** The command's params do not make a valid request. */
    public static final int INVALID_REQUEST = 2;

    private final int _error;
    private final String _description;

    QueryError(int error, String description) {
        _error = error;
        _description = description;
    }

    public int getError() {
        return _error;
    }

    public String getDescription() {
        return _description;
    }
}
