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
import com.ixnotec.dragon.toolkit.grammar.Scenario;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.internal.AsyncTaskHandler;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;
import com.ixnotec.dragon.toolkit.recognition.InterpretException;
import com.ixnotec.dragon.toolkit.recognition.InterpretedRecognition;
import com.ixnotec.dragon.toolkit.recognition.InterpretedRecognitionCombiner;
import com.ixnotec.dragon.toolkit.recognition.LocalRecognitionResult;
import com.ixnotec.dragon.toolkit.recognition.RecognitionInterpreter;
import com.ixnotec.dragon.toolkit.vocon.VoconContext;
import com.ixnotec.dragon.toolkit.vocon.VoconError;
import com.ixnotec.dragon.toolkit.vocon.VoconRecognizer;
import com.ixnotec.dragon.toolkit.vocon.VoconResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements a hybrid recognizer utilizing a Cloud recognizer and an embedded Vocon recognizer.
 *
 */
final class VoconHybridRecognizerImpl extends HybridRecognizer {
    private final AsyncTaskHandler _workerThreadHandler;
    private final VoconRecognizer _voconRecognizer;
    private final CloudServices _cloudServices;
    private AudioSource<AudioChunk> _remoteAudioSource;
    private AudioSource<AudioChunk> _localAudioSource;
    // Current recognition, null if no recognition is started.
    private HybridRecognition _currentRecognition;
    private SpeexEncoderPipe _speexEncoderPipe;
    private DuplicatorPipe<AudioChunk> _duplicator;

    /**
     * Constructs a new hybrid recognizer with the underlying Vocon recognizer and Cloud services.
     * 
     * @param voconRecognizer
     *            Underlying Vocon recognizer
     * @param cloudServices
     *            Handler for Cloud communication.
     */
    public VoconHybridRecognizerImpl(VoconRecognizer voconRecognizer, CloudServices cloudServices) {
        Checker.checkArgForNull("voconRecognizer", voconRecognizer);
        Checker.checkArgForNull("cloudServices", cloudServices);
        this._voconRecognizer = voconRecognizer;
        this._cloudServices = cloudServices;
        this._workerThreadHandler = new AsyncTaskHandler();
    }

    /**
     * Reports the error only if the recognition is still the current one; errors of a cancelled or
     * replaced recognition are dropped.
     */
    private void reportError(final HybridRecognition recognition, HybridRecognitionError error,
            final HybridRecognizer.Listener listener) {
        // Just a final sanity check that the current recognition has not changed before reporting the error.
        if (recognition != _currentRecognition) {
            return;
        }
        _currentRecognition = null;
        listener.onError(error);
    }

    /**
     * Reports a result built from the raw local and Cloud results of the current hybrid recognition.
     */
    private void reportResult(final HybridRecognition recognition, final LocalRecognitionResult voconRawResult,
            final List<CloudRecognitionResult> cloudRawResults, final CloudRecognitionError eventualCloudError,
            final boolean isFinal, final HybridRecognizer.Listener listener) {
        // Just a final sanity check that the current recognition has not changed before reporting the result.
        if (recognition != _currentRecognition) {
            return;
        }

        // The result is built on the worker thread by run(), and onPostRun() delivers it. A
        // cancel() or a new startRecognition() can happen in between, so onPostRun() checks the
        // identity of the current recognition again.
        recognition._reportingTask = new AsyncTaskHandler.TaskRunnable<Pair<HybridRecognitionResult, HybridRecognitionError>>() {
            @Override
            public Pair<HybridRecognitionResult, HybridRecognitionError> run() {
                try {
                    // Interpretation can throw. The failure is turned into an error that carries
                    // the same exception as both the Cloud and the Vocon cause, so onPostRun() can
                    // report it instead of a result.
                    CompositeRecognitionResult result = new CompositeRecognitionResult(voconRawResult,
                            cloudRawResults, eventualCloudError, recognition._slotsToUpdate);
                    return new Pair<HybridRecognitionResult, HybridRecognitionError>(result, null);
                } catch (InterpretException e) {
                    HybridRecognitionError hybridError = new HybridRecognitionError();
                    hybridError.setCloudError(e);
                    hybridError.setVoconError(e);
                    return new Pair<HybridRecognitionResult, HybridRecognitionError>(null, hybridError);
                }
            }

            @Override
            public void onPostRun(Pair<HybridRecognitionResult, HybridRecognitionError> result) {
                // Just a final sanity check that the current recognition has not changed before reporting the result.
                if (recognition != _currentRecognition) {
                    return; // The error has already been reported or canceled by another recognition.
                }

                // A non-final Cloud result leaves the recognition current, so later Cloud results
                // for it can still be reported. A final result or a failed interpretation ends it.
                if (isFinal || result.first == null) {
                    // Clear the recognizer representation if this is the final result
                    // or interpretation failed.
                    _currentRecognition = null;
                }

                if (result.first != null) {
                    listener.onResult(result.first);
                } else {
                    listener.onError(result.second);
                }
            }
        };

        // The check above guarantees that _currentRecognition is the same object as recognition at
        // this point, so this posts the task that was just stored.
        _workerThreadHandler.post(_currentRecognition._reportingTask);
    }

