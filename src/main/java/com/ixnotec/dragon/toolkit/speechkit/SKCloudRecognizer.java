/*
 * Runs a single cloud speech recognition session. Audio flows from a 16 kHz PCM recorder, either
 * the microphone or a streamed file, through an energy calculator and a Speex encoder, optionally
 * through an end pointer, and into a cloud recognizer. start wires the chain and starts the
 * recorder and the recognizer; stopListening, called by the caller or by the end pointer, ends
 * capture and asks for the result. Optional prompts play at listening start, listening stop,
 * result and error. Once cleanup sets _done, the callbacks that act return early, except the
 * recognizer error callback, which still notifies the listener.
 */
package com.ixnotec.dragon.toolkit.speechkit;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioEnergyListener;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.SpeechDetectionListener;
import com.ixnotec.dragon.toolkit.audio.pipes.AudioEnergyCalculatorPipe;
import com.ixnotec.dragon.toolkit.audio.pipes.EndPointerPipe;
import com.ixnotec.dragon.toolkit.audio.pipes.SpeexEncoderPipe;
import com.ixnotec.dragon.toolkit.audio.sources.MicrophoneRecorderSource;
import com.ixnotec.dragon.toolkit.audio.sources.RecorderSource;
import com.ixnotec.dragon.toolkit.audio.sources.StreamingFileRecorderSource;
import com.ixnotec.dragon.toolkit.cloudservices.CloudServices;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.CloudRecognitionError;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.CloudRecognitionResult;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.CloudRecognizer;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.RecogSpec;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

public final class SKCloudRecognizer {

    /**
     * Codes accepted by setPrompt; any other value is ignored there.
     */
    public static final class PromptTypes {
        public static final int START_LISTENING = 0;
        public static final int STOP_LISTENING = 1;
        public static final int RESULT = 2;
        public static final int ERROR = 3;
    }

    /**
     * NONE leaves the recognizer reading straight from the encoder. Any other value inserts an end
     * pointer that stops listening on end of speech.
     */
    public static final class EndPointerTypes {
        public static final int NONE = 0;
        public static final int LONG = 1;
    }

    public interface Listener {

        public void onListeningStart(SKCloudRecognizer recognizer);

        public void onListeningStop(SKCloudRecognizer recognizer);

        public void onResult(SKCloudRecognizer recognizer, CloudRecognitionResult result);

        public void onError(SKCloudRecognizer recognizer, CloudRecognitionError error);
    }

    private final CloudServices _cloud;
    private final CloudRecognizer _recognizer;
    private final RecorderSource<AudioChunk> _recorder;
    private final AudioEnergyCalculatorPipe _energyCalculator;
    private final SpeexEncoderPipe _speexEncoder;
    private final RecogSpec _recogSpec;
    private final int _endPointerType;
    private final Listener _listener;
    /**
     * Set by start and never cleared, so start can succeed only once.
     */
    private boolean _started;
    /**
     * Keeps stopListening from running twice; start resets it.
     */
    private boolean _stopped;
    /**
     * Set once by cleanup. Callbacks check it so that work arriving after a result, error or
     * cancel is ignored.
     */
    private boolean _done;
    private EndPointerPipe _endPointer;
    private SKPrompt _startListeningPrompt;
    private SKPrompt _stopListeningPrompt;
    private SKPrompt _resultPrompt;
    private SKPrompt _errorPrompt;
    /**
     * The prompt currently playing, if any, so that a later prompt or cleanup can cancel it.
     */
    private SKPrompt _currentPrompt;
    /**
     * Written by the energy listener whenever the calculator reports a level; it is 0 until then.
     */
    private float _audioEnergyLevel;

