/*
 * Describes why a hybrid TTS request ended without success: the cloud transaction error, which may
 * be null, and whether the request was reported as canceled.
 */
package com.ixnotec.dragon.toolkit.hybrid;

import com.ixnotec.dragon.toolkit.cloudservices.TransactionError;

public final class HybridTtsError {

    HybridTtsError(TransactionError transactionError, boolean canceled){
        _transactionError = transactionError;
        _canceled = canceled;
    }

    private final TransactionError _transactionError;
    private final boolean _canceled;

    /**
     * @return The cloud transaction error, may be null
     */
    public TransactionError getTransactionError() {
        return _transactionError;
    }

    public boolean isCanceled() {
        return _canceled;
    }
}