    /**
     * Notifies the success of the current hybrid recognition and clears any recognition state afterwards.
     */
    private void reportResult(final HybridRecognition recognition,
            final InterpretedRecognition voconRecognitionResult,
            final InterpretedRecognition cloudRecognitionResult,
            final InterpretedRecognitionCombiner interpretedRecognitionCombiner, final Listener listener) {
        // Just a final sanity check that the current recognition has not changed before reporting the result.
        if (recognition != _currentRecognition) {
            return;
        }

        // Same worker-thread pattern as the raw-result overload, but any outcome here ends the
        // recognition.
        recognition._reportingTask = new AsyncTaskHandler.TaskRunnable<Pair<HybridRecognitionResult, HybridRecognitionError>>() {
            @Override
            public Pair<HybridRecognitionResult, HybridRecognitionError> run() {
                try {
                    HybridRecognitionResult result = new HybridRecognitionResult(voconRecognitionResult,
                            cloudRecognitionResult, interpretedRecognitionCombiner, recognition._slotsToUpdate);
                    return new Pair<HybridRecognitionResult, HybridRecognitionError>(result, null);
                } catch (InterpretException e) {
                    HybridRecognitionError hybridError = new HybridRecognitionError();
                    hybridError.setCloudError(e);
                    hybridError.setVoconError(e);
                    return new Pair<HybridRecognitionResult, HybridRecognitionError>(null, hybridError);
                }
            }

            @Override
            public void onPostRun(Pair<HybridRecognitionResult, HybridRecognitionError> result) {
                // Just a final sanity check that the current recognition has not changed before reporting the result.
                if (recognition != _currentRecognition) {
                    return; // The error has already been reported or canceled by another recognition.
                }

                // Indicates that we are about to report the result and clear the recognizer representation.
                _currentRecognition = null;

                if (result.first != null) {
                    listener.onResult(result.first);
                } else {
                    listener.onError(result.second);
                }
            }
        };

        _workerThreadHandler.post(_currentRecognition._reportingTask);
    }

    @Override
    public void startRecognition(AudioSource<AudioChunk> audioSource, Scenario scenario,
            final HybridRecognizer.Listener listener) {
        // Raw-result recognition needs an arbitration interpreter, so this overload always throws.
        Logger.error(this, "Method is not supported. See other startRecognition() methods.");
        throw new UnsupportedOperationException("Method is not supported. See other startRecognition() methods.");
    }

