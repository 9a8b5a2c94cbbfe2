package com.ixnotec.dragon.toolkit.cloudservices;

import com.ixnotec.dragon.toolkit.core.data.Data;

/**
 * What the cloud returned for a transaction: the result dictionary of the command.
 */
public class TransactionResult {

    private final Data.Dictionary _contents;

    public TransactionResult(Data.Dictionary contents) {
        // Null when the server's answer had no dictionary.
        _contents = contents;
    }

    public Data.Dictionary getContents() {
        return _contents;
    }

    @Override
    public String toString() {
        return "TransactionResult [" + _contents + "]";
    }
}
