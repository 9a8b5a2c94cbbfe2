package com.ixnotec.dragon.toolkit.vocon;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.SpeechDetectionListener;
import com.ixnotec.dragon.toolkit.core.Word;
import com.ixnotec.dragon.toolkit.language.LanguageEvent;
import com.ixnotec.dragon.toolkit.oem.api.FileManager;
import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;

import java.util.List;
import java.util.Map;

/**
 * A recognizer based on Vocon technology
 * 
 */
public abstract class VoconRecognizer extends LanguageEvent {
    /**
     * Container class for language supported by Vocon based recognizers
     */
    public static final class Languages extends LangSpecs {
    }

    /**
     * Inidcates if the library required to load models from files was loaded successfully.
     */
    public static boolean LOAD_NATIVE_LIBRARY_SUCCESS = NativeVoconImpl.LOAD_LIBRARY_SUCCESS;

    /**
     * Create Vocon-based recognizer with default worker thread
     * 
     * @param fileMgr
     *            File Manager
     * @return VoconRecognizer
     */
    public static VoconRecognizer createVoconRecognizer(FileManager fileMgr) {
        // Uses the no-handler constructor, so the recognizer gets the worker thread shared by
        // every recognizer built this way and takes part in counting its users.
        return new VoconRecognizerImpl(fileMgr);
    }

    /**
     * Create Vocon-based recognizer with designated worker thread
     * 
     * @param fileMgr
     *            File Manager
     * @param workerThreadHandler
     *            Handler for the worker thread thats kicked off
     * @return VoconRecognizer
     */
    public static VoconRecognizer createVoconRecognizer(FileManager fileMgr, NMTHandler workerThreadHandler) {
        // Passing a handler means the recognizer does not share or count the common worker thread,
        // and releasing it never stops that thread. A null handler behaves the same as the
        // one-argument factory.
        return new VoconRecognizerImpl(fileMgr, workerThreadHandler);
    }

    /**
     * Initialize recognizer (e.g. load state and user info), overloaded version
     */
    public abstract void initialize(VoconConfig config, String state);

    /**
     * Initialize recognizer (e.g. load state and user info)
     * 
     * @param config
     *            VoconConfig holding config info
     * @param state
     *            Name of the state to load (specified as paramater in the app); if null, default is loaded
     * @param listener
     *            - If not null, is called when initialization completes
     */
    public abstract void initialize(VoconConfig config, String state, InitializeListener listener);

    /**
     * Listener for signal updates
     * 
     */
    public interface SignalListener {
        /**
         * The recognition audio source information is updated
         * 
         * @param audioInfo
         *            updated audio info
         */
        public void onUpdate(VoconAudioInfo audioInfo);

        /**
         * There is an important VoConWarning regarding regocniton
         * 
         * @param warning
         */
        public void onWarning(VoconWarning warning);
    }

    /**
     * Stop the ongoing recognition; if there is a voice dialog, stop it, too. Upon stopping the recognition, results
     * already computed will stay available through getResults().
     */
    public abstract void stopRecognitionResults();

    /**
     * Cancel the ongoing recognition.
     */
    public abstract void cancelRecognition();

    /**
     * Stops the listening phase if there is one; this is helpful in case the recognizer is blocked by a wrong level
     * situation
     */
    public abstract void stopListening();

    /**
     * An RecognitionListener gets notified of Recognition events.
     * 
     * 
     */
    public interface ResultListener {
        /**
         * Recognition error
         * 
         * @param e
         *            error
         */
        public void onError(VoconError e);

        /**
         * Recognition result
         * 
         * @param vr
         *            result
         */
        public void onResult(VoconResult vr);
    }

    /**
     * Run a speech detection with the given timeout. Identical to startSpeechDetection(source, timeout, using
     * SpeechDetectionListener to listen for the result.
     * 
     * @param source
     *            source of audio
     * @param timeout
     *            time to wait for audio
     * @param listener
     *            listener
     */
    abstract public void startSpeechDetection(AudioSource<AudioChunk> source, int timeout,
            SpeechDetectionListener listener);

    /**
     * Run a speech detection with the given timeout. Identical to startSpeechDetection, but uses the audio status
     * information to adjust scores
     * 
     * @param source
     *            source of audio
     * @param timeout
     *            time to wait for audio
     * @param detectionListener
     *            listener for speech detection events
     * @param signalListener
     *            listener for signal updates
     */
    abstract public void startSpeechDetection(AudioSource<AudioChunk> source, int timeout,
            SpeechDetectionListener detectionListener, SignalListener signalListener);