    /**
     * Variant that reports raw local and Cloud results, with Vocon results arbitrated by
     * confidence.
     */
    @Override
    public void startRecognition(AudioSource<AudioChunk> audioSource, Scenario scenario,
            RecognitionInterpreter<LocalRecognitionResult> arbitrationInterpreter, Listener listener) {
        Checker.checkArgForNull("audioSource", audioSource);
        Checker.checkArgForNull("scenario", scenario);
        Checker.checkArgForNull("localArbitrationInterpreter", arbitrationInterpreter);
        Checker.checkArgForNull("listener", listener);

        RecogSpec recogSpec = scenario.getCloudRecogSpec();
        List<VoconContext> voconContexts = scenario.getVoconContexts();
        Checker.checkArgsForNull("Cloud recognition spec and Vocon contexts", recogSpec, voconContexts);

        // Cancel any pending operation
        cancel();

        // Create the recognition representation for the current recognition
        final HybridRecognition recog = new HybridRecognition();
        recog._cloudRecognitionRawResults = new ArrayList<CloudRecognitionResult>();
        // A null or empty context list means Vocon runs speech detection only, with no local
        // recognition.
        recog._localFxOnly = voconContexts == null || voconContexts.isEmpty();

        // In case cancel is called from within the startRecognition method (ie. during audioSource process),
        // it will now find a non-null current recognition.
        _currentRecognition = recog;

        // Create the necessary audio sources
        setupAudioChain(audioSource);

        // If this recognition contains a Cloud portion, start it.
        if (recogSpec != null) {
            recog._cloudRecognizer = new CloudRecognizer(_cloudServices);
            recog._cloudRecognizer.startRecognition(recogSpec, _remoteAudioSource,

            new CloudRecognizer.Listener() {
                @Override
                public void onResult(CloudRecognitionResult result) {
                    Logger.debug(VoconHybridRecognizerImpl.this, "Cloud result received");
                    if (recog._cloudRecognizer == null) {
                        Logger.error(VoconHybridRecognizerImpl.this, "Got unexpected Cloud result");
                        return;
                    }

                    recog._cloudRecognitionRawResults.add(result);

                    if (result.isFinal()) {
                        // Cloud portion of the recognition ended.
                        recog._cloudRecognizer = null;
                    }
                    // While Vocon is still active, Cloud results are only collected. They are
                    // reported together with the Vocon result when it arrives. If Vocon is only
                    // end-pointing, each Cloud result is reported at once.
                    if (!recog._voconRecognizerActive || recog._localFxOnly) {
                        // The Vocon portion of the recognition ended, stop any audio transmission
                        // and report the final result.
                        cleanupAudioChain();
                        // isFinal decides whether this report ends the recognition. Non-final
                        // Cloud results may be reported several times with the growing list.
                        reportResult(recog, recog._voconRawResult,
                                new ArrayList<CloudRecognitionResult>(recog._cloudRecognitionRawResults),
                                recog._cloudError, result.isFinal(), listener);
                    }
                }

                @Override
                public void onError(CloudRecognitionError error) {
                    Logger.debug(VoconHybridRecognizerImpl.this, "Cloud error received");
                    if (recog._cloudRecognizer == null) {
                        Logger.error(VoconHybridRecognizerImpl.this, "Got unexpected Cloud error");
                        return;
                    }

                    recog._cloudError = error;
                    // Cloud portion of the recognition ended.
                    recog._cloudRecognizer = null;
                    if (!recog._voconRecognizerActive || recog._localFxOnly) {
                        // The Vocon portion of the recognition ended, stop any audio transmission
                        // and report the result.
                        cleanupAudioChain();

                        // A Cloud failure can still produce a result if Vocon already produced
                        // one, and the Cloud error travels inside it. Otherwise both errors are
                        // reported together.
                        if (recog._voconRawResult != null) {
                            reportResult(recog, recog._voconRawResult, recog._cloudRecognitionRawResults,
                                    recog._cloudError, true, listener);
                        } else {
                            HybridRecognitionError hybridError = new HybridRecognitionError();
                            hybridError.setVoconError(recog._voconError);
                            hybridError.setCloudError(error);
                            reportError(recog, hybridError, listener);
                        }
                    }
                }

                @Override
                public void onTransactionIdGenerated(String transactionId) {
                    // Nothing to do
                }
            });
        }
        // Starting the Cloud recognizer can already trigger callbacks that end or replace this
        // recognition. In that case the local portion must not be started for a stale recognition.
        if (recog != _currentRecognition) {
            // The embedded recognition has ended and been replaced while we where starting the
            // Cloud portion. The recognition was replaced or encountered an error.
            return; // Making sure no further progress is made.
        }

        // Start the local portion of this recognition.
        if (recog._localFxOnly) {
            Logger.warn(this, "VoCon is only used for end-pointing in this recognition.");
            recog._voconRecognizerActive = true;
            _voconRecognizer.startSpeechDetection(_localAudioSource, new SpeechDetectionListener() {
                @Override
                public void onStartOfSpeech() {
                    listener.onStartOfSpeech();
                }

                @Override
                public void onEndOfSpeech() {
                    // Guards against an end-of-speech arriving after stopRecognition() or an
                    // earlier end-of-speech has already ended detection.
                    if (!recog._voconRecognizerActive) {
                        Logger.error(VoconHybridRecognizerImpl.this, "Got unexpected Vocon end-of-speech");
                        return;
                    }

                    // The Vocon speech detection portion of the recognition ended.
                    recog._voconRecognizerActive = false;
                    _voconRecognizer.stopListening();
                    // Stop any audio forwarding to the Vocon recognizer.
                    cleanupAudioChain();

                    listener.onEndOfSpeech();

                    // With end-pointing only, end of speech is the only signal that the audio is
                    // complete, so the Cloud recognizer is told to produce its result here.
                    if (recog._cloudRecognizer != null) {
                        recog._cloudRecognizer.processResult();
                    }
                }
            });
        } else {
            // The number of Vocon contexts fixes how many results must arrive before arbitration.
            final int totalResultCount = voconContexts.size();
            final List<VoconResult> results = new ArrayList<VoconResult>();

            recog._voconRecognizerActive = true;
            _voconRecognizer.startRecognition(_localAudioSource, voconContexts, new SpeechDetectionListener() {
                @Override
                public void onStartOfSpeech() {
                    listener.onStartOfSpeech();
                }

                @Override
                public void onEndOfSpeech() {
                    // End of speech does not end the recognition; the Vocon result or error does.
                    _voconRecognizer.stopListening();
                    cleanupAudioChain();
                    listener.onEndOfSpeech();
                }
            },
            null, new VoconRecognizer.ResultListener() {
                @Override
                public void onResult(VoconResult result) {
                    Logger.debug(VoconHybridRecognizerImpl.this, "Vocon result received");
                    // Results arriving after the Vocon portion has ended, by a result or an error,
                    // are ignored.
                    if (!recog._voconRecognizerActive) {
                        Logger.error(VoconHybridRecognizerImpl.this, "Got unexpected Vocon result");
                        return;
                    }

                    results.add(result);
                    // Wait for one result per Vocon context. For example, 3 contexts means nothing
                    // happens until the third result arrives.
                    if (results.size() >= totalResultCount) {
                        // The first result received is the starting candidate and is removed, so
                        // the loop compares only the remaining ones.
                        VoconResult bestResult = results.remove(0);
                        for (VoconResult tempResult : results) {
                            int bestConfidence = bestResult.getConfidence();
                            int currentConfidence = tempResult.getConfidence();
                            Logger.debug(this, "Current confidence: " + currentConfidence
                              + " ,last best confidence: " + bestConfidence);

                            // Using >= lets a later result win a tie. For example, confidences 40,
                            // 70, 70 in arrival order pick the third result.
                            if (currentConfidence >= bestConfidence) {
                                bestResult = tempResult;
                            }
                        }
                        
                        recog._voconRawResult = bestResult;
                        if (recog._cloudRecognizer != null) {
                            List<DataParam> params = new ArrayList<DataParam>(3);

                            // The interpreter both fills params for the Cloud request and decides
                            // whether the Cloud result is still needed.
                            boolean cloudPortionRequired = arbitrationInterpreter.processForCloud(bestResult, params);

                            // Send the extracted parameters to the Cloud recognizer.
                            for (DataParam param : params) {
                                recog._cloudRecognizer.sendParam(param);
                            }
                            // Notice to the Cloud recognizer that no further parameter will be sent.
                            recog._cloudRecognizer.processResult();
                            // Drop the Cloud recognizer if its result is not required.
                            if (!cloudPortionRequired) {
                                // Once this is null, later Cloud callbacks for this recognition
                                // hit the null guard and are ignored, and the result is reported
                                // below from the Vocon side only.
                                recog._cloudRecognizer = null;
                            }
                        }
                        // The Vocon portion of the recognition is over.
                        recog._voconRecognizerActive = false;
                        // If there is no Cloud part of this recognition, then we go straight to
                        // the end and report the result.
                        if (recog._cloudRecognizer == null) {
                            cleanupAudioChain();
                            reportResult(recog, recog._voconRawResult, recog._cloudRecognitionRawResults,
                                    recog._cloudError, true, listener);
                        }
                    }
                }

                @Override
                public void onError(VoconError error) {
                    Logger.debug(VoconHybridRecognizerImpl.this, "Vocon error received");
                    onError(error, null);
                }

                // Shared by the Vocon error callback and by interpretation failures, so either may
                // pass null for the other cause.
                private void onError(VoconError error, InterpretException e) {
                    if (!recog._voconRecognizerActive) {
                        Logger.error(VoconHybridRecognizerImpl.this, "Got unexpected Vocon error");
                        return;
                    }

                    // The Vocon portion of the recognition ended due to an error, stop any audio transmission.
                    recog._voconRecognizerActive = false;
                    cleanupAudioChain();

                    // If there is no Cloud part of this recognition, then we go straight to
                    // the end and report the error.
                    if (recog._cloudRecognizer == null) {
                        HybridRecognitionError hybridError = new HybridRecognitionError();
                        hybridError.setVoconError(error);
                        hybridError.setVoconError(e);
                        reportError(recog, hybridError, listener);
                    } else {
                        // Save error and wait for the Cloud recognizer to finish to report the error.
                        recog._voconError = error;
                        // Vocon failed, but the Cloud recognizer is asked for its result. The
                        // saved Vocon error is reported later only if the Cloud side also fails.
                        recog._cloudRecognizer.processResult();
                    }
                }
            });
        }
    }

