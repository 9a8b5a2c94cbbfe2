/*
 * Sends one named cloud command as a Transaction and reports the outcome to a Listener. send and
 * cancel touch _currentTransaction only inside runnables posted to the main thread handler taken
 * from CloudServices. Each send first cancels any earlier transaction. The transaction listener
 * drops callbacks from any transaction that is no longer current, so only the newest send reaches
 * its listener.
 */
package com.ixnotec.dragon.toolkit.cloudservices;

import com.ixnotec.dragon.toolkit.core.data.Data;
import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

public class CloudSimpleCommand {

    public static interface Listener {
        void onSuccess(TransactionResult result);

        void onError(TransactionError error);
    }

    private final CloudServices _cloud;
    private final NMTHandler _mainThreadHandler;
    private final String _commandName;
    private final Data.Dictionary _commandSettings;

    private Transaction _currentTransaction;

    public CloudSimpleCommand(CloudServices cloudServices, String commandName,
            Data.Dictionary commandSettings) {
        // commandSettings is not checked and may be null.
        Checker.checkArgForNull("cloudServices", cloudServices);
        Checker.checkStringArgForNullOrEmpty("commandName", commandName);

        _cloud = cloudServices;
        _commandName = commandName;
        _commandSettings = commandSettings;

        // Taken once here; every later send and cancel posts through this handler.
        _mainThreadHandler = _cloud.getMainThreadHandler();
    }

    public void send(Listener resultListener) {
        // Uses a default timeout of 10000 ms.
        send(10000, resultListener);
    }

    public void send(final int timeoutMs, final Listener resultListener) {
        
        // Must run in the main thread
        _mainThreadHandler.postToLooper(new Runnable() {

            // postToLooper runs cancel()'s runnable at once, so the previous transaction is
            // cancelled before this runnable installs the new one.
            @Override
            public void run() {
            // cancel any transaction that may already be ongoing
            cancel();
            
            // Create the transaction
            _currentTransaction = new Transaction(_commandName, _commandSettings,
                    new Transaction.Listener() {

                        @Override
                        public void onTransactionStarted(Transaction transaction) {
                            // Not used
                        }

                        @Override
                        public void onTransactionProcessingStarted(Transaction transaction) {
                            // Not used
                        }

                        @Override
                        public void onTransactionIdGenerated(String id) {
                            // Not used
                        }

                        @Override
                        public void onTransactionError(Transaction transaction,
                                TransactionError error) {
                            // A stale or cancelled transaction no longer matches, so its error is
                            // dropped. The field is cleared before the listener is notified, so
                            // the listener can call send again.
                            if (transaction != _currentTransaction)
                                return;
                            _currentTransaction = null;

                            // A null resultListener is allowed; the outcome is then discarded.
                            if (resultListener != null)
                                resultListener.onError(error);
                        }

                        @Override
                        public void onTransactionResult(Transaction transaction,
                                TransactionResult result, boolean hasAudio) {
                            if (transaction != _currentTransaction)
                                return;
                            _currentTransaction = null;

                            if (resultListener != null)
                                resultListener.onSuccess(result);
                        }

                    }, timeoutMs);

            // Send
            _cloud.addTransaction(_currentTransaction, 5);
            // finish() is called straight after queuing, and nothing further is added to this
            // transaction.
            _currentTransaction.finish();
            }});
        
    }

    public void cancel() {
        _mainThreadHandler.postToLooper(new Runnable() {

            @Override
            public void run() {
                if (_currentTransaction != null) {
                    // Detach the transaction from the event listener
                    // because we don't want to be notified any more
                    Transaction tx = _currentTransaction;
                    // Clearing the field before tx.cancel() means any error or result raised by
                    // the cancel fails the identity check in the listener and is not reported.
                    _currentTransaction = null;

                    // Cancel it
                    tx.cancel();
                }
            }

        });
    }

}
