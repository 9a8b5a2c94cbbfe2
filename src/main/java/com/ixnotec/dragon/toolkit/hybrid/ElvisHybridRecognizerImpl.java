/*
 * Runs one speech recognition on a local Elvis recognizer and a cloud recognizer at once, feeding
 * both from a single audio source, and delivers one combined result or error to the listener. The
 * input audio goes through a duplicator pipe: Elvis reads the duplicator directly, and the cloud
 * recognizer reads a Speex-encoded copy. Each start creates a HybridRecognition holding that run's
 * results, errors and which side is still pending. Every callback compares its run against
 * _currentRecognition, so callbacks from a cancelled or replaced run are ignored. The side that
 * finishes last reports, and the final result is built in a task posted to the worker handler.
 */
package com.ixnotec.dragon.toolkit.hybrid;

import android.util.Pair;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.SpeechDetectionListener;
import com.ixnotec.dragon.toolkit.audio.pipes.DuplicatorPipe;
import com.ixnotec.dragon.toolkit.audio.pipes.SpeexEncoderPipe;
import com.ixnotec.dragon.toolkit.cloudservices.CloudServices;
import com.ixnotec.dragon.toolkit.cloudservices.DataParam;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.CloudRecognitionError;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.CloudRecognitionResult;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.CloudRecognizer;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.RecogSpec;
import com.ixnotec.dragon.toolkit.elvis.ElvisError;
import com.ixnotec.dragon.toolkit.elvis.ElvisRecognizer;
import com.ixnotec.dragon.toolkit.elvis.ElvisResult;
import com.ixnotec.dragon.toolkit.elvis.EndpointingParam;
import com.ixnotec.dragon.toolkit.grammar.Scenario;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.internal.AsyncTaskHandler;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;
import com.ixnotec.dragon.toolkit.recognition.InterpretException;
import com.ixnotec.dragon.toolkit.recognition.InterpretedRecognition;
import com.ixnotec.dragon.toolkit.recognition.InterpretedRecognitionCombiner;
import com.ixnotec.dragon.toolkit.recognition.LocalRecognitionResult;
import com.ixnotec.dragon.toolkit.recognition.RecognitionInterpreter;

import java.util.ArrayList;
import java.util.List;

/**
 * Extends HybridRecognizer with an Elvis-based local side; VoconHybridRecognizer is named as the
 * alternative for the local-interpreter-only overload.
 */
final class ElvisHybridRecognizerImpl extends HybridRecognizer {

    private final ElvisRecognizer _elvisRecognizer;
    private final CloudServices _cloudServices;
    /**
     * Runs the reporting task that builds the HybridRecognitionResult and then delivers it through
     * onPostRun.
     */
    private final AsyncTaskHandler _workerThreadHandler;

	/**
	 * Identifies the active run; null when idle, after cancel(), or once a result or error has
	 * been delivered.
	 */
	private HybridRecognition _currentRecognition;
	/**
	 * These three defaults are set only by the deprecated constructor; with the two-argument
	 * constructor they stay null, and the three-argument startRecognition forwards them as they
	 * are.
	 */
	private RecognitionInterpreter<LocalRecognitionResult> _elvisInterpreter;
	private RecognitionInterpreter<CloudRecognitionResult> _cloudInterpreter;
	private InterpretedRecognitionCombiner _combiner;

	@Deprecated
    public ElvisHybridRecognizerImpl(ElvisRecognizer elvisRecognizer, CloudServices cloudServices, RecognitionInterpreter<LocalRecognitionResult> elvisInterpreter,
                              RecognitionInterpreter<CloudRecognitionResult> cloudInterpreter, InterpretedRecognitionCombiner hybridCombiner) {
        Checker.checkArgForNull("elvisRecognizer", elvisRecognizer);
        Checker.checkArgForNull("cloudServices", cloudServices);
        Checker.checkArgForNull("elvisInterpreter", elvisInterpreter);
        Checker.checkArgForNull("cloudInterpreter", cloudInterpreter);
        Checker.checkArgForNull("hybridCombiner", hybridCombiner);
		_elvisRecognizer = elvisRecognizer;
		_cloudServices = cloudServices;
        _elvisInterpreter = elvisInterpreter;
		_cloudInterpreter = cloudInterpreter;
		_combiner = hybridCombiner;
        _workerThreadHandler = new AsyncTaskHandler();
	}

