package com.ixnotec.speechkit;

import com.ixnotec.dragon.toolkit.cloudservices.TransactionError;

/**
 * An error reported by, or on the way to, the speech server.
 */
public class ServerException extends TransactionException {

    /**
     * Fixed so that serialized forms stay compatible.
     */
    private static final long serialVersionUID = 1L;

    public ServerException(String message) {
        super(message);
    }

    /**
     * transactionError carries the transaction's own error detail along with the message.
     */
    public ServerException(String message, TransactionError transactionError) {
        super(message, transactionError);
    }
}
