package com.ixnotec.speechkit;

import com.ixnotec.dragon.toolkit.cloudservices.TransactionError;

/**
 * Base of the errors a {@link Transaction} reports; may carry the cloud transaction error behind
 * it.
 */
public class TransactionException extends Exception {

    /**
     * Exceptions are Serializable; a fixed id keeps serialized forms readable while the fields
     * stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private final TransactionError _transactionError;

    public TransactionException(String message) {
        // Without a cloud error, getTransactionError returns null.
        this(message, null);
    }

    public TransactionException(String message, TransactionError transactionError) {
        super(message);
        _transactionError = transactionError;
    }

    /**
     * @return The cloud transaction error, or null.
     */
    public TransactionError getTransactionError() {
        return _transactionError;
    }
}
