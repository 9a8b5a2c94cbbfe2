package com.ixnotec.dragon.toolkit.edr;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.SpeechDetectionListener;
import com.ixnotec.dragon.toolkit.edr.internal.EdrRecognizerImpl;
import com.ixnotec.dragon.toolkit.oem.api.FileManager;
import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;

/**
 * Implements SpeechDetectionListener so that the same instance can receive speech detection events
 * while it also drives recognition.
 */
public abstract class EdrRecognizer implements SpeechDetectionListener {

    /**
     * Creates a recognizer without an NMTHandler. The second factory takes one as well.
     */
    public static EdrRecognizer createEdrRecognizer(FileManager fileManager) {
        return new EdrRecognizerImpl(fileManager);
    }

    public static EdrRecognizer createEdrRecognizer(FileManager fileManager, NMTHandler nmtHandler) {
        return new EdrRecognizerImpl(fileManager, nmtHandler);
    }

    /**
     * Register a grammar specification for the specified language.
     * 
     * <p>If the operation succeeded, {@link InitializeListener#onLoaded(EdrRecognizer, boolean)} is
     * called with the loaded state of the active grammar to indicate the success status of the
     * component initialization operation.
     *
     * If the operation fails, {@link InitializeListener#onLoaded(EdrRecognizer, boolean)} is also called,
     * with an isLoaded value of false to indicate that the instance is not loaded.
     *
     * <p>Exceptions that may be thrown from this method:
     * <ul>
     * <li>Language code is invalid.
     * </ul>
     * 
     * @param config
     *            configuration object specifying desired language to load and
     *            other information required for recognizer initialization.
     * @param initializeListener
     *            component initialization listener that is invoked when the component is initialized.
     * @see InitializeListener#onLoaded(EdrRecognizer, boolean)
     */
    public abstract void initialize(final EdrConfig config, InitializeListener initializeListener);

    /**
     * Start receiving data from an audio source, and perform speech recognition with configured grammar and
     * user vocabulary list.
     * 
     * <p>If the operation succeeded, {@link RecognitionListener#onResult(EdrResult)} is
     * called with result of recognition, or in case of failure, {@link RecognitionListener#onError(EdrError)}
     *
     * <p>Exceptions that may be thrown from this method:
     * <ul>
     * <li>Recognizer is busy.
     * <li>Recognizer is not initialized.
     * </ul>
     * 
     * @param audioSource
     *            source of audio input pcm data
     * @param config
     *            configuration used for this recognition, overriding the settings
     *            set by the recognizer
     * @param recognitionListener
     *            recognition listener that is invoked when the recognition operation completes
     */
    public abstract void startRecognition(AudioSource<AudioChunk> audioSource, final EdrConfig config,
            RecognitionListener recognitionListener);

    /**
     * Stops listening on the current audio source. If recognition is running it will complete, but
     * the audio source is no longer polled.
     */
    public abstract void stopListening();

    /**
     * Cancel recognition.
     * This completes the on-going recognition, if any. Recognition is canceled as soon as the RecognitionListener.onError is dispatched.
     */
    public abstract void cancelRecognition();

    /**
     * Load custom vocabulary for use in grammar when processing next utterance.
     * <ul>
     * <li>User vocabulary words should follow the regular expression format that is defined in the
     * compileRegexp(String, boolean) method.
     * <li>User vocabulary words must be valid and compile without errors.
     * <li>Old words in grammar, not listed in the user vocabulary are removed.
     * <li>User vocabulary changes are not permanent and need to be re-sent when restarting the recognizer.
     * <li>User vocabulary changes are transmitted to the compilation and adaptation engine and can greatly increase
     * in cost to initialize a new recognition session.
     * </ul>
     * 
     * @param vocabList
     *            vocabulary object defining the changes to be made in user vocabulary
     * @param rebuildListener
     *            rebuild result listener invoked when the changes are ready to be used in recognition
     */
    public abstract void loadUserVocabulary(final UserVocabulary vocabList, RebuildListener rebuildListener);

    /**
     * Clear all previously loaded user vocabulary words from application grammar used in recognition.
     * User vocabulary changes are transmitted to the compilation and adaptation engine and can greatly increase
     * in cost to initialize a new recognition session.
     * 
     * @param rebuildListener
     *            rebuild result listener invoked when the grammar is ready to perform recognition
     */
    public abstract void clearUserVocabulary(RebuildListener rebuildListener);