    /**
     * Run a speech detection with the given timeout.
     * 
     * @param source
     *            source of audio
     * @param timeout
     *            time to wait for audio
     * @param retainAudio
     *            retains the audio buffer for further retrieval
     * @param detectionListener
     *            listener for speech detection events
     * @param signalListener
     *            listener for signal and warnings related to audio
     */
    abstract public void startSpeechDetection(AudioSource<AudioChunk> source, int timeout, boolean retainAudio,
            SpeechDetectionListener detectionListener, SignalListener signalListener);

    /**
     * Run a speech detection with endpointing. Identical to startSpeechDetection(source, timeout, using
     * SpeechDetectionListener to listen for the result.
     * 
     * @param source
     *            source of audio
     * @param detectionListener
     *            listener for speech detection events
     */
    abstract public void startSpeechDetection(AudioSource<AudioChunk> source, SpeechDetectionListener detectionListener);

    /**
     * Run a speech detection.
     * 
     * 
     * @param audioSrc
     *            source of audio
     * @param retainAudio
     *            retains the audio buffer for further retrieval
     * @param detectionListener
     *            listener for speech detection events
     */
    abstract public void startSpeechDetection(AudioSource<AudioChunk> audioSrc, boolean retainAudio,
            SpeechDetectionListener detectionListener);

    /**
     * startRecognition is issued issues inline Vocon recognition on the given set of contexts.
     *
     * 
     * @param source
     *            source of audio
     * @param activeContexts
     *            hard-coded list of active contexts
     * @param param
     *            recognition parameters
     * @param speechDetectionListener
     *            Listener for speech detection events
     * @param audioStatus
     *            listener for the audio status
     * @param resultListener
     *            Listener for Vocon recognition results
     */
    public abstract void startRecognition(AudioSource<AudioChunk> source, List<VoconContext> activeContexts,
            RecognitionParam param, SpeechDetectionListener speechDetectionListener, SignalListener audioStatus,
            ResultListener resultListener);

    /**
     * Set the VoCon parameters and startRecognition for a given set of contexts. Equivalent to calling
     * setFxParams(params); setCtxParams(params);startRecognition(source, activeContexts, audioInfo,
     * speechDetectionListener, resultListener); <code> Map<VoconParam, Integer> fxParams = new Map<VoconParam,
     * Interger>(); fxParams.put(VoconParam.FX_DURATION_ENDPOINT, 200);
     * recognizer.startRecognition(audioSource, fxParams, contexts, audioInfo, specechDetectionListener,
     * resultListener); </code>
     * 
     * @param source
     *            source of audio
     * @param fxParams
     *            Front end parameters
     * @param activeContexts
     *            hard-coded list of active contexts
     * @param speechDetectionListener
     *            Listener for speech detection events
     * @param audioInfo
     *            listener for the audio status
     * @param resultListener
     *            Listener for Vocon recognition results
     */
    public abstract void startRecognition(AudioSource<AudioChunk> source, Map<VoconParam, Integer> fxParams,
            List<VoconContext> activeContexts, SpeechDetectionListener speechDetectionListener,
            SignalListener audioInfo, ResultListener resultListener);

    /**
     * startRecognition is issued inline Vocon recognition on the current set of contexts with speech detection
     * details. It is equivalent to calling
     * startRecognition(AudioSource<AudioChunk>,List<VoconContext>,RecognitionParam,SpeechDetectionListener,
     * SignalListener,ResultListener) with param = null.
     *
     * 
     * @param source
     *            the source of the audio
     * @param activeContexts
     *            hard-coded list of active contexts
     * @param speechDetectionListener
     *            listener for speech detection events
     * @param audioInfo
     *            listener for signal updates
     * @param resultListener
     *            listener for the Vocon recognition results
     */
    public abstract void startRecognition(AudioSource<AudioChunk> source, List<VoconContext> activeContexts,
            SpeechDetectionListener speechDetectionListener, SignalListener audioInfo, ResultListener resultListener);

    /*
     * Enables recognition based on wakeup methods
     */
    