    /**
     * Variant that interprets the local and Cloud results separately and merges them with
     * hybridCombiner.
     */
    @Override
    public void startRecognition(AudioSource<AudioChunk> audioSource, Scenario scenario,
            RecognitionInterpreter<LocalRecognitionResult> localInterpreter,
            RecognitionInterpreter<CloudRecognitionResult> cloudInterpreter,
            final InterpretedRecognitionCombiner hybridCombiner, final Listener listener) {

        Checker.checkArgForNull("audioSource", audioSource);
        Checker.checkArgForNull("scenario", scenario);
        Checker.checkArgForNull("localInterpreter", localInterpreter);
        Checker.checkArgForNull("cloudInterpreter", cloudInterpreter);
        Checker.checkArgForNull("hybridCombiner", hybridCombiner);
        Checker.checkArgForNull("listener", listener);

        RecogSpec recogSpec = scenario.getCloudRecogSpec();
        List<VoconContext> voconContexts = scenario.getVoconContexts();
        // Either one may be null but not both. A null RecogSpec means there is no Cloud portion.
        Checker.checkArgsForNull("Cloud recognition spec and Vocon contexts", recogSpec, voconContexts);

        // Cancel any pending operation
        cancel();

        // Create the recognition representation for the current recognition
        final HybridRecognition recog = new HybridRecognition();
        recog._localFxOnly = voconContexts == null || voconContexts.isEmpty();

        // In case cancel is called from within the startRecognition method (ie. during audioSource process),
        // it will now find a non-null current recognition.
        _currentRecognition = recog;

        // Create the necessary audio sources
        setupAudioChain(audioSource);

        // If this recognition contains a Cloud portion, start it.
        if (recogSpec != null) {
            recog._cloudRecognizer = new CloudRecognizer(_cloudServices);
            recog._cloudRecognizer.startRecognition(recogSpec, _remoteAudioSource,

            new CloudRecognizer.Listener() {
                @Override
                public void onResult(CloudRecognitionResult result) {
                    Logger.debug(VoconHybridRecognizerImpl.this, "Cloud result received");
                    if (recog._cloudRecognizer == null) {
                        Logger.error(VoconHybridRecognizerImpl.this, "Got unexpected Cloud result");
                        return;
                    }

                    try {
                        // If interpretation fails, it goes through the shared error path with a
                        // null Cloud error, so the Cloud portion ends as if it had failed.
                        recog._cloudRecognitionResult = cloudInterpreter.getInterpretedResult(result);
                        recog._slotsToUpdate = cloudInterpreter.getUpdateRequiredList(result);
                    } catch (InterpretException e) {
                        onError(null, e);
                        return;
                    }

                    // Cloud portion of the recognition ended.
                    recog._cloudRecognizer = null;
                    // The Cloud result is reported now only if Vocon has already finished or is
                    // only end-pointing. Otherwise the Vocon result handler reports both.
                    if (!recog._voconRecognizerActive || recog._localFxOnly) {
                        // The Vocon portion of the recognition ended, stop any audio transmission
                        // and report the final result.
                        cleanupAudioChain();

                        reportResult(recog, recog._voconResult, recog._cloudRecognitionResult, hybridCombiner,
                                listener);
                    }
                }

                @Override
                public void onError(CloudRecognitionError error) {
                    Logger.debug(VoconHybridRecognizerImpl.this, "Cloud error received");
                    onError(error, null);
                }

                private void onError(CloudRecognitionError error, InterpretException e) {
                    if (recog._cloudRecognizer == null) {
                        Logger.error(VoconHybridRecognizerImpl.this, "Got unexpected Cloud error");
                        return;
                    }

                    // Cloud portion of the recognition ended.
                    recog._cloudRecognizer = null;
                    if (!recog._voconRecognizerActive || recog._localFxOnly) {
                        // The Vocon portion of the recognition ended, stop any audio transmission
                        // and report the result.
                        cleanupAudioChain();

                        if (recog._voconResult != null) {
                            // With a Vocon result available, the Cloud failure is reported as a
                            // result with no Cloud interpretation.
                            reportResult(recog, recog._voconResult, null, hybridCombiner, listener);
                        } else {
                            HybridRecognitionError hybridError = new HybridRecognitionError();
                            hybridError.setVoconError(recog._voconError);
                            hybridError.setCloudError(error);
                            hybridError.setCloudError(e);
                            reportError(recog, hybridError, listener);
                        }
                    }
                }

                @Override
                public void onTransactionIdGenerated(String transactionId) {
                    // Nothing to do
                }
            });
        }
        if (recog != _currentRecognition) {
            // The embedded recognition has ended and been replaced while we where starting the
            // Cloud portion. The recognition was replaced or encountered an error.
            return; // Making sure no further progress is made.
        }

        // Start the local portion of this recognition.
        if (recog._localFxOnly) {
            Logger.warn(this, "VoCon is only used for end-pointing in this recognition.");
            recog._voconRecognizerActive = true;
            _voconRecognizer.startSpeechDetection(_localAudioSource, new SpeechDetectionListener() {
                @Override
                public void onStartOfSpeech() {
                    listener.onStartOfSpeech();
                }

                @Override
                public void onEndOfSpeech() {
                    if (!recog._voconRecognizerActive) {
                        Logger.error(VoconHybridRecognizerImpl.this, "Got unexpected Vocon end-of-speech");
                        return;
                    }

                    // The Vocon speech detection portion of the recognition ended.
                    recog._voconRecognizerActive = false;
                    _voconRecognizer.stopListening();
                    // Stop any audio forwarding to the Vocon recognizer.
                    cleanupAudioChain();

                    listener.onEndOfSpeech();

                    if (recog._cloudRecognizer != null) {
                        recog._cloudRecognizer.processResult();
                    }
                }
            });
        } else {
            recog._voconRecognizerActive = true;
            _voconRecognizer.startRecognition(_localAudioSource, voconContexts, new SpeechDetectionListener() {
                @Override
                public void onStartOfSpeech() {
                    listener.onStartOfSpeech();
                }

                @Override
                public void onEndOfSpeech() {
                    // End of speech does not end the recognition; the Vocon result or error does.
                    _voconRecognizer.stopListening();
                    cleanupAudioChain();
                    listener.onEndOfSpeech();
                }
            },
            null, new VoconRecognizer.ResultListener() {
                @Override
                public void onResult(VoconResult result) {
                    Logger.debug(VoconHybridRecognizerImpl.this, "Vocon result received");
                    if (!recog._voconRecognizerActive) {
                        Logger.error(VoconHybridRecognizerImpl.this, "Got unexpected Vocon result");
                        return;
                    }

                    try {
                        // A local interpretation failure is handled like a Vocon error, with the
                        // exception as its cause.
                        recog._voconResult = localInterpreter.getInterpretedResult(result);
                    } catch (InterpretException e) {
                        onError(null, e);
                        return;
                    }

                    if (recog._cloudRecognizer != null) {
                        List<DataParam> params = new ArrayList<DataParam>(3);

                        // The raw Vocon result, not the interpreted one, is handed to the
                        // interpreter to build the Cloud parameters.
                        boolean cloudPortionRequired = localInterpreter.processForCloud(result, params);

                        // Send the extracted parameters to the Cloud recognizer.
                        for (DataParam param : params) {
                            recog._cloudRecognizer.sendParam(param);
                        }
                        // Notice to the Cloud recognizer that no further parameter will be sent.
                        recog._cloudRecognizer.processResult();
                        // Drop the Cloud recognizer if its result is not required.
                        if (!cloudPortionRequired) {
                            recog._cloudRecognizer = null;
                        }
                    }
                    // The Vocon portion of the recognition is over.
                    recog._voconRecognizerActive = false;
                    // If there is no Cloud part of this recognition, then we go straight to
                    // the end and report the result.
                    if (recog._cloudRecognizer == null) {
                        cleanupAudioChain();

                        // _cloudRecognitionResult is null unless a Cloud result was interpreted
                        // before the Cloud recognizer was cleared.
                        reportResult(recog, recog._voconResult, recog._cloudRecognitionResult, hybridCombiner,
                                listener);
                    }
                }

                @Override
                public void onError(VoconError error) {
                    Logger.debug(VoconHybridRecognizerImpl.this, "Vocon error received");
                    onError(error, null);
                }

                private void onError(VoconError error, InterpretException e) {
                    if (!recog._voconRecognizerActive) {
                        Logger.error(VoconHybridRecognizerImpl.this, "Got unexpected Vocon error");
                        return;
                    }

                    // The Vocon portion of the recognition ended due to an error, stop any audio transmission.
                    recog._voconRecognizerActive = false;
                    cleanupAudioChain();

                    // If there is no Cloud part of this recognition, then we go straight to
                    // the end and report the error.
                    if (recog._cloudRecognizer == null) {
                        HybridRecognitionError hybridError = new HybridRecognitionError();
                        hybridError.setVoconError(error);
                        hybridError.setVoconError(e);
                        reportError(recog, hybridError, listener);
                    } else {
                        // Save error and wait for the Cloud recognizer to finish to report the error.
                        recog._voconError = error;
                        // Keeps the Cloud recognition going so its outcome can still be reported
                        // after the Vocon failure.
                        recog._cloudRecognizer.processResult();
                    }
                }
            });
        }
    }

