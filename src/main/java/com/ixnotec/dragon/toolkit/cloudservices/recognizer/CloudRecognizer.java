package com.ixnotec.dragon.toolkit.cloudservices.recognizer;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.cloudservices.AudioParam;
import com.ixnotec.dragon.toolkit.cloudservices.CloudServices;
import com.ixnotec.dragon.toolkit.cloudservices.Param;
import com.ixnotec.dragon.toolkit.cloudservices.Transaction;
import com.ixnotec.dragon.toolkit.cloudservices.TransactionError;
import com.ixnotec.dragon.toolkit.cloudservices.TransactionResult;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

/**
 * Runs one cloud recognition at a time as a cloud transaction: the spec's params go first, then the
 * chunks of the audio source are streamed as the audio param until the source closes. Results
 * (partial ones, then the final one) and errors reach the listener.
 */
public class CloudRecognizer {

    /**
     * onResult and onError come only for the current transaction. onTransactionIdGenerated is
     * passed on without that check.
     */
    public interface Listener {
        void onResult(CloudRecognitionResult result);

        void onError(CloudRecognitionError error);

        void onTransactionIdGenerated(String transactionId);
    }

    /** The priority recognitions are queued with. */
    private static final int PRIORITY = 5;

    private final CloudServices _cloud;
    /**
     * The running transaction, or null. Callbacks are matched against it by identity, and it is
     * cleared once a final result or an error arrives.
     */
    private Transaction _transaction;

    public CloudRecognizer(CloudServices cloudServices) {
        Checker.checkArgForNull("cloudServices", cloudServices);
        _cloud = cloudServices;
    }

    /**
     * Starts a recognition; one still running is cancelled first.
     *
     * @param recogSpec The command, params and audio param name.
     * @param audioSource The audio to recognize, in the codec the cloud expects.
     * @param listener Receives the results and errors.
     */
    public void startRecognition(RecogSpec recogSpec, AudioSource<AudioChunk> audioSource, final Listener listener) {
        Checker.checkArgForNull("recogSpec", recogSpec);
        Checker.checkArgForNull("audioSource", audioSource);
        Checker.checkArgForNull("listener", listener);
        // The field is replaced right after this, so later callbacks of the cancelled transaction
        // fail the identity check and are dropped.
        cancel();

        _transaction = new Transaction(recogSpec.getCommand(), recogSpec.getSettings(), new Transaction.Listener() {

            @Override
            public void onTransactionStarted(Transaction transaction) {
            }

            @Override
            public void onTransactionProcessingStarted(Transaction transaction) {
            }

            @Override
            public void onTransactionIdGenerated(String id) {
                // Forwarded even for a replaced transaction, since this callback carries no
                // transaction to compare.
                listener.onTransactionIdGenerated(id);
            }

            @Override
            public void onTransactionResult(Transaction transaction, TransactionResult result, boolean hasAudio) {
                // Callbacks of a finished or replaced transaction are dropped.
                if (transaction != _transaction) {
                    return;
                }
                // A result without contents ends the recognition as a no-result error.
                if (result == null || result.getContents() == null) {
                    _transaction = null;
                    listener.onError(new CloudRecognitionError(CloudRecognitionError.TYPE_NO_RESULT));
                    return;
                }
                CloudRecognitionResult recogResult = new CloudRecognitionResult(result.getContents());
                // Partial results keep the transaction current so that later results still pass
                // the check. The field is cleared before the listener runs, so a startRecognition
                // from inside onResult on a final result cancels nothing.
                if (recogResult.isFinal()) {
                    _transaction = null;
                }
                listener.onResult(recogResult);
            }

            @Override
            public void onTransactionError(Transaction transaction, TransactionError error) {
                if (transaction != _transaction) {
                    return;
                }
                // Cleared before notifying, so the listener may start a new recognition from
                // onError.
                _transaction = null;
                listener.onError(new CloudRecognitionError(error));
            }
        }, recogSpec.getTimeout());

        // getParams returns a copy, so params added to the spec from now on do not join this
        // recognition.
        for (Param param : recogSpec.getParams()) {
            _transaction.addParam(param);
        }
        // The audio param always goes after every spec param.
        _transaction.addParam(new AudioParam(recogSpec.getAudioParamName(), audioSource));
        // It is queued without finish. The transaction stays open for sendParam until
        // processResult.
        _cloud.addTransaction(_transaction, PRIORITY);
    }

    /**
     * Sends one more param with the running recognition, before {@link #processResult()}.
     */
    public void sendParam(Param param) {
        // After a final result or an error the field is null, so a late param is only logged.
        if (_transaction != null) {
            _transaction.addParam(param);
        } else {
            Logger.warn(this, "No recognition running, param dropped");
        }
    }

    /**
     * Tells the cloud that no more params come, so the result is given once the audio has ended.
     */
    public void processResult() {
        if (_transaction != null) {
            _transaction.finish();
        }
    }

    /**
     * Cancels the running recognition, if any. Its listener gets the cancel error of the
     * transaction.
     */
    public void cancel() {
        // The field keeps the cancelled transaction until a callback clears it or a new start
        // replaces it. Until then, sendParam and processResult still reach it.
        if (_transaction != null) {
            _transaction.cancel();
        }
    }
}