    public ElvisHybridRecognizerImpl(ElvisRecognizer elvisRecognizer, CloudServices cloudServices) {
        Checker.checkArgForNull("elvisRecognizer", elvisRecognizer);
        Checker.checkArgForNull("cloudServices", cloudServices);
        _elvisRecognizer = elvisRecognizer;
        _cloudServices = cloudServices;
        _workerThreadHandler = new AsyncTaskHandler();
    }

	/**
	 * Clearing _currentRecognition before notifying marks the run finished, so a later cancel() or
	 * stopRecognition() does nothing to it.
	 */
	@SuppressWarnings("deprecation")
    private void reportError(HybridRecognition recognition, final HybridRecognitionError e, final Listener listener) {
        // Errors from a recognition that was cancelled or replaced are dropped here.
        if (recognition != _currentRecognition) {
            return;
		}
        _currentRecognition = null;
        listener.onError(e);
	}

    /**
     * The run is checked here when the task is posted and again in onPostRun, because cancel() or
     * a new start can happen while the task is pending.
     */
    private void reportResult(final HybridRecognition recognition, final InterpretedRecognition elvisResult,
            final InterpretedRecognition cloudResult, final InterpretedRecognitionCombiner combiner, final Listener listener) {
        if (recognition != _currentRecognition) {
            return;
		}
        
        recognition._reportingTask = new AsyncTaskHandler.TaskRunnable<Pair<HybridRecognitionResult, HybridRecognitionError>>() {

            @Override
            public Pair<HybridRecognitionResult, HybridRecognitionError> run() {
                try {
                    // Building the result can throw InterpretException; the catch turns that into
                    // an error instead of a result.
                    HybridRecognitionResult result = new HybridRecognitionResult(elvisResult, cloudResult, combiner, recognition._slotsToUpdate);
                    return new Pair<HybridRecognitionResult, HybridRecognitionError>(result, null);
                } catch (InterpretException e) {
                    // The exception is recorded as both the Cloud and the Elvis interpretation
                    // error.
                    HybridRecognitionError error = new HybridRecognitionError();
                    error.setCloudError(e);
                    error.setElvisError(e);
                    return new Pair<HybridRecognitionResult, HybridRecognitionError>(null, error);
                }
            }
            
            @Override
            public void onPostRun(Pair<HybridRecognitionResult, HybridRecognitionError> pair) {
                if (recognition != _currentRecognition) {
                    return;
                }
                // Only one of pair.first and pair.second is non-null, as set by run() above.
                _currentRecognition = null;
                if (pair.first != null) {
                    listener.onResult(pair.first);
                } else {
                    listener.onError(pair.second);
                }
            }
        };
        // _currentRecognition is the same object as recognition here, because of the check at the
        // top of this method.
        _workerThreadHandler.post(_currentRecognition._reportingTask);
    }

    /**
     * Uses the interpreters and combiner given to the constructor.
     */
    @Override
    public void startRecognition(AudioSource<AudioChunk> audioSource, Scenario scenario,
            final Listener listener) {
        startRecognition(audioSource, scenario, _elvisInterpreter, _cloudInterpreter, _combiner, listener);
    }

    /**
     * @hide
     */
    @Override
    public void startRecognition(AudioSource<AudioChunk> audioSource, Scenario scenario,
            final RecognitionInterpreter<LocalRecognitionResult> localInterpreter, final Listener listener) {
        Logger.error(this, "Method is not supported. Use VoconHybridRecognizer instead.");
        throw new UnsupportedOperationException("Method is not supported. Use VoconHybridRecognizer instead.");
    }