    // Records from the microphone, or streams from sampleFile when one is given
    SKCloudRecognizer(CloudServices cloud, RecogSpec recogSpec, int endPointerType,
            String sampleFile, boolean loop, Listener listener) {
        _cloud = cloud;
        _recognizer = new CloudRecognizer(_cloud);
        if (sampleFile == null) {
            _recorder = new MicrophoneRecorderSource(AudioType.PCM_16k);
        } else {
            _recorder = new StreamingFileRecorderSource(AudioType.PCM_16k, sampleFile);
        }
        _energyCalculator = new AudioEnergyCalculatorPipe(new AudioEnergyListener() {
            @Override
            public void onEnergyLevelAvailable(float level, boolean isSpeechLevel) {
                _audioEnergyLevel = level;
            }
        });
        _speexEncoder = new SpeexEncoderPipe();
        _recogSpec = recogSpec;
        _endPointerType = endPointerType;
        _listener = listener;
    }

    /**
     * A prompt to be played at the specific recognizer state.
     * 
     * @param promptType Type of the prompt. One of PromptTypes.XXX constants
     * @param prompt Prompt object
     */
    public void setPrompt(int promptType, SKPrompt prompt) {
        // An unknown promptType is silently ignored. Each stored prompt is set to null once it has
        // played, so it plays at most once per recognizer.
        switch (promptType) {
        case PromptTypes.START_LISTENING:
            _startListeningPrompt = prompt;
            break;
        case PromptTypes.STOP_LISTENING:
            _stopListeningPrompt = prompt;
            break;
        case PromptTypes.RESULT:
            _resultPrompt = prompt;
            break;
        case PromptTypes.ERROR:
            _errorPrompt = prompt;
            break;
        }
    }

    /**
     * Get current audio energy level
     * 
     * @return The last energy level reported by the energy calculator
     */
    public float getAudioLevel() {
        return _audioEnergyLevel;
    }

    /**
     * Starts the recognition process. Invokes the recorder and the cloudservices
     * recognizer.
     * 
     */
    public void start() {
        // Checker rejects a second start, or a start after a result, error or cancel, so each
        // instance is single-use.
        Checker.checkState(this, !_started, "Already started");
        Checker.checkState(this, !_done, "Already finished");

        // Flag we've started
        _started = true;
        _stopped = false;

        // Start the recorder
        _recorder.startRecording(
                new RecorderSource.Listener<AudioChunk>() {
                    @Override
                    public void onStarted(RecorderSource<AudioChunk> source) {
                        if (_done)
                            return;

                        if (_startListeningPrompt != null) {
                            Logger.debug(SKCloudRecognizer.this, "Recorder started, playing prompt");
                            _currentPrompt = _startListeningPrompt;
                            // Set to null so the start prompt plays only once. _currentPrompt lets
                            // stopListening or cleanup cancel it while it plays.
                            _startListeningPrompt = null;
                            _currentPrompt.start(new SKPrompt.Listener() {
                                @Override
                                public void onFinished(SKPrompt prompt) {
                                    if (_done)
                                        return;

                                    Logger.debug(SKCloudRecognizer.this, "Prompt finished, listening");
                                    _currentPrompt = null;
                                    startListening();
                                }
                            });
                        } else {
                            Logger.debug(SKCloudRecognizer.this, "Recorder started, listening");
                            startListening();
                        }
                    }

                    @Override
                    public void onStopped(RecorderSource<AudioChunk> source) {
                    }

                    @Override
                    public void onError(RecorderSource<AudioChunk> source) {
                    }
                });

        // Create the end pointer if applicable
        if (_endPointerType != EndPointerTypes.NONE) {
            _endPointer = new EndPointerPipe(new SpeechDetectionListener() {

                @Override
                public void onStartOfSpeech() {
                    if (_done)
                        return;
                }

                @Override
                public void onEndOfSpeech() {
                    if (_done)
                        return;
                    Logger.debug(SKCloudRecognizer.this, "End of speech detected, stopping recorder");
                    // Pipes are disconnected from the recognizer's end back toward the recorder.
                    // stopListening then ends capture and requests the result.
                    if (_endPointer != null) {
                        _endPointer.disconnectAudioSource();
                    }
                    _speexEncoder.disconnectAudioSource();
                    _energyCalculator.disconnectAudioSource();
                    stopListening();
                }
            });
            _endPointer.connectAudioSource(_speexEncoder);
        }

        // Start the recognizer
        _recognizer.startRecognition(
                _recogSpec, _endPointer != null ? _endPointer : _speexEncoder,
                new CloudRecognizer.Listener() {
                    @Override
                    public void onTransactionIdGenerated(String transactionId) {
                    }

                    @Override
                    public void onResult(CloudRecognitionResult result) {
                        if (_done)
                            return;

                        Logger.debug(SKCloudRecognizer.this, "Result received");
                        // The result prompt is started with no listener and is not stored as
                        // _currentPrompt. The cleanup below therefore does not cancel it, and it
                        // keeps playing after the session ends.
                        if (_resultPrompt != null) {
                            _resultPrompt.start(null);
                            _resultPrompt = null;
                        }
                        // cleanup runs before the listener is called, so a cancel issued from
                        // inside the listener does nothing.
                        cleanup();
                        _listener.onResult(SKCloudRecognizer.this, result);
                    }

                    @Override
                    public void onError(CloudRecognitionError error) {
                        // Unlike onResult, there is no early return on _done. The error prompt is
                        // skipped once done, but cleanup then does nothing and the listener is
                        // still told of the error.
                        Logger.debug(SKCloudRecognizer.this, "Error received");
                        if (!_done && _errorPrompt != null) {
                            _errorPrompt.start(null);
                            _errorPrompt = null;
                        }
                        cleanup();
                        _listener.onError(SKCloudRecognizer.this, error);
                    }
                });
    }