    /**
     * Stops audio capture and lets pending results complete, unlike cancel(), which discards them.
     */
    @Override
    public void stopRecognition() {
        if (this._currentRecognition != null) {
            this._voconRecognizer.stopListening();
            cleanupAudioChain();
            // With end-pointing only, no Vocon result will arrive to finish the recognition, so
            // the Vocon portion is ended here and the Cloud recognizer is told the audio is
            // complete.
            if (this._currentRecognition._localFxOnly) {
                this._currentRecognition._voconRecognizerActive = false;
                CloudRecognizer recognizer = this._currentRecognition._cloudRecognizer;
                if (recognizer != null) {
                    recognizer.processResult();
                }
            }
        }
    }

    /**
     * Does nothing when no recognition is current, so it can be called at the start of every
     * startRecognition().
     */
    @Override
    public void cancel() {
        if (this._currentRecognition != null) {
            this._currentRecognition._voconResult = null;
            this._currentRecognition._cloudRecognitionResult = null;
            CloudRecognizer recognizer = this._currentRecognition._cloudRecognizer;
            // Cleared before the recognizers are cancelled, so any report that follows fails the
            // current-recognition check in reportResult() and is dropped.
            _currentRecognition = null;
            _voconRecognizer.cancelRecognition();
            // The Cloud recognizer is read before the recognition is cleared. It may already be
            // null if the Cloud portion had ended.
            if (recognizer != null) {
                // This Cloud recognizer could have been canceled and
                // de-activated when receiving a result or error.
                recognizer.cancel();
            }
            cleanupAudioChain();
        }
    }