    @Override
    public void startRecognition(AudioSource<AudioChunk> audioSource, Scenario scenario,
            final RecognitionInterpreter<LocalRecognitionResult> localInterpreter,
            final RecognitionInterpreter<CloudRecognitionResult> cloudInterpreter,
            final InterpretedRecognitionCombiner hybridCombiner, final Listener listener) {
        Checker.checkArgForNull("audioSource", audioSource);
        Checker.checkArgForNull("scenario", scenario);
        Checker.checkArgForNull("localInterpreter", localInterpreter);
        Checker.checkArgForNull("cloudInterpreter", cloudInterpreter);
        Checker.checkArgForNull("hybridCombiner", hybridCombiner);
        Checker.checkArgForNull("listener", listener);
        RecogSpec cloudRecogSpec = scenario.getCloudRecogSpec();
        List<String> elvisConstraints = scenario.getElvisConstraints();
        Checker.checkArgsForNull("Cloud recognition spec and Elvis constraints ", cloudRecogSpec, elvisConstraints);
        // Cancelling first means callbacks still arriving from the previous run no longer match
        // _currentRecognition and are dropped.
        cancel();
        final HybridRecognition recog = new HybridRecognition();
        // With no Elvis constraints (null or an empty list), Elvis only detects start and end of
        // speech, and the result comes from the cloud alone.
        recog._localFxOnly = (elvisConstraints == null || elvisConstraints.isEmpty());
		_currentRecognition = recog;
        // The chain must exist before either recognizer starts, since it provides
        // _remoteAudioSource and _localAudioSource.
        setupAudioChain(audioSource);
        
        // Without a cloud spec no cloud recognizer is created, so _cloudRecognizer stays null and
        // Elvis reports on its own.
        if (cloudRecogSpec != null) {
            // configure the Cloud recognizer
            recog._cloudRecognizer = new CloudRecognizer(_cloudServices);
            recog._cloudRecognizer.startRecognition(cloudRecogSpec, _remoteAudioSource,
                    new CloudRecognizer.Listener() {

                        @Override
                        public void onResult(CloudRecognitionResult result) {
                            Logger.debug(ElvisHybridRecognizerImpl.this, "Cloud result received");
                            // A null _cloudRecognizer means this run's cloud side has already
                            // finished or was detached by the Elvis result handler, so a late
                            // callback is ignored.
                            if (recog._cloudRecognizer == null) {
                                Logger.error(ElvisHybridRecognizerImpl.this, "Got unexpected Cloud result");
                                return;
                            }
                            try {
                                recog._cloudRecognitionResult = cloudInterpreter.getInterpretedResult(result);
                                // These slots are later passed to HybridRecognitionResult by
                                // reportResult.
                                recog._slotsToUpdate = cloudInterpreter.getUpdateRequiredList(result);
                            } catch (InterpretException e) {
                                // Interpretation failures take the same path as a cloud error,
                                // carried in the second argument.
                                onError(null, e);
                                return;
                            }
                            // Marks the cloud side done, so a later Elvis result or error sees no
                            // cloud work pending and reports by itself.
                            recog._cloudRecognizer = null;
                            // Reports now only if Elvis has finished or is only endpointing;
                            // otherwise the Elvis result handler reports once it sees the cloud
                            // side done.
                            if (!recog._elvisRecognizerActive || recog._localFxOnly) {
                                cleanupAudioChain();
                                reportResult(recog, recog._elvisResult, recog._cloudRecognitionResult, hybridCombiner, listener);
                            }
                        }
                        
                        @Override
                        public void onError(CloudRecognitionError e) {
                            Logger.debug(ElvisHybridRecognizerImpl.this, "Cloud error received");
                            onError(e, null);
                        }
                
                        private void onError(CloudRecognitionError e, InterpretException e2) {
                            if (recog._cloudRecognizer == null) {
                                Logger.error(ElvisHybridRecognizerImpl.this, "Got unexpected Cloud error");
                                return;
                            }
                            recog._cloudRecognizer = null;
                            if (!recog._elvisRecognizerActive || recog._localFxOnly) {
                                cleanupAudioChain();
                                // A cloud failure with an Elvis result already present still
                                // yields a result, combined with a null cloud result.
                                if (recog._elvisResult != null) {
                                    // local only result
                                    reportResult(recog, recog._elvisResult, null, hybridCombiner, listener);
                                } else {
                                    HybridRecognitionError hybridError = new HybridRecognitionError();
                                    hybridError.setElvisError(recog._elvisError);
                                    // At most one of e and e2 is non-null; the two overloads fill
                                    // separate fields, so both calls are needed.
                                    hybridError.setCloudError(e);
                                    hybridError.setCloudError(e2);
                                    reportError(recog, hybridError, listener);
                                }
                            }
                        }
                        
                        @Override
                        public void onTransactionIdGenerated(String transactionId) {
                            // The transaction id is logged through Elvis only when Elvis is doing
                            // recognition, not just endpointing.
                            if (!recog._localFxOnly) {
                                _elvisRecognizer.logMiscInfo("NVCSessionId", transactionId);
                            }
                        }
                    });
        }
        // If the cloud start already ended or replaced this run, for example by reporting an error
        // during the call, Elvis is not started.
        if (recog != _currentRecognition) {
            return;
        }

        if (recog._localFxOnly) {
            Logger.warn(this, "Elvis is only used for end-pointing in this recognition.");
            // Set before starting detection, so that end-of-speech is accepted.
            recog._elvisRecognizerActive = true;
            EndpointingParam.Builder epParamBuilder = new EndpointingParam.Builder();
            _elvisRecognizer.startSpeechDetection(_localAudioSource, epParamBuilder.build(), new SpeechDetectionListener() {

                @SuppressWarnings("deprecation")
                @Override
                public void onStartOfSpeech() {
                    listener.onStartOfSpeech();
                }

                @SuppressWarnings("deprecation")
                @Override
                public void onEndOfSpeech() {
                    // In endpointing-only mode, end of speech is where the local side finishes;
                    // clearing the flag lets the cloud callbacks report.
                    if (!recog._elvisRecognizerActive) {
                        Logger.error(ElvisHybridRecognizerImpl.this, "Got unexpected Elvis end-of-speech");
                    } else {
                        recog._elvisRecognizerActive = false;
                        _elvisRecognizer.stopListening();
                        cleanupAudioChain();
                        listener.onEndOfSpeech();
                        if (recog._cloudRecognizer != null) {
                            // Asks the cloud recognizer for its result; its onResult or onError
                            // then reports, since Elvis is no longer active.
                            recog._cloudRecognizer.processResult();
                        }
                    }
                }
            }, null);
        } else {
            recog._elvisRecognizerActive = true;
            _elvisRecognizer.startRecognition(_localAudioSource, elvisConstraints, new SpeechDetectionListener() {

                @SuppressWarnings("deprecation")
                @Override
                public void onStartOfSpeech() {
                    listener.onStartOfSpeech();
                }

                @SuppressWarnings("deprecation")
                @Override
                public void onEndOfSpeech() {
                    // Only stops the audio here; the run stays pending until Elvis delivers its
                    // result or error.
                    _elvisRecognizer.stopListening();
                    cleanupAudioChain();
                    listener.onEndOfSpeech();
                }
            }, null, new ElvisRecognizer.ResultListener() {
                @Override
                public void onResult(ElvisResult result) {
                    Logger.debug(ElvisHybridRecognizerImpl.this, "Elvis result received");
                    // Results arriving after this run's Elvis side ended are logged and dropped.
                    if (!recog._elvisRecognizerActive) {
                        Logger.error(ElvisHybridRecognizerImpl.this, "Got unexpected Elvis result");
                    } else {
                        try {
                            recog._elvisResult = localInterpreter.getInterpretedResult(result);
                        } catch (InterpretException e) {
                            onError(null, e);
                            return;
                        }
                        // Without a cloud recognizer there is nothing to wait for, and the Elvis
                        // result is reported alone.
                        boolean cloudRequired = true;
                        if (recog._cloudRecognizer != null) {
                            List<DataParam> params = new ArrayList<DataParam>(3);
                            // The interpreter fills params for the cloud request and returns
                            // whether the cloud result is still wanted.
                            cloudRequired = localInterpreter.processForCloud(result, params);
                            for (DataParam param: params) {
                                recog._cloudRecognizer.sendParam(param);
                            }
                            // processResult is called even when the cloud result is not wanted.
                            recog._cloudRecognizer.processResult();
                            if (!cloudRequired) {
                                // Dropping the reference makes the cloud's later callbacks be
                                // ignored, and lets the Elvis result be reported right away with
                                // whatever cloud result is already stored, possibly null.
                                recog._cloudRecognizer = null;
                            }
                        }
                        // If the cloud is still pending, its onResult or onError will report,
                        // because this flag is now false.
                        recog._elvisRecognizerActive = false;
                        if (recog._cloudRecognizer == null) {
                            cleanupAudioChain();
                            reportResult(recog, recog._elvisResult, recog._cloudRecognitionResult, hybridCombiner, listener);
                        }
                    }
                }
                
                @Override
                public void onError(ElvisError e) {
                    Logger.debug(ElvisHybridRecognizerImpl.this, "Elvis error received");
                    onError(e, null);
                }

                private void onError(ElvisError e, InterpretException e2) {
                    if (!recog._elvisRecognizerActive) {
                        Logger.error(ElvisHybridRecognizerImpl.this, "Got unexpected Elvis error");
                    } else {
                        recog._elvisRecognizerActive = false;
                        cleanupAudioChain();
                        // With no cloud pending the error is reported at once; otherwise the Elvis
                        // error is kept for the cloud callbacks, which report either a cloud-only
                        // result or an error holding both sides.
                        if (recog._cloudRecognizer == null) {
                            HybridRecognitionError error = new HybridRecognitionError();
                            error.setElvisError(e);
                            // At most one of e and e2 is non-null; each overload sets a separate
                            // field.
                            error.setElvisError(e2);
                            reportError(recog, error, listener);
                        } else {
                            recog._elvisError = e;
                            recog._cloudRecognizer.processResult();
                        }
                    }
                }
            });
        }
    }

