// Stand-in for the NMSP client library's query retry: the server asks the user to try again.
package com.ixnotec.nmsp.client.sdk.components.resource.nmas;

public class QueryRetry {
    /** The audio held no speech. */
    public static final int CAUSE_NO_SPEECH = 1;

    private final int _cause;
    private final String _prompt;
    private final String _name;

    QueryRetry(int cause, String prompt, String name) {
        _cause = cause;
        _prompt = prompt;
        _name = name;
    }

    public int getCause() {
        return _cause;
    }

    public String getPrompt() {
        return _prompt;
    }

    public String getName() {
        return _name;
    }
}
