package com.ixnotec.speechkit;

import com.ixnotec.dragon.toolkit.cloudservices.TransactionError;

/**
 * A base exception class used by the Transaction start methods.
 * This exception should be caught for proper user error handling.
 */
public class RecognitionException extends TransactionException {

    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     *
     * @param message error message as a String
     */
    public RecognitionException(String message) {
        super(message);
    }

    /**
     * Constructor.
     *
     * @param message error message as a String
     * @param te TransactionError that caused this exception, may be null
     */
    public RecognitionException(String message, TransactionError te) {
        // RecogTransaction passes a null te when the cloud error is not of type 0, so handlers
        // must allow for a null te.
        super(message, te);
    }
}