    @Override
    public void stopRecognition() {
        // Does not clear _currentRecognition, so results still arriving for this run are
        // delivered.
        if (_currentRecognition != null) {
            _elvisRecognizer.stopListening();
            cleanupAudioChain();
            //For localFxOnly, this is not handled inside ElvisRecognizer
            if (_currentRecognition._localFxOnly) {
                // Repeats the endpointing-only end-of-speech steps, so the cloud callbacks can
                // report.
                _currentRecognition._elvisRecognizerActive = false;
                CloudRecognizer cloudRecognizer = _currentRecognition._cloudRecognizer;
                if (cloudRecognizer != null) {
                    cloudRecognizer.processResult();
                }
            }
        }
    }

    @Override
    public void cancel() {
		// Results are cleared and _currentRecognition is nulled before the engines are cancelled,
		// so any callback or posted reporting task from this run fails its run check and delivers
		// nothing.
		if (_currentRecognition != null) {
            _currentRecognition._elvisResult = null;
            _currentRecognition._cloudRecognitionResult = null;
            CloudRecognizer cloudRecognizer = _currentRecognition._cloudRecognizer;
			_currentRecognition = null;
            _elvisRecognizer.cancelRecognition();
            if (cloudRecognizer != null) {
                cloudRecognizer.cancel();
            }
            cleanupAudioChain();
		}
	}