    /**
     * After this flag is sent to worker thread, at each stop Endpointing and restart recognition
     * mode, the previous wake-up is ignored.
     * When TimedRecognitionMode is active, no information from previous utterances are sent to VoCon.
     *
     * @param audioSource
     *            the source of the audio
     * @param context
     *            the context to recognize against
     * @param speechDetectionListener
     *            listener for speech detection events
     * @param audioInfo
     *            listener for signal updates
     * @param resultListener
     *            listener for the Vocon recognition results
     *            
     */
    public abstract void startTimedRecognitionMode(AudioSource<AudioChunk> audioSource, VoconContext context,
            SpeechDetectionListener speechDetectionListener, SignalListener audioInfo, ResultListener resultListener);
    
    /**
     * Set the Wake up mode flag such that for each startRecognition, wake-up is used rather than embedded endpointing
     * coming from VoCon; audio chunks are sent from wake-up script. If after maxTimeoutMs, no endpoint is detected,
     * dialog aborts and proceeds for the clean-up phase before another recognition is run. Using this method, the
     * Recognizer assumes that the audio spans from after the wake-up event to the moment
     * VoconRecognizer.stopRecognitionResults gets called. Please check getWakeupStartTimestamp() and
     * getWakeupEndTimestamp() methods to have the relevant start and stop time for wake up event.
     * 
     * @param audioSource
     *            the source of the audio
     * @param wakeupPhrases
     *            the phrases to use for inline wakeup
     * @param maxTimeoutMs
     *            timeout in ms; after this timeout, endpointing that aborts the recognition is issued
     * @param resultListener
     *            Vocon result listener
     */
    abstract public void startWakeupMode(AudioSource<AudioChunk> audioSource, List<String> wakeupPhrases, int maxTimeoutMs,
            int refWakeupTimestampMs, ResultListener resultListener);

    /**
     * Set the Wake up mode flag such that for each startRecognition, wake-up is used rather than embedded endpointing
     * coming from VoCon; audio chunks are sent from wake-up script. If after maxTimeoutMs, no endpoint is detected,
     * dialog aborts and proceeds for the clean-up phase before another recognition is run. Using this method, the
     * Recognizer assumes that the audio spans from after the wake-up event to the moment
     * VoconRecognizer.stopRecognitionResults gets called. Please check getWakeupStartTimestamp() and
     * getWakeupEndTimestamp() methods to have the relevant start and stop time for wake up event.
     * 
     * @param audioSource
     *            the source of the audio
     * @param wakeupPhrases
     *            the phrases to use for inline wakeup
     * @param maxTimeoutMs
     *            timeout in ms; after this timeout, endpointing that aborts the recognition is issued
     * @param resultListener
     *            Vocon result listener
     */
    abstract public void startWakeupMode(AudioSource<AudioChunk> audioSource, List<String> wakeupPhrases, int maxTimeoutMs,
            ResultListener resultListener);

    /**
     * Set the Wake up mode flag such that for each startRecognition, wake-up is used rather than embedded endpointing
     * coming from VoCon; audio chunks are sent from wake-up script. If after maxTimeoutMs, no endpoint is detected,
     * dialog aborts and proceeds for the clean-up phase before another recognition is run. Using this method, the
     * Recognizer assumes that the audio spans from after the wake-up event to the moment
     * VoconRecognizer.stopRecognitionResults gets called. Please check getWakeupStartTimestamp() and
     * getWakeupEndTimestamp() methods to have the relevant start and stop time for wake up event.
     * 
     * @param audioSource
     *            the source of the audio
     * @param fxParams
     *            Front end parameters
     * @param wakeupPhrases
     *            the phrases to use for inline wakeup
     * @param maxTimeoutMs
     *            timeout in ms; after this timeout, endpointing that aborts the recognition is issued
     * @param resultListener
     *            Vocon result listener
     */
    public abstract void startWakeupMode(AudioSource<AudioChunk> audioSource, Map<VoconParam, Integer> fxParams,
            List<String> wakeupPhrases, int maxTimeoutMs, int refWakeupTimestampMs, ResultListener resultListener);