    /**
     * Reset the speaker profiles associated with recognition.
     * This operation involves waiting for the recognizer to be idle.
     * Always complete successfully.
     * 
     * @param profileListener
     *            speaker profile listener that is invoked when the profile is reset
     */
    public abstract void resetSpeakerProfile(ProfileListener profileListener);

    /**
     * Releases native resources owned by this instance in a background thread.
     * 
     * @param releaseListener
     *            release listener
     */
    public abstract void release(ReleaseListener releaseListener);

    /**
     * Initialize internal structures to perform recognition. Initializing the
     * recognizer optimizes the the first recognition operation.
     * 
     * @param wakeListener
     *            the listener to call when the recognizer is ready
     */
    public abstract void wake(AwakeStateListener wakeListener);

    /**
     * Release resources required for recognition but maintain system initialized state
     * to make future recognition operations faster.
     * 
     * @param sleepListener the listener to call on transition to sleep state
     */
    public abstract void sleep(AwakeStateListener sleepListener);

    /** Listener for recognition events. */
    public interface RecognitionListener {

        /**
         * Notifies the recognition completion.
         * 
         * @param result
         *            recognition results
         */
        public void onResult(EdrResult result);

        /**
         * Notifies that an error was encountered during recognition.
         *
         * @param error
         *            information about the error
         */
        public void onError(EdrError error);
    }

    /** Listener for writable profile events. */
    public interface ProfileListener {
        /**
         * Notifies that speaker profile reset completed.
         */
        public void onSpeakerProfileReset();

        /**
         * Notifies that an error was encountered during profile reset.
         *
         * @param error information about the error
         */
        public void onError(EdrError error);
    }

    /** Listener for release events. */
    public interface ReleaseListener {
        /**
         * Notifies the release completion.
         * 
         * @param recognizer
         *            the released recognizer instance
         */
        public void onRelease(EdrRecognizer recognizer);
    }

    /** Listener for loading events. */
    public interface InitializeListener {

        /**
         * Notifies the loading of the instance completion.
         *
         * This tells that the load status for the recognizer is as specified by the loaded flag. If
         * loading fails or an exception occurs during the load operation,
         * {@link #onLoaded(EdrRecognizer, boolean)} is tried to be called with a loaded flag to false.
         * 
         * @param recognizer
         *            the updated instance. A non-loaded instance can always be loaded later, except if
         *            there is a resource problem (out of memory, disk) on the device.
         * @param loaded
         *            a boolean indicating if a recognizer is loaded.
         */
        public void onLoaded(EdrRecognizer recognizer, boolean loaded);

        /**
         * Redirect the state of this instance to the specified targetInstance.
         *
         * If this recognizer is already loaded with the specified data to load (i.e. same languages
         * to load), its state is not modified. The modification on the recognizer's state occurs on the
         * targetInstance instance, instead of on itself.
         *
         * @param newInstance
         *            the new loaded instance to redirect to. The current instance should call this method on
         *            new instance to load it.
         * @param targetInstance
         *            an instance already loaded with the specified data from current Recognizer.
         *            The current instance should not call this method again.
         */
        public void onInstanceAlreadyLoaded(EdrRecognizer newInstance, EdrRecognizer targetInstance);
    }

    /** Listener for custom vocabulary changes rebuild events. */
    public interface RebuildListener {
        /**
         * Notifies that the binding operation completed.
         *
         * @param changedVocab
         *            user vocabulary word list that was applied to engine
         */
        public void onComplete(UserVocabulary changedVocab);

        /**
         * Notifies that an error was encountered during grammar rebuilding.
         *
         * @param error information about the error
         */
        public void onError(EdrError error);
    }

    /** Listener for microphone and sleep state events. */
    public interface AwakeStateListener {

        /**
         * Notifies a transition to sleep state has completed and successfully.
         */
        public void onSleeping();

        /**
         * Notifies a transition to wake state has completed and successfully.
         */
        public void onAwaken();

        /**
         * Notifies that an error occurred during wake or sleeping
         *
         * @param error the information about the error.
         */
        public void onError(EdrError error);
    }
}