    /**
     * The audio chain belongs to the recognizer, not to a run; the pipe fields are null when no
     * chain is connected.
     */
    private DuplicatorPipe<AudioChunk> _duplicator;
    private SpeexEncoderPipe _speexEncoderPipe;
    private AudioSource<AudioChunk> _localAudioSource;
    private AudioSource<AudioChunk> _remoteAudioSource;

    /**
     * Resulting topology: audioSource feeds the duplicator, which feeds Elvis and the Speex
     * encoder, and the encoder feeds the cloud. Existing pipes are torn down first so that a chain
     * from a previous run does not stay connected.
     */
    private void setupAudioChain(AudioSource<AudioChunk> audioSource) {
        cleanupAudioChain();
        _duplicator = new DuplicatorPipe<AudioChunk>();
        _duplicator.connectAudioSource(audioSource);
        _localAudioSource = _duplicator;

        _speexEncoderPipe = new SpeexEncoderPipe();
        _speexEncoderPipe.connectAudioSource(_duplicator);
        _remoteAudioSource = _speexEncoderPipe;
    }

    /**
     * Can be called several times per run from different callbacks; the null checks make later
     * calls no-ops. The encoder is also released.
     */
    private void cleanupAudioChain() {
        if (_duplicator != null) {
            _duplicator.disconnectAudioSource();
            _duplicator = null;
        }
        if (_speexEncoderPipe != null) {
            _speexEncoderPipe.disconnectAudioSource();
            _speexEncoderPipe.release();
            _speexEncoderPipe = null;
        }
    }

    /**
     * Per-run state; a new instance is made for each startRecognition, and callbacks hold their
     * own run, so state from an earlier run is never reused.
     */
    private static final class HybridRecognition {
        /**
         * Kept when Elvis fails while the cloud is still pending, so that the cloud error path can
         * report both errors.
         */
        private ElvisError _elvisError;
		private InterpretedRecognition _elvisResult;
		private InterpretedRecognition _cloudRecognitionResult;
        /**
         * Filled from the cloud interpreter when the cloud result arrives.
         */
        private List<String> _slotsToUpdate;
		private boolean _localFxOnly;
        private boolean _elvisRecognizerActive;
        /**
         * Non-null while the cloud side is pending for this run; set to null when it finishes or
         * its result is no longer wanted.
         */
        private CloudRecognizer _cloudRecognizer;
        private AsyncTaskHandler.TaskRunnable<Pair<HybridRecognitionResult, HybridRecognitionError>> _reportingTask;
	}

}