    /**
     * Set the Wake up mode flag such that for each startRecognition, wake-up is used rather than embedded endpointing
     * coming from VoCon; audio chunks are sent from wake-up script. If after maxTimeoutMs, no endpoint is detected,
     * dialog aborts and proceeds for the clean-up phase before another recognition is run. Using this method, the
     * Recognizer assumes that the audio spans from after the wake-up event to the moment
     * VoconRecognizer.stopRecognitionResults gets called. Please check getWakeupStartTimestamp() and
     * getWakeupEndTimestamp() methods to have the relevant start and stop time for wake up event.
     * 
     * @param audioSource
     *            the source of the audio
     * @param fxParams
     *            Front end parameters
     * @param wakeupPhrases
     *            the phrases to use for inline wakeup
     * @param maxTimeoutMs
     *            timeout in ms; after this timeout, endpointing that aborts the recognition is issued
     * @param resultListener
     *            Vocon result listener
     */
    abstract public void startWakeupMode(AudioSource<AudioChunk> audioSource, Map<VoconParam, Integer> fxParams,
            List<String> wakeupPhrases, int maxTimeoutMs, ResultListener resultListener);

    /**
     * Same functionality as startWakeupMode, without pausing the audio. Useful only if the UI uses another wake up
     * detection method. This is called before triggering the regular recognition.
     *
     * @param audioSource
     *            audio source
     * @param fxParams
     *            Front end parameters
     * @param wakeupPhrases
     *            list of wake up words. Examples for Italian: <[svegliati]> (1)- <[pronto]>(0)- <[svegliatevi]>(0)-
     *            <[è sveglia]>(0) - <[sono sveglio]>(0) are all valid:
     *
     * @param maxTimeoutMs
     *            maximum timeout for update wake up triggers
     * @param resultListener
     *            result listener
     */
    public abstract void startSeamlessWakeupMode(AudioSource<AudioChunk> audioSource, Map<VoconParam, Integer> fxParams,
            List<String> wakeupPhrases, int maxTimeoutMs, ResultListener resultListener);

    /**
     * Same functionality as startWakeupMode, without pausing the audio. Useful only if the UI uses another wake up
     * detection method. This is called before triggering the regular recognition.
     *
     * @param audioSource
     *            audio source
     * @param wakeupPhrases
     *            list of wake up words. Examples for Italian: <[svegliati]> (1)- <[pronto]>(0)- <[svegliatevi]>(0)-
     *            <[è sveglia]>(0) - <[sono sveglio]>(0) are all valid:
     *
     * @param maxTimeoutMs
     *            maximum timeout for update wake up triggers
     * @param resultListener
     *            result listener
     */
    abstract public void startSeamlessWakeupMode(AudioSource<AudioChunk> audioSource, List<String> wakeupPhrases,
            int maxTimeoutMs, ResultListener resultListener);

    /**
     * Checks the given wake-up phrases and reports the result to the listener.
     *
     * @param wakeupPhrases
     *            the wake-up phrases to check
     * @param resultListener
     *            listener that gets called upon success or failure
     */
    abstract public void checkWakeupPhrases(List<String> wakeupPhrases, WakeupCheckListener resultListener);

    /**
     * Load a grammar but change cluster contents before doing so.
     * 
     * @param grammar
     *            grammar
     * @param retainContents
     *            if true, will retain previous contexts
     * @param listener
     *            listener that gets called upon success or failure
     */
    @Deprecated
    abstract public void loadGrammar(Grammar grammar, boolean retainContents, RebuildListener listener);

    /**
     * Load grammar to be a state grammar
     * 
     * @param grammar
     *            grammar
     * @param grammarLoadParam
     *            grammar loading param e.g. static/dynamic updates
     * @param listener
     *            listener that gets called upon success or failure
     */
    public abstract void loadGrammar(Grammar grammar, GrammarLoadParam grammarLoadParam, RebuildListener listener);

    /**
     * Load grammar to be a state grammar with default grammar load param
     * 
     * @param grammar
     *            grammar
     * @param listener
     *            listener that gets called upon success or failure
     */
    abstract public void loadGrammar(Grammar grammar, RebuildListener listener);

    /**
     * Load grammar to be a state grammar but before that change cluster contents
     * 
     * @param grammarToState
     *            grammar
     * @param retainCluster
     *            if true, will retain previous contents
     * @param listener
     *            listener that gets called upon success or failure
     */
    @Deprecated
    public abstract void loadStateAndGrammar(Grammar grammarToState, boolean retainCluster, RebuildListener listener);