    /**
     * Builds the chain source → duplicator, with PCM going to Vocon and a Speex-encoded copy going
     * to Cloud. Any previous chain is torn down first, so only one chain exists at a time.
     */
    private void setupAudioChain(AudioSource<AudioChunk> audioSource) {
        // Clean any existing chain
        cleanupAudioChain();
        // Create a new audio duplicator pipe.
        this._duplicator = new DuplicatorPipe<AudioChunk>();
        _duplicator.connectAudioSource(audioSource);
        // The local audio source is directly linked to the duplicator.
        _localAudioSource = _duplicator;

        // Create the speex encoding pipe. (Encoding pipe take a Pcm source).
        _speexEncoderPipe = new SpeexEncoderPipe();
        // The encoder is fed from the duplicator and not from the raw source, so both branches
        // receive the same chunks.
        _speexEncoderPipe.connectAudioSource(_duplicator);
        // The remote audio source is linked to the speex encoding pipe.
        _remoteAudioSource = _speexEncoderPipe;
    }

    /**
     * Idempotent thanks to the null checks, which matters because several callbacks and
     * stopRecognition() may each call it for the same recognition.
     */
    private void cleanupAudioChain() {
        // Disconnect and release audio pipes
        if (_duplicator != null) {
            this._duplicator.disconnectAudioSource();
            this._duplicator = null;
        }
        if (_speexEncoderPipe != null) {
            this._speexEncoderPipe.disconnectAudioSource();
            // The encoder also holds resources beyond its connection, so it is released as well as
            // disconnected.
            this._speexEncoderPipe.release();
            this._speexEncoderPipe = null;
        }
    }

