// Stand-in for the NMSP client library's query result: the server's answer dictionary.
package com.ixnotec.nmsp.client.sdk.components.resource.nmas;

import com.ixnotec.nmsp.client.sdk.components.core.pdx.Dictionary;

public class QueryResult {
    private final Dictionary _dictionary;

    QueryResult(Dictionary dictionary) {
        _dictionary = dictionary;
    }

    public Dictionary getDictionary() {
        return _dictionary;
    }
}