    /**
     * Load grammar to be a state grammar
     * 
     * @param grammarToState
     *            grammar
     * @param grammarLoadParam
     *            grammar loading param e.g. static/dynamic updates
     * @param listener
     *            listener that gets called upon success or failure
     */
    public abstract void loadStateAndGrammar(Grammar grammarToState, GrammarLoadParam grammarLoadParam,
            RebuildListener listener);

    /**
     * Load grammar to be a state grammar with default grammar load param
     * 
     * @param grammarToState
     *            grammar
     * @param listener
     *            listener that gets called upon success or failure
     */
    abstract public void loadStateAndGrammar(Grammar grammarToState, RebuildListener listener);

    /**
     * Set up the current state grammar as the internal grammar. Populates the internal grammar with the DB. If no
     * internal state exists, an empty grammar will be created
     * 
     * @param listener
     *            a listener that gets called upon success or failure
     */
    public abstract void loadState(RebuildListener listener);

    /**
     * Clears the INTERNAL grammar. Sets the _cluster object to null. If a listener is input, it will be notified with a
     * null object
     *
     * @param listener
     *            listener that gets called upon success or failure
     */
    public abstract void clearGrammar(RebuildListener listener);

    /**
     * Compile all the acoustic contexts that are being used and serialize the acoustic contexts; supports CSR recognizer
     * by compiling dynamic lists.
     */
    public abstract void saveState();
    
    /**
     * Compile all the acoustic contexts that are being used and serialize the acoustic contexts; supports CSR recognizer
     * by compiling dynamic lists.
     *
     * @param listener
     *            a listener that gets called upon success or failure
     */
    public abstract void saveState(SaveListener listener);

    /**
     * Cancel the ongoing state saving operation. Has no effect if there is no ongoing compilation.
     */
    abstract public void cancelRebuild();

    /**
     * Place a context in cache (fast access)
     * 
     * @param context
     *            context
     * @param listener
     *            listener to call upon succes / failure
     */
    public abstract void preloadContext(VoconContext context, PreloadContextListener listener);

    /**
     * Clear and unload context
     * 
     * @param context
     *            context
     */
    public abstract void unloadContext(VoconContext context);

    /**
     * Release all resources used by the recognizer
     */
    public abstract void release();

    /**
     * Release all resources used by the recognizer
     * 
     * @param listener
     *            listener upon release completes
     */
    abstract public void release(ReleaseListener listener);

    /**
     * Compile a context constructed in BNF format as contained in the Grammar object.
     * 
     * @param bnf
     *            BNF serialized as a string
     * @param compilationListener
     *            listener that gets called upon success or failure
     */
    public abstract void compileBnfContext(String bnf, CompileListener compilationListener);

    /**
     * Compile a context constructed in Fuzzy Matching format as contained in the Grammar object.
     * 
     * @deprecated
     *
     * @param fuzzyMatchDataList
     *            list of phones per individual grammar items
     * @param context
     *            context name
     * @param compilationListener
     *            listener that gets called upon success or failure
     */
    @Deprecated
    public abstract void compileContext(List<FuzzyMatchData> fuzzyMatchDataList, String context,
            CompileListener compilationListener);

    /**
     * Compile a context using Fuzzy Matching and the given the formated serialization of grammar for Fuzzy Matching:
     * VoCon simply processes the given list and generates the data structures needed for this context.
     *
     * @param fuzzyMatchDataList
     *            list of phones per individual grammar items
     * @param context
     *            context name
     * @param compilationListener
     *            listener that gets called upon success or failure
     */
    public abstract void compileFuzzyMatchContext(List<FuzzyMatchData> fuzzyMatchDataList, String context,
            CompileListener compilationListener);

    /**
     * Start a context using Fuzzy Matching.
     * 
     * @param audioSource
     *            audio source
     * @param context
     *            context
     * @param detectionListener
     *            speech detection listener
     * @param statusListener
     *            audio status listener
     * @param resultListener
     *            result listener
     */
    public abstract void startFuzzyMatchRecognition(AudioSource<AudioChunk> audioSource, VoconContext context,
            SpeechDetectionListener detectionListener, SignalListener statusListener, ResultListener resultListener);

    /**
     * Cancel the ongoing Fuzzy Matching compilation. Has no effect if there is no ongoing Fuzzy Matching compilation.
     */
    abstract public void cancelFuzzyMatchCompilation();

