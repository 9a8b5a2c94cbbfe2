/*
 * Keeps a priority-ordered queue of transactions and runs them one at a time, always taking the
 * head, once the subclass says a transaction can start. addTransaction posts the enqueue to the
 * main thread handler and attaches a listener, so each transaction's readiness and completion
 * retry the start. connectionStateChanged retries it too. release cancels the running transaction
 * and every queued one.
 */
package com.ixnotec.dragon.toolkit.cloudservices;

import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;
import com.ixnotec.dragon.toolkit.oem.impl.HandlerOem;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

abstract class CloudServicesBase extends CloudServices {

    private boolean _isReleased;

    private final Queue<Transaction> _transactionQueue;

    private Transaction _currentTransaction;

    protected final NMTHandler _mainThreadHandler;

    CloudServicesBase(final NMTHandler mainThreadHandler) {
        Logger.debug(this, "CloudServicesBase() mainThreadHandler:" + mainThreadHandler);
        // With no handler supplied, a new HandlerOem is made.
        _mainThreadHandler = (mainThreadHandler != null) ? mainThreadHandler : new HandlerOem();
        _transactionQueue = new LinkedList<Transaction>();
    }

    protected abstract boolean canStartTransaction();

    protected abstract CommandContext createCommandContext(Transaction transaction);

    @Override
    public void release() {
        Logger.debug(this, "release()");
        // release may be called only once; _isReleased also blocks transactions whose posted
        // enqueue runs after it.
        Checker.checkState(this, !_isReleased);
        _isReleased = true;
        // The queue is copied and cleared before any cancel, so the loop below walks a copy that
        // queue changes made during cancel cannot disturb.
        ArrayList<Transaction> transactionList = new ArrayList<Transaction>(_transactionQueue.size());
        transactionList.addAll(_transactionQueue);
        _transactionQueue.clear();
        if (_currentTransaction != null) {
            _currentTransaction.cancel();
            _currentTransaction = null;
        }
        for (Transaction transaction : transactionList) {
            transaction.cancel();
        }
    }

    @Override
    public void addTransaction(final Transaction transaction, final int priority) {
        Checker.checkArgForNull("transaction", transaction);
        _mainThreadHandler.postToLooper(new Runnable() {
            @Override
            public void run() {
                Checker.checkState(this, !_isReleased);
                transaction.transactionAdded();

                transaction.setPriority(priority);
                addTransactionWithPriority(transaction);
                transaction.monitorTransaction(new Transaction.InternalListener() {
                    @Override
                    public void onReadyToStart(Transaction readyTransaction) {
                        // Only the head can start, so readiness of a transaction further back is
                        // ignored until it reaches the head.
                        if (!_transactionQueue.isEmpty() && _transactionQueue.peek() == readyTransaction) {
                            startNextTransaction();
                        }
                    }

                    @Override
                    public void onFinished(Transaction finishedTransaction) {
                        finishedTransaction.monitorTransaction(null);
                        // A transaction that finishes while still queued rather than running is
                        // removed from the queue instead.
                        if (_currentTransaction == finishedTransaction) {
                            _currentTransaction = null;
                        } else {
                            _transactionQueue.remove(finishedTransaction);
                        }
                        startNextTransaction();
                    }
                });
                startNextTransaction();
            }
        });
    }

    // Inserts before the first queued transaction with a lower priority.
    private void addTransactionWithPriority(Transaction transaction) {
        // The cast holds because the constructor always creates a LinkedList.
        LinkedList<Transaction> linkedList = (LinkedList<Transaction>) _transactionQueue;
        for (int i = 0; i < linkedList.size(); i++) {
            Transaction tr = linkedList.get(i);
            // The comparison is strictly greater, so equal priorities keep arrival order. With
            // queued priorities 5, 3, 3, a new 3 goes last and a new 4 goes in at index 1.
            if (transaction.getPriority() > tr.getPriority()) {
                linkedList.add(i, transaction);
                return;
            }
        }
        linkedList.add(transaction);
    }

    @Override
    public int getTransactionCount() {
        int result = _transactionQueue.size();
        // Counts the running transaction as well as the queued ones.
        return (_currentTransaction != null) ? result + 1 : result;
    }

    @Override
    public Transaction currentTransaction() {
        return _currentTransaction;
    }

    protected void connectionStateChanged() {
        startNextTransaction();
    }

    private void startNextTransaction() {
        // A head that is not ready blocks every transaction behind it, even ready ones.
        if (_currentTransaction == null && canStartTransaction() && !_transactionQueue.isEmpty()
                && _transactionQueue.peek().isReadyToStart()) {
            _currentTransaction = _transactionQueue.remove();
            // The command context is made and the listener is told of the start before start is
            // called.
            CommandContext context = createCommandContext(_currentTransaction);
            _currentTransaction.getListener().onTransactionStarted(_currentTransaction);
            _currentTransaction.start(context);
        }
    }

    @Override
    public NMTHandler getMainThreadHandler() {
        return _mainThreadHandler;
    }
}
