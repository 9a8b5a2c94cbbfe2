package com.ixnotec.dragon.toolkit.elvis;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioEnergyListener;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.SpeechDetectionListener;
import com.ixnotec.dragon.toolkit.core.Word;
import com.ixnotec.dragon.toolkit.language.LanguageEvent;
import com.ixnotec.dragon.toolkit.oem.api.FileManager;
import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Class for using (driving) the Elvis Recognition Engine (the engine that does the actual speech
 * recognition).
 * </p>
 * <p>
 * The general workflow is:
 * <ol>
 * <li>Call {@link #initialize(ElvisConfig, String)} to initialize the engine.</li>
 * <li>Pass it a {@link Grammar}.
 * <li>Call {@link #startRecognition(AudioSource, List, SpeechDetectionListener, ResultListener)} to start listening to the audiosource.
 * <li>Listen for responses on the {@link ResultListener}.
 * <li>Call {@link #stopListening()} to stop listening to the audiosource.
 * <li>Call {@link #release()} to free the engine.
 * </ol>
 * <p>
 */
public abstract class ElvisRecognizer extends LanguageEvent {
    /**
     * Tag of the NVC session id value.
     */
    public static final String TAG_NVC_SESSION_ID = "NVCSessionId";

    /**
     * Value is true if library load was successful.
     */
    public static boolean LOAD_NATIVE_LIBRARY_SUCCESS = NativeElvisImpl.LOAD_LIBRARY_SUCCESS;

    /**
     * A fixed set of legal values for Elvis initialization. These define the sampling rate
     * that initialization should use.
     */
    public static final class Frequencies {
        /**
         * Holds the 8KHz recognition frequency.
         */
        public static final int FREQ_8KHZ = 8000;
        /**
         * Holds the 16KHz recognition frequency.
         */
        public static final int FREQ_16KHZ = 16000;
    }

    /**
     * Listener interface for receipt of recognition results.
     */
    public interface ResultListener {
        /**
         * Delivers a successful recognition result.
         */
        void onResult(ElvisResult result);

        /**
         * Delivers a {@link ElvisError}.
         */
        void onError(ElvisError error);

    }

    /**
     * Listener interface for receipt of state save results.
     */
    public interface SaveListener {
        /**
         * Will be called after the state has been saved.
         */
        void onSaved(ElvisRecognizer elvisRecognizer, boolean success);
    }

    /**
     * Listener interface for receipt of state load and grammar load results.
     */
    public interface RebuildListener {

        /**
         * Represents information about a single word skipped during a {@link #onComplete(Grammar, List)} event.
         */
        public class SkippedWord {
            /**
             * Captures the word and slot id reported for a word skipped during a grammar rebuild
             * or state load.
             */
            private Word _word;
            private String _slotId;

            /**
             * Creates an instance.
             *
             * @param word
             *            The word which was skipped.
             * @param slotId
             *            The slot ID that the word was intended for.
             */
            SkippedWord(Word word, String slotId) {
                _word = word;
                _slotId = slotId;
            }

            /**
             * Gets the slot ID that the skipped word was intended for.
             *
             * @return The slot ID.
             */
            public String getSlotId() {
                return _slotId;
            }

            /**
             * Gets the skipped word.
             *
             * @return The word.
             */
            public Word getWord() {
                return _word;
            }
        }

        /**
         * Notification that the {@link Grammar} has been compiled or that state has been loaded.
         *
         * @param grammar
         *            the compiled grammar
         * @param skippedWords
         *            a list of {@link SkippedWord} instances with information about any skipped words.
         */
        void onComplete(Grammar grammar, List<SkippedWord> skippedWords);

        /**
         * Notification if there was an error when compiling the grammar.
         */
        void onError(ElvisError error);
    }

    /**
     * Listener interface for receipt of recognizer initialization results.
     */
    public interface InitializeListener {
        /**
         * Will be called after the engine has been loaded.
         */
        void onLoaded(ElvisRecognizer elvisRecognizer, boolean success);
    }

    /**
     * This class holds set state values for language logging
     */
    public static final class Logging {
        /** Language logging is disabled */
        public static final int LOGGING_DISABLED = 0;
        /** Language logging is enabled */
        public static final int LOGGING_NOT_STARTED = 1;
        /** Language logging is in progress */
        public static final int LOGGING_IN_PROGRESS = 2;
        /** Language logging has completed */
        public static final int LOGGING_COMPLETE = 3;
        /** An error occurred during language logging */
        public static final int LOGGING_ERROR = 4;
    }

    /**
     * Write current audio resources to passed directory using passed prefix.
     * 
     * @param directory
     *            directory to write log files
     * @param prefix
     *            log file prefix
     * @param limit
     *            maximum number of audio resources to log
     */
    public abstract void enableRecognitionLogging(String directory, String prefix, int limit);

    /**
     * Generic Elvis logging methods
     * 
     * @param directory
     *            directory to write log files
     * @param prefix
     *            log file prefix
     * @param limit
     *            maximum number of audio resources to log
     * @param parameters
     *            an opaque string of key=value pairs
     */
    public abstract void enableRecognitionLogging(String directory, String prefix, int limit, String parameters);

    /**
     * Get the current state of language logging
     */
    public abstract int getRecognitionLoggingStatus();

    /**
     * Provide audio meta data for logging
     * 
     * @param name
     *            meta data name
     * @param value
     *            meta data value
     * @return true if the key was accepted
     */
    public abstract boolean logMiscInfo(String name, String value);

    /**
     * Provide listener interface for adaptation progress events
     */
    @Deprecated
    public interface AdaptationStepListener {
        /**
         * Event that indicates adaptation step (initial, step 1, step 2, etc) completion
         * 
         * @param adaptationSuccess
         *            success = true otherwise false
         */
        void onComplete(boolean adaptationSuccess);
    }

    /**
     * Provide listener interface for adaptation progress events
     */
    public interface AdaptationProgressListener extends AdaptationStepListener {
        /**
         * Event that indicates adaptation completion.
         *
         * @param result
         *            adaptation result
         */
        void onComplete(ElvisAdaptationResult result);
    }

    /**
     * Provide listener interface for adaptation state check event
     */
    public interface AdaptationCheckListener {
        /**
         * Event indicates adaptation state check completion
         * 
         * @param isAdapted
         *            true if data available
         */
        void onComplete(boolean isAdapted);
    }

    /**
     * Submit utterance(s) to USR adaptation engine. After calling this method a sequence of spoken words (specified by
     * the "sentence" variable) can be spoken one after another and will be forced aligned with the text.
     * 
     * @param source
     *            source audio
     * @param sentence
     *            sequence of words represented by a single string
     * @param doClean
     *            clean (true) or accumulate (false)
     * @param endOfSpeechListener
     *            notification on end of speech
     * @param energyListener
     *            audio energy level notifications
     * @param adaptationListener
     *            final adaptation status
     */
    public abstract void startAdaptation(AudioSource<AudioChunk> source, String sentence, boolean doClean,
            SpeechDetectionListener endOfSpeechListener, AudioEnergyListener energyListener,
            AdaptationStepListener adaptationListener);

    /**
     * Convenience version of {@link #startAdaptation(AudioSource, String, boolean, SpeechDetectionListener,
     * AudioEnergyListener, AdaptationStepListener)} that takes no {@link AudioEnergyListener}.
     */
    public abstract void startAdaptation(AudioSource<AudioChunk> source, String sentence, boolean doClean,
            SpeechDetectionListener listener, AdaptationStepListener adaptationListener);

    /**
     * Aborts an ongoing adaptation.
     */
    public abstract void abortAdaptation();

    /**
     * Check for the existence of acoustic normalization data
     * 
     * @param listener
     *            adaptation state available
     */
    public abstract void checkAdaptationStatus(AdaptationCheckListener listener);

    /**
     * Clears the USR state.
     * 
     * @param keepSpeakerAdaptation
     *            retain significant adaptation data (if present)
     * @param listener
     *            operation completion status
     */
    public abstract void clearAdaptation(boolean keepSpeakerAdaptation, AdaptationStepListener listener);

    /**
     * Removes all historic user data from the USR.
     * 
     * @param listener
     *            operation completion status
     */
    public abstract void clearAdaptation(AdaptationStepListener listener);

    /**
     * Removes WUW historic data from USR.
     * 
     * @param listener
     *            operation completion status
     */
    public abstract void clearWuWAdaptation(AdaptationProgressListener listener);

    /**
     * Removes WUW historic data from USR.
     * 
     * @param keepSpeakerAdaptation
     *            retain significant adaptation data (if present)
     * @param listener
     *            operation completion status
     */
    public abstract void clearWuWAdaptation(boolean keepSpeakerAdaptation, AdaptationProgressListener listener);

    /**
     * Releases the native engine.
     * <p>
     * Release must only be called when the recognizer is idle.
     */
    public abstract void release();
    
    /**
     * Releases the native engine and notifies the listener when done.
     * <p>
     * Release must only be called when the recognizer is idle.
     */
    public abstract void release(ReleaseListener listener);
    
    /**
     * This interface form results for {@link ElvisRecognizer#release(ReleaseListener)}.
     */
    public interface ReleaseListener {
        /**
         * Fired when the release has completed.
         * 
         * @param recognizer
         *            The recognizer that was released. 
         */
        void onReleased(ElvisRecognizer recognizer);
    }
    
    /**
     * Initialize the Elvis library and load any necessary language models.
     * <p>
     * The {@link ElvisConfig} object specifies the language and sampling rate.
     * 
     * @param config
     *            ElvisConfig instance
     * @param binFile
     *            filename containing grammar contents (if null then no static language model will be used)
     */
    public abstract void initialize(ElvisConfig config, String binFile);

    /**
     * Loads the Elvis recognizer with the specified language model(s).
     *
     * @param config
     *            the Elvis configuration.
     * @param binFile
     *            filename containing grammar contents (if null then no
     *            static language model will be used)
     * @param listener
     *            the listener used to notify the completion of this
     *            operation.
     */
    public abstract void initialize(ElvisConfig config, String binFile, InitializeListener listener);
    
    /**
     * Save the instance state.
     */
    public abstract void saveState();

    /**
     * Save the instance state triggering a save state notification.
     * @param listener
     *            the listener used to notify the completion of this
     *            operation.
     */
    public abstract void saveState(SaveListener listener);

    /**
     * Load the instance state triggering a load complete notification.
     * @param listener
     *            the listener used to notify the completion of this
     *            operation.
     */
    public abstract void loadState(RebuildListener listener);

    /**
     * Load a grammar.
     *
     * @param grammar the grammar to load.
     * @param listener the listener used to notify the completion of this operation.
     */
    public abstract void loadGrammar(Grammar grammar, RebuildListener listener);
    
    /**
     * Load the instance state triggering a load complete notification and
     * begin loading the grammar when the state load finishes.
     *
     * @param grammar grammar to load after after state load.
     * @param listener the listener used to notify the completion of this
     *            operation.
     */
    public abstract void loadStateAndGrammar(Grammar grammar, RebuildListener listener);

    /**
     * Clears the grammar.
     *
     * @param listener the listener used to notify the completion of this
     *            operation.
     */
    public abstract void clearGrammar(RebuildListener listener);

    /**
     * Cancels an ongoing grammar rebuild.
     */
    public abstract void cancelRebuild();

    /**
     * Defines and activates a phrase list constraint.
     */
    @Deprecated
    public final void setWakeupPhrases(String... phraseList) {
        // Copies the varargs into a list sized to the array, keeping order, before handing it to
        // the list overload. A null array throws NullPointerException.
        ArrayList<String> phraseListAsList = new ArrayList<String>(phraseList.length);
        for (String phrase : phraseList) {
            phraseListAsList.add(phrase);
        }

        this.setWakeupPhrases(phraseListAsList);
    }

    /**
     * Defines and activates a phrase list constraint
     * 
     * @param phraseList
     *            ordered list of phrases defining the constraint
     */
    @Deprecated
    public abstract void setWakeupPhrases(List<String> phraseList);

    /**
     * Gets a word slot from a constraint based on its name.
     * 
     * @param name
     *            The name of the word slot.
     * @return The word slot, or null if no such word slot exists (within the runtime grammar).
     */
    public abstract WordSlot findWordSlot(String name);

    /**
     * Gets a constraint based on its name.
     * 
     * @param name
     *            The name of the constraint.
     * @return The constraint, or null if no such constraint exists (within the runtime grammar).
     */
    public abstract Constraint findConstraint(String name);

    /**
     * Penalty that is applied to non phrase list decoding nodes during a wakeup recognition.
     * 
     * @param penalty
     *            the penalty
     */
    @Deprecated
    public abstract void setWakeupPenalty(int penalty);

    /**
     * Updates the active constraint by providing a list of constraints.
     * 
     * @param constraints
     *            The list of constraints to update the active constraints with.
     * @return void
     */
    @Deprecated
    public abstract void setActiveConstraints(List<Constraint> constraints);

    /**
     * Updates the active constraint by providing a list of constraint names.
     * 
     * @param constraints
     *            The list of constraints to update the active constraints with.
     * @return void
     */
    @Deprecated
    public abstract void setActiveConstraintNames(List<String> constraints);

    /**
     * Sets any custom pronunciations.
     * 
     * @param pronunciations
     *            The list of custom pronunciations (or null to clear all custom pronunciations)
     * @return void
     */
    public abstract void setCustomPronunciations(List<Word> pronunciations);

    /**
     * Starts a seamless wakeup recognition.
     * 
     * @param source
     *            source audio stream
     * @param phraseList
     *            phrases to match a wakeup result
     * @param energySampleEveryMS
     *            how often to poll for the audio energy level (in milliseconds; specify 0 to ignore)
     * @param listener
     *            notification of events
     */
    @Deprecated
    public abstract void startSeamlessWakeupMode(AudioSource<AudioChunk> source, List<String> phraseList,
            int energySampleEveryMS, ResultListener listener);

    /**
     * Starts a wakeup recognition.
     * 
     * @param source
     *            source audio stream
     * @param phraseList
     *            phrases to match a wakeup result
     * @param wakeupEndpointer
     *            endpointer parameters
     * @param energySampleEveryMS
     *            how often to poll for the audio energy level (in milliseconds; specify 0 to ignore)
     * @param wakeupMode
     *            the wakeup engine mode, as per {@link EngineWakeupMode}
     * @param listener
     *            notification of events
     * 
     * @see ElvisRecognizer#TAG_NVC_SESSION_ID
     */
    @Deprecated
    public abstract void startWakeupMode(AudioSource<AudioChunk> source, List<String> phraseList,
            int wakeupEndpointer, int energySampleEveryMS, int wakeupMode, ResultListener listener);

    /**
     * Convenience version of
     * {@link #startWakeupMode(AudioSource, List, int, int, int, ResultListener)}.
     */
    @Deprecated
    public abstract void startWakeupMode(AudioSource<AudioChunk> source, List<String> phraseList, int numWakeupStatesToPrune,
            int energySampleEveryMS, ResultListener listener);

    /**
     * Convenience version of {@link #startWakeupMode(AudioSource, List, int, int, ResultListener)}.
     */
    @Deprecated
    public abstract void startWakeupMode(AudioSource<AudioChunk> source, List<String> phraseList, int numWakeupStatesToPrune,
            ResultListener listener);

    /**
     * Convenience version of {@link #startWakeupMode(AudioSource, List, int, ResultListener)}.
     */
    @Deprecated
    public abstract void startWakeupMode(AudioSource<AudioChunk> source, List<String> phraseList, ResultListener listener);

    /**
     * Starts a wakeup recognition on the given audio source.
     */
    @Deprecated
    public abstract void startWakeupMode(AudioSource<AudioChunk> source, ResultListener listener);

    /**
     * A listener to check phrases to detect if the used phrases are valid or not for wake up requests.
     */
    public interface WakeupCheckListener {
        /**
         * Completion callback
         *
         * @param invalidPhrases A list of invalid phrases if available.
         */
        void onComplete(List<String> invalidPhrases);

        /**
         * Error callback
         * 
         * @param error Contains the error occurred.
         */
        void onError(ElvisError error);
    }

    /**
     * Checks to see if the given wakephrases are valid or not for the particular engine.
     *
     * @param phrases to check
     * @param listener to notify when check is complete
     */
    public abstract void checkWakeupPhrases(final List<String> phrases, WakeupCheckListener listener);

    /**
     * Provides real time evaluation for wake up phrases.
     *
     * @param phrase The speech command to evaluate.
     * @param callback the callback used to notify result of evaluation.
     */
    public abstract void evaluateWakeupPhrase(EvaluatePhraseListener callback, String phrase);

    /**
     * Performs wake up mode with additional config.
     *
     * @param source source audio.
     * @param wakeupConfig holds wake up config parameters.
     * @param energyListener optional listener to keep notifying back with the speaker energy.
     * @param listener A listener which is notified of results, errors, etc...
     */
    public abstract void startWakeupMode(AudioSource<AudioChunk> source, WakeupParam wakeupConfig, AudioEnergyListener energyListener, ResultListener listener);

    /**
     * Begins the recognition process using all constraints within the runtime grammar.
     *
     * @param source The audio source to read the source audio from.
     * @param speechDetectionListener A listener which is notified many important speech based events.
     * @param listener A listener which is notified of results, errors, etc...
     */
    @Deprecated
    public abstract void startRecognition(AudioSource<AudioChunk> source, SpeechDetectionListener speechDetectionListener, ResultListener listener);

    /**
     * Begins the recognition process using all constraints within the runtime grammar.
     *
     * @param source The audio source to read the source audio from.
     * @param speechDetectionListener A listener which is notified many important speech based events.
     * @param wakeupPhrases A list of wake up phrases.
     * @param listener A listener which is notified of results, errors, etc...
     */
    public abstract void startRecognition(AudioSource<AudioChunk> source, List<String> wakeupPhrases, SpeechDetectionListener speechDetectionListener, ResultListener listener);

    /**
     * Begins the recognition process using all constraints within the runtime grammar.
     *
     * @param source The audio source to read the source audio from.
     * @param speechDetectionListener A listener which is notified many important speech based events.
     * @param audioEnergyListener A listener which is notified about the audio energy level (speaker energy).
     * @param wakeupPhrases A list of wake up phrases.
     * @param listener A listener which is notified of results, errors, etc...
     */
    public abstract void startRecognition(AudioSource<AudioChunk> source, List<String> wakeupPhrases,
            SpeechDetectionListener speechDetectionListener, AudioEnergyListener audioEnergyListener, ResultListener listener);

    /**
     * Cancels ongoing recognition.
     */
    public abstract void cancelRecognition();

    /**
     * Stop listening to the audiosource and stop the endpointer.
     */
    public abstract void stopListening();
    
    /**
     * An implementation of this callback is fired when an {@link #evaluateWakeupPhrase(EvaluatePhraseListener, String)} call
     * has completed. 
     */
    public interface EvaluatePhraseListener {

        /**
         * Fired when the evaluation is completed.
         *
         * @param success If the phrase was evaluated successfully.
         * @param score The score the phrase yielded.
         */
        void onPhraseEvaluation(boolean success, int score);
    }
    
    /**
     * Starts speech detection on the given audio source.
     */
    @Deprecated
    public abstract void startSpeechDetection(AudioSource<AudioChunk> audioSource,
            int timeoutMs, SpeechDetectionListener detectionListener);

    /**
     * Starts speech detection on the given audio source, with audio energy notifications.
     */
    @Deprecated
    public abstract void startSpeechDetection(AudioSource<AudioChunk> audioSource,
            int timeoutMs, SpeechDetectionListener detectionListener, AudioEnergyListener energyListener);

    /**
     * Starts speech detection on the given audio source, with audio energy notifications.
     */
    @Deprecated
    public abstract void startSpeechDetection(AudioSource<AudioChunk> audioSource, int timeoutMs, int energySampleEveryMS,
            boolean useEndpointer, SpeechDetectionListener detectionListener, AudioEnergyListener energyListener);

    /**
     * Starts speech detection on the given audio source.
     */
    public abstract void startSpeechDetection(AudioSource<AudioChunk> audioSource,
            SpeechDetectionListener detectionListener);

    /**
     * Starts speech detection on the given audio source using the given endpointing parameters.
     */
    public abstract void startSpeechDetection(AudioSource<AudioChunk> audioSource, EndpointingParam endpointingParam,
            SpeechDetectionListener detectionListener, AudioEnergyListener energyListener);

    /**
     * Starts speech detection on the given audio source.
     */
    public abstract void startSpeechDetection(AudioSource<AudioChunk> audioSource, boolean useEndpointer,
            SpeechDetectionListener detectionListener);

    /**
     * Wakeup engine modes.
     */
    public static final class EngineWakeupMode {
        /**
         * Values for the wakeupMode argument of startWakeupMode.
         */
        public static final int REGULAR = 0;
        public static final int SEAMLESS = 1;
    }

    /**
     * Enables or disables verbose Android logging.
     */
    public abstract void enableVerboseAndroidLogging(boolean enable);

    /**
     * Create a user speech reference for the specified list of phrases.
     */
    public abstract void createBlob(BlobActionListener listener, List<String> phraseList, String outfile, int minWordCount, int maxWordCount, boolean append, int timeout);

    /**
     * Delete all user speech references
     */
    public abstract void forgetBlob(BlobActionListener listener);

    /**
     * Callback hooks for blobify/forgetBlobs methods
     */
    public interface BlobActionListener {
        /**
         * Notification of completion of blob file creations.
         * 
         * @param success
         *            true if file creation successful
         * @param blobIds
         *            list of blobify blob identifiers
         */
        void onBlobCreate(boolean success, int[] blobIds);

        /**
         * Notification of completion of blob file deletion.
         * 
         * @param success
         *            true if file deletion successful
         */
        void onBlobForget(boolean success);
    }

    /**
     * Returns all available models.
     *
     * @return all models.
     */
    public abstract List<ElvisModelInfo> getAvailableModels();

    /**
     * Returns all models supporting the specified frequency.
     *
     * @param frequencyHz
     *            {@link ElvisRecognizer.Frequencies}
     * @return matching models.
     */
    public abstract List<ElvisModelInfo> getAvailableModels(int frequencyHz);

    /**
     * Returns all models supporting the specified language.
     *
     * @param language
     *            The language, as per {@link LangSpecs}
     * @return matching models.
     */
    public abstract List<ElvisModelInfo> getAvailableModels(ElvisLanguage language);

    /**
     * Creates an {@link ElvisRecognizer} instance that is backed by the real engine.
     *
     * @return The recognizer instance.
     */
    public static ElvisRecognizer createElvisRecognizer(FileManager fileManager) {
        // Both factories return the real native-backed implementation. createElvisImpersonator
        // returns the one for tests.
        return new ElvisRecognizerImpl(fileManager);
    }
    
    /**
     * Creates an {@link ElvisRecognizer} instance that is backed by the real engine.
     * 
     * @return The recognizer instance.
     */
    public static ElvisRecognizer createElvisRecognizer(FileManager fileManager, NMTHandler workerThread) {
        // The caller supplies the handler instead of having the implementation pick one.
        return new ElvisRecognizerImpl(fileManager, workerThread);
    }
    
    /**
     * Creates as {@link ElvisRecognizer} instance that impersonates the real engine. You use this instance when testing
     * your software in unit tests, etc...
     * 
     * @return The recognizer instance.
     */
    public static ElvisRecognizer createElvisImpersonator() {
        return new ElvisRecognizerImpersonator();
    }

    /**
     * This class holds language-specific options for constraining languages on construction.
     */
    public static final class Languages extends LangSpecs {
    }
}