    /**
     * Release a resource used for compilation by VoCon
     * 
     * @param resourceName
     *            resource name
     * @param releaseListener
     *            release listener
     */
    public abstract void releaseResource(String resourceName, ResourceReleaseListener releaseListener);

    /**
     * Load a resource
     * 
     * @param resourceName
     *            resource name
     * @param loadedListener
     *            load listener
     */
    public abstract void loadResource(String resourceName, ResourceLoadListener loadedListener);

    /**
     * Clean the context folder; only use this method when certain that recognizer is idle.
     * 
     * @param contextName
     *            context name
     * @param listener
     *            cleant listener
     */
    public abstract void clean(String contextName, CleanListener listener);

    /**
     * Clean the context folder; only use this method when certain that recognizer is idle.
     * 
     * @param contextNames
     *            context names
     * @param listener
     *            clean listener
     */
    public abstract void clean(List<String> contextNames, CleanListener listener);

    /**
     * Cancel an ongoing rebuild process / state saving
     */
    @Deprecated
    abstract public void cancelCompilation();

    /**
     * Enable or disable verbose android logging for VoCon (destined to Android logcat)
     * 
     * @param activate
     *            indicates whether to activate verbose android logging for VoCon or not
     */
    public abstract void enableVerboseAndroidLogging(boolean activate);

    /**
     * @return the list of available models
     */
    abstract public List<VoconModelInfo> getAvailableModels();

    /**
     * Return the list of models available for a given language
     * 
     * @param targetLanguage
     *            the target language
     * @return the list of models available for the given language
     */
    abstract public List<VoconModelInfo> getAvailableModels(VoconLanguage targetLanguage);

    /**
     * Load a speaker adaptation profile
     * 
     * @param speakerProfileFile
     *            file name that contains the profile
     * @param listener
     *            optional listener for the operation, can be null
     */
    abstract public void loadSpeakerProfile(String speakerProfileFile, FileLoadListener listener);

    /**
     * Save the speaker adaptation profile.
     * 
     * @param speakerProfileFile
     *            file name that shall contain the profile
     * @param listener
     *            optional listener for the operation, can be null
     */
    abstract public void saveSpeakerProfile(String speakerProfileFile, FileSaveListener listener);

    /**
     * Loads the acoustic model adaptation file. An acoustic model adaptation file contains information, for a specific
     * acoustic model, that would improve the recognition performance.
     * 
     * @param acousticModelFile
     *            file name
     * @param listener
     *            optional listener for the operation, can be null
     */
    abstract public void loadAcousticModelAdaptation(String acousticModelFile, FileLoadListener listener);

    /**
     * Save the acoustic model adaptation
     * 
     * @param acousticModelFile
     *            file name
     * @param listener
     *            optional listener for the operation, can be null
     */
    abstract public void saveAcousticModelAdaptation(String acousticModelFile, FileSaveListener listener);

    /**
     * Loads the Fx adaptation file. A Fx adaptation file contains output mapping information that would improve the
     * recognition performance.
     * 
     * @param fxFile
     *            file name
     * @param listener
     *            optional listener for the operation, can be null
     */
    abstract public void loadFxAdaptation(String fxFile, FileLoadListener listener);

    /**
     * Save the Fx adaptation file.
     * 
     * @param fxFile
     *            file name
     * @param listener
     *            optional listener for the operation, can be null
     */
    abstract public void saveFxAdaptation(String fxFile, FileSaveListener listener);

    /**
     * Set the user-defined FxParams into the recognizer If an external change of the fxparam is not done through this
     * function, no correction will occur to maintain the proper range of values. VoCon will otherwise not allow
     * simultaneous range checks for multiple fx parameters that are out of range.
     *
     * @param fxParams
     *            map of fxPrams
     */
    abstract public void setFxParams(Map<VoconParam, Integer> fxParams);

    /**
     * Set the user-defined context parameters into the recognizer. If an external change of the fxparam is not done
     * through this function, no correction will occur to maintain the proper range of values. VoCon will otherwise not
     * allow simultaneous range checks for multiple fx parameters that are out of range.
     * 
     * @param ctxParams
     *            map of context prams
     */
    abstract public void setCtxParams(Map<VoconParam, Integer> ctxParams);

