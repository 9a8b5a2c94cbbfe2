package com.ixnotec.dragon.toolkit.cloudservices;

import com.ixnotec.dragon.toolkit.cloudservices.util.PdxConverter;
import com.ixnotec.dragon.toolkit.core.data.Data;
import com.ixnotec.dragon.toolkit.oem.api.Factory;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;
import com.ixnotec.nmsp.client.sdk.components.core.pdx.Dictionary;
import com.ixnotec.nmsp.client.sdk.components.resource.nmas.QueryResult;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * One cloud command and its params. Once queued with {@link CloudServices#addTransaction} and
 * started, it gets a session when the login needs one, creates the command, sends the params added
 * so far (and later ones as they are added), ends the command after {@link #finish()}, and reports
 * the server's answer or the failure to its listener. The command's resource is freed when the
 * transaction ends.
 */
public class Transaction {

    /**
     * Receives the events of a transaction, on the thread that runs the cloud services.
     */
    public interface Listener {
        void onTransactionStarted(Transaction transaction);

        /** All params are sent and the command is ended; the server now works on the answer. */
        void onTransactionProcessingStarted(Transaction transaction);

        void onTransactionIdGenerated(String transactionId);

        /**
         * @param isFinal false for a partial result; more results or an error follow.
         */
        void onTransactionResult(Transaction transaction, TransactionResult result, boolean isFinal);

        void onTransactionError(Transaction transaction, TransactionError error);
    }

    /**
     * How the cloud services follow the transaction in their queue.
     */
    interface InternalListener {
        void onReadyToStart(Transaction transaction);

        void onFinished(Transaction transaction);
    }

    private final String _command;
    private final Data.Dictionary _settings;
    private final Listener _listener;
    private final int _timeoutMs;
    private boolean _enabled;
    private boolean _added;
    private boolean _finishRequested;
    private int _priority;
    /**
     * Params added before the command exists wait here and go out first in, first out.
     */
    private final LinkedList<Param> _pending = new LinkedList<Param>();
    /**
     * Every param handed to the context, kept so each one can be released when the transaction
     * ends.
     */
    private final List<Param> _sent = new ArrayList<Param>();
    private InternalListener _internalListener;
    private CommandContext _ctx;
    private State _state;
    private NMTHandler _timerHandler;
    private Runnable _timeoutRunnable;

    public Transaction(String command, Data.Dictionary settings, Listener listener, int timeoutMs) {
        this(command, settings, listener, timeoutMs, true);
    }

    /**
     * @param enabled false keeps the queued transaction from starting until {@link #enable()}.
     */
    public Transaction(String command, Data.Dictionary settings, Listener listener, int timeoutMs, boolean enabled) {
        Checker.checkStringArgForNullOrEmpty("command", command);
        Checker.checkArgForNull("listener", listener);
        Checker.checkArgForCondition("timeoutMs", "greater than 0", timeoutMs > 0);
        _command = command;
        _settings = settings;
        _listener = listener;
        _timeoutMs = timeoutMs;
        _enabled = enabled;
        // Every transaction starts queued; only this state accepts start().
        _state = new QueuedState();
    }

    /**
     * Adds a param. Before the command exists it is queued; afterwards it is sent at once.
     */
    public void addParam(Param param) {
        Checker.checkArgForNull("param", param);
        _state.addParam(param);
    }

    /**
     * No more params follow: the command is ended once the params added so far are sent.
     */
    public void finish() {
        _state.finish();
    }

    /**
     * Lets a transaction created disabled start.
     */
    public void enable() {
        if (!_enabled) {
            _enabled = true;
            // A transaction enabled before it is monitored is only flagged; the queue learns of it
            // through isReadyToStart().
            if (_internalListener != null && !isFinished()) {
                _internalListener.onReadyToStart(this);
            }
        }
    }

    /**
     * Stops the transaction; its listener gets a cancel error unless it has already ended.
     */
    public void cancel() {
        _state.cancel();
    }

    public int getPriority() {
        return _priority;
    }

    void setPriority(int priority) {
        _priority = priority;
    }

    void transactionAdded() {
        // A second add is refused through checkState.
        Checker.checkState(this, !_added, "A transaction can be added only once");
        _added = true;
    }

    void monitorTransaction(InternalListener listener) {
        _internalListener = listener;
    }

    boolean isReadyToStart() {
        return _enabled && !isFinished();
    }

    Listener getListener() {
        return _listener;
    }

    State currentState() {
        return _state;
    }

    void start(CommandContext ctx) {
        _state.start(ctx);
    }

    private boolean isFinished() {
        return _state instanceof FinishedState;
    }

    /**
     * Reports a server answer: a query result (or null when the service has none) becomes a
     * TransactionResult. A final one ends the transaction.
     */
    void handleResult(Object result, boolean isFinal) {
        // Answers that arrive after the transaction ended are dropped.
        if (isFinished()) {
            return;
        }
        // tr stays null for an answer that is not a QueryResult.
        TransactionResult tr = null;
        if (result instanceof QueryResult) {
            Dictionary pdx = ((QueryResult) result).getDictionary();
            tr = new TransactionResult(pdx == null ? null : PdxConverter.dictionaryFromPdx(pdx));
        }
        if (isFinal) {
            // The state becomes finished before the listener is called, so addParam, finish or
            // cancel from the callback do nothing.
            ended();
        }
        _listener.onTransactionResult(this, tr, isFinal);
        // The queue hears of the end only after the listener has seen the final result.
        if (isFinal && _internalListener != null) {
            _internalListener.onFinished(this);
        }
    }

    private void fail(TransactionError error) {
        // Only the first failure is reported; a timeout or cancel after the end does nothing.
        if (isFinished()) {
            return;
        }
        Logger.debug(this, "Transaction " + _command + " failed: " + error);
        ended();
        _listener.onTransactionError(this, error);
        if (_internalListener != null) {
            _internalListener.onFinished(this);
        }
    }

    private void ended() {
        // Set first, so failures raised while cleaning up are ignored by the isFinished() checks.
        _state = new FinishedState();
        if (_timerHandler != null) {
            // Removing the timeout keeps it from firing after a normal end.
            _timerHandler.removeCallbacks(_timeoutRunnable);
        }
        for (Param p : _sent) {
            p.release();
        }
        if (_ctx != null) {
            _ctx.freeResource();
        }
    }

    private void sendParam(Param param) {
        try {
            // Recorded before sending, so a param whose send throws is still released by ended().
            _sent.add(param);
            param.send(_ctx);
        } catch (Exception e) {
            Logger.error(this, "Sending param " + param.key + " failed", e);
            fail(new TransactionError(TransactionError.TYPE_UNKNOWN, 0, "Sending param " + param.key + " failed: " + e, null));
        }
    }

    private void initialize() {
        try {
            // The command timeout is given in whole seconds, rounded up.
            _ctx.initializeCommand(_command, _settings, (_timeoutMs + 999) / 1000);
        } catch (Exception e) {
            Logger.error(this, "Creating command " + _command + " failed", e);
            fail(new TransactionError(TransactionError.TYPE_UNKNOWN, 0, "Creating command failed: " + e, null));
            return;
        }
        // Must be set before the queued params are sent: a failed send makes the state finished,
        // which stops the loop.
        _state = new RunningState();
        // A failed send leaves the remaining queued params unsent.
        while (!_pending.isEmpty() && !isFinished()) {
            sendParam(_pending.removeFirst());
        }
        // Carries out a finish() that was called before the command existed.
        if (_finishRequested && !isFinished()) {
            end();
        }
    }

    private void end() {
        try {
            _ctx.endCommand();
        } catch (Exception e) {
            Logger.error(this, "Ending command " + _command + " failed", e);
            fail(new TransactionError(TransactionError.TYPE_UNKNOWN, 0, "Ending command failed: " + e, null));
            return;
        }
        // endCommand may already have led to a failure; a finished transaction never reports
        // processing started.
        if (!isFinished()) {
            _state = new WaitingResultState();
            _listener.onTransactionProcessingStarted(this);
        }
    }

    /**
     * The events the command context and the server deliver; each state handles the ones that
     * make sense in it and ignores the rest.
     */
    class State {
        void addParam(Param param) {
            _pending.add(param);
        }

        void finish() {
            _finishRequested = true;
        }

        void cancel() {
            fail(new TransactionError(TransactionError.TYPE_CANCEL, 0, "Transaction cancelled", null));
        }

        void start(CommandContext ctx) {
            // Starting is accepted only in the queued state; in every other state it is refused
            // through checkState.
            Checker.checkState(this, false, "Transaction " + _command + " cannot start in state " + getClass().getSimpleName());
        }

        void getSessionSucceeded(ASSession session) {
            ignored("session");
        }

        void getSessionFailed(ASError error) {
            ignored("session failure");
        }

        void commandCreated(String sessionId) {
            ignored("command created");
        }

        void createCommandFailed(short reasonCode) {
            ignored("create command failed");
        }

        void commandEvent(short event) {
            ignored("command event " + event);
        }

        void queryResult(Object result) {
            ignored("query result");
        }

        void queryError(int error, String description) {
            ignored("query error");
        }

        void queryRetry(String prompt, String name) {
            ignored("query retry");
        }

        private void ignored(String what) {
            Logger.debug(Transaction.this, "Ignoring " + what + " in state " + getClass().getSimpleName());
        }
    }

    private class QueuedState extends State {
        @Override
        void start(CommandContext ctx) {
            _ctx = ctx;
            // The timer runs from start, not from creation, and covers the session, creating the
            // command, sending and waiting for the answer.
            _timerHandler = Factory.createNMTHandler();
            _timeoutRunnable = new Runnable() {
                @Override
                public void run() {
                    // A timeout is reported as a connection error; it is ignored when the
                    // transaction has already ended.
                    fail(new TransactionError(TransactionError.TYPE_CONNECTION, 0, "timeout", null));
                }
            };
            _timerHandler.postDelayed(_timeoutRunnable, _timeoutMs);
            if (ctx.newCop()) {
                // The password login needs a session token before the command can be created.
                _state = new SessionState();
                ctx.getSession();
            } else {
                initialize();
            }
        }
    }

    private class SessionState extends State {
        @Override
        void getSessionSucceeded(ASSession session) {
            initialize();
        }

        @Override
        void getSessionFailed(ASError error) {
            // A null error gets code 0 and so counts as a failed login.
            int code = (error == null) ? 0 : error.getErrorCode();
            // Code 4 is a failed connection to the authentication server; any other refusal is a
            // failed login.
            fail(new TransactionError(code == 4 ? TransactionError.TYPE_CONNECTION : TransactionError.TYPE_SECURITY,
                    code, (error == null) ? null : error.getErrorText(), null));
        }
    }

    private class RunningState extends State {
        @Override
        void addParam(Param param) {
            sendParam(param);
        }

        @Override
        void finish() {
            end();
        }

        @Override
        void commandCreated(String sessionId) {
            // The id passed to onTransactionIdGenerated is the session id given here.
            _listener.onTransactionIdGenerated(sessionId);
        }

        @Override
        void createCommandFailed(short reasonCode) {
            fail(new TransactionError(TransactionError.TYPE_CONNECTION, reasonCode, "Command creation failed", null));
        }

        @Override
        void commandEvent(short event) {
            // Any command event while running ends the transaction, with the event as the error
            // code.
            fail(new TransactionError(TransactionError.TYPE_CONNECTION, event, "Command event " + event, null));
        }

        @Override
        void queryResult(Object result) {
            // An answer without a dictionary, or without an integer final_response, counts as
            // final.
            boolean isFinal = true;
            if (result instanceof QueryResult) {
                Dictionary d = ((QueryResult) result).getDictionary();
                // A result whose final_response is 0 is partial: more follow.
                if (d != null && d.getType("final_response") == Dictionary.TYPE_INTEGER
                        && d.getInteger("final_response") == 0) {
                    isFinal = false;
                }
            }
            handleResult(result, isFinal);
        }

        @Override
        void queryError(int error, String description) {
            fail(new TransactionError(TransactionError.TYPE_QUERY, error, description, null));
        }

        @Override
        void queryRetry(String prompt, String name) {
            fail(new TransactionError(TransactionError.TYPE_RETRY, 0, name, prompt));
        }
    }

    /**
     * Extends RunningState, so results and errors are still handled after the command is ended;
     * only new params and finish are refused.
     */
    private class WaitingResultState extends RunningState {
        @Override
        void addParam(Param param) {
            Logger.warn(Transaction.this, "Command " + _command + " already ended, param " + param.key + " dropped");
        }

        @Override
        void finish() {
        }
    }

    private class FinishedState extends State {
        /**
         * Every later call is ignored, so calls that arrive late, whether from the caller or the
         * server, are harmless.
         */
        @Override
        void addParam(Param param) {
        }

        @Override
        void finish() {
        }

        @Override
        void cancel() {
        }
    }
}