    /**
     * Stop audio recording and let the recognizer process the result. Called
     * automatically when the end pointer detects the end of speech.
     */
    public void stopListening() {
        Checker.checkState(this, _started, "Not started yet");
        // Repeated calls return here. A stop at end of speech followed by a caller's stop, or the
        // reverse, therefore runs once.
        if (_stopped) {
            return;
        }

        Logger.debug(this, "Stopping recorder");
        _stopped = true;
        // After a result, error or cancel, nothing is sent to the recognizer or the recorder, but
        // onListeningStop still fires. No stop prompt plays then, because cleanup has already
        // cleared it.
        if (!_done) {
            _recognizer.processResult();
            _recorder.stopRecording();
        } else {
            Logger.warn(this, "current recognition has been already processed");
        }
        _listener.onListeningStop(this);
        if (_stopListeningPrompt != null) {
            if (_currentPrompt != null) {
                // A start prompt that is still playing is cut off so the stop prompt replaces it.
                _currentPrompt.cancel();
            }
            _currentPrompt = _stopListeningPrompt;
            _stopListeningPrompt = null;
            _currentPrompt.start(new SKPrompt.Listener() {
                @Override
                public void onFinished(SKPrompt prompt) {
                    if (_done)
                        return;

                    // _currentPrompt is cleared only if it is still this prompt, so a prompt that
                    // has replaced it can still be cancelled.
                    if (prompt == _currentPrompt) {
                        _currentPrompt = null;
                    }
                }
            });
        }
    }

    /**
     * Cancel the recognition. Stops the recorder, and calls recognizer to
     * cancel and release resources.
     */
    public void cancel() {
        // Does nothing once done. cancel itself notifies no listener.
        if (_done)
            return;

        Logger.debug(this, "Canceling");
        cleanup();
    }

    private void startListening() {

        // Connects recorder to energy calculator to encoder. The end pointer, if any, is already
        // attached to the encoder, so the whole chain is live from here.
        _energyCalculator.connectAudioSource(_recorder);
        _speexEncoder.connectAudioSource(_energyCalculator);
        _listener.onListeningStart(this);
    }

    private void cleanup() {
        if (!_done) {
            // _done is set first. Callbacks that check it and fire during the steps below
            // therefore return early.
            _done = true;
            if (_currentPrompt != null) {
                _currentPrompt.cancel();
                _currentPrompt = null;
            }
            // Pending prompts are dropped so none can start after the session ends.
            _startListeningPrompt = null;
            _stopListeningPrompt = null;
            _resultPrompt = null;
            _errorPrompt = null;

            _recorder.stopRecording();
            _recognizer.cancel();

            // The encoder is released last. It is never reconnected, because the recognizer cannot
            // be started again.
            _speexEncoder.release();
        }
    }
}