    /**
     * Listener for loading file operations
     */
    public interface FileLoadListener {
        /**
         * Info related to Loading the specific file
         * 
         * @param recognizer
         *            this recognizer
         * @param result
         *            see the return value of the specific method
         */
        void onFileLoaded(VoconRecognizer recognizer, FileOperationResult result);
    }

    /**
     * Info related to saving operation for specific fxFile
     */
    public interface FileSaveListener {
        /**
         * Info related to saving the specific file
         * 
         * @param recognizer
         *            this recognizer
         * @param result
         *            see the return value of the specific method
         */
        void onFileSaved(VoconRecognizer recognizer, FileOperationResult result);
    }

    /**
     * Info related to clean operation
     */
    public interface CleanListener {
        /**
         * Called when the operation completes
         */
        void onCleaned();
    }

    /**
     * Info related to initialization
     */
    public interface InitializeListener {
        /**
         * Called when the operation completes
         * 
         * @param recognizer
         *            the caller recognizer
         * @param success
         *            indicates whether the initialization completed successfully or not
         */
        void onLoaded(VoconRecognizer recognizer, boolean success);
    }

    /**
     * Info related to loading resources
     */
    public interface ResourceLoadListener {
        /**
         * Info related to loading a resource
         * 
         * @param recognizer
         *            this recognizer
         * @param success
         *            true if loaded successfully
         */
        void onLoaded(VoconRecognizer recognizer, boolean success);
    }

    /**
     * Listener for the outcome of releaseResource; it is called once the named resource has been
     * released.
     */
    public interface ResourceReleaseListener {
        /**
         * Info related to realeasing a resource
         * 
         * @param recognizer
         *            this recognizer
         */
        void onReleased(VoconRecognizer recognizer);
    }

    /**
     * Listener that gets update on the release status
     */
    public interface ReleaseListener {
        /**
         * Info related to realeasing a resource
         * 
         * @param recognizer
         *            this recognizer
         */
        void onReleased(VoconRecognizer recognizer);
    }

    /**
     * Listener for preloadContext. It receives the context it was given and whether placing it in
     * the cache succeeded.
     */
    public interface PreloadContextListener {
        /**
         * A false result means the context was not preloaded.
         */
        void onPreloaded(VoconContext context, boolean result);
    }

    /**
     * Listener for saveState(SaveListener). The success flag reports whether compiling and
     * serializing the acoustic contexts finished.
     */
    public interface SaveListener {
        void onSaved(VoconRecognizer recognizer, boolean success);
    }

    /**
     * Listener that gets called after a compilation
     * 
     * 
     */
    public static interface CompileListener {
        /**
         * Callback called upon successful compilation
         * 
         * @param contextName
         *            name of compiled context
         */
        void onComplete(String contextName);

        /**
         * Callback called upon failed compilation
         * 
         * @param error
         *            error
         */
        void onError(VoconError error);
    }

    /**
     * Listener that gets called after a rebuild (saving clusters)
     */
    public static interface RebuildListener {
        /**
         * Represents the words that were skipped during the grammar load
         */
        static public class SkippedWord {
            /**
             * The word that was skipped while the grammar was loading.
             */
            private Word _word;
            /**
             * Identifier of the slot the skipped word belonged to.
             */
            private String _slotId;

            /**
             * Package-private, so only code in this package creates these values; callers receive
             * them through RebuildListener.onComplete.
             */
            SkippedWord(Word word, String slotId) {
                _word = word;
                _slotId = slotId;
            }

            public String getSlotId() {
                return _slotId;
            }

            public Word getWord() {
                return _word;
            }
        }

        /**
         * Callback called upon successful rebuild
         * 
         * @param grammar
         *            GrammarObject
         * @param skippedWords
         *            words that were skipped
         */
        void onComplete(Grammar grammar, List<SkippedWord> skippedWords);

        /**
         * Callback called upon failed rebuild
         * 
         * @param error
         *            error
         */
        void onError(VoconError error);
    }

    /**
     * Listener that gets called when grammar check is complete
     * 
     * 
     */
    public static interface WakeupCheckListener {
        /**
         * Callback called when grammar check is complete
         * 
         * @param result
         *            a result
         */
        void onComplete(WakeupCheckResult result);

        /**
         * Callback called when grammar check operation fails
         * 
         * @param error
         *            error
         */
        void onError(VoconError error);
    }
}