    /**
     * Holds the state information for the current recognition. It is created at the beginning of the
     * startRecognition() call, and destroyed when error/results are reported or when the whole recognition
     * is canceled.
     */
    private static final class HybridRecognition {
        /**
         * Non-null only while the Cloud portion is still expected to deliver. The Cloud callbacks
         * use it as their liveness guard.
         */
        private CloudRecognizer _cloudRecognizer;
        private boolean _localFxOnly;

        /**
         * True from the start of the local portion until its result, error or end-of-speech. The
         * Vocon callbacks use it as their liveness guard.
         */
        private boolean _voconRecognizerActive;
        private VoconError _voconError;

        /**
         * Only set by the raw-result startRecognition(); the interpreted variant leaves it null.
         */
        private List<CloudRecognitionResult> _cloudRecognitionRawResults;
        private CloudRecognitionError _cloudError;
        private InterpretedRecognition _voconResult;
        private InterpretedRecognition _cloudRecognitionResult;
        /**
         * Filled from the Cloud interpreter and passed on to the result that is built.
         */
        private List<String> _slotsToUpdate;

        private LocalRecognitionResult _voconRawResult;

        // Holds the reporting task that was created for the current recognition.
        private AsyncTaskHandler.TaskRunnable<Pair<HybridRecognitionResult, HybridRecognitionError>> _reportingTask;
    }
}
