package com.ixnotec.dragon.toolkit.vocalizer;

import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.core.data.Data;
import com.ixnotec.dragon.toolkit.oem.api.FileManager;
import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;

import java.util.List;

/**
 * TTS engine. Developers can use loaded languages and voices to synthesize text passed in as strings
 * or as a dictionary of TTS parameters.
 * <p>
 * Also note the following valid calling sequence:
 * <ol>
 * <li> createVocalizer: Creates a new instance of a Vocalizer engine
 * <li> load: Initializes the engine to use a given language and voice
 * <li> generateTts: Synthesizes text using the current engine settings
 * <li> release: Frees up the engine so that data can be garbage collected
 * </ol>
 */
public abstract class Vocalizer {

    /**
     * Sample rates are expressed in kHz; VocalizerConfig accepts only these five values, and 0
     * means no preference when loading and "all rates" when listing models.
     */
    public static final class Frequencies {
        public static final int UNKNOWN = 0;
        public static final int FREQ_8KHZ = 8;
        public static final int FREQ_11KHZ = 11;
        public static final int FREQ_16KHZ = 16;
        public static final int FREQ_22KHZ = 22;
    }

    /**
     * Gender codes passed through VocalizerConfig to the native engine; VocalizerConfig rejects
     * any value other than 0, 1 or 2.
     */
    public static final class Genders {
        public static final int UNKNOWN = 0;
        public static final int MALE = 1;
        public static final int FEMALE = 2;
    }

    /**
     * Body is empty; every member comes from LangSpecs.
     */
    public static final class Languages extends LangSpecs {
    }

    /**
     * Body is empty; every member comes from VoiceSpecs.
     */
    public static final class Voices extends VoiceSpecs {
    }

    // Callback for the load APIs
    public static interface LoadListener {
        /**
         * success is false when the native engine failed to initialize for the requested
         * configuration.
         */
        public void onLoaded(Vocalizer loadedVocalizer, boolean success);
    }

    // Callback for the loadResource API
    public static interface ResourceLoadListener {
        public void onLoaded(Vocalizer loadedVocalizer, boolean success);
    }

    // Callback for the release API
    public static interface ReleaseListener {
        public void onReleased(Vocalizer releasedVocalizer);
    }

    // Callback for the releaseResource API
    public static interface ResourceReleaseListener {
        public void onReleased(Vocalizer releasedVocalizer);
    }

    /**
     * Object for callback when Vocalizer has generated and streamed audio.
     */
    public static interface TtsListener {
        /**
         * Called when Vocalizer has started generating audio (or streaming non-empty audio) for a particular message.
         * @param msg The message that is being generated/streamed
         * @param tag A user-supplied tag
         * @param source The Vocalizer instance that is generating the TTS for the given message
         */
        public void ttsGenerationStarted(String msg, Object tag, Vocalizer source);

        /**
         * Will always be preceded with a call to {@link #ttsGenerationStarted(String, Object, Vocalizer)}.
         * If the call to {@link Vocalizer#generateTts(String, TtsListener, Object)} generated non-empty audio, then a call to
         * {@link #ttsStreamingStarted(String, Object, Vocalizer)} will come before this call.
         * @param msg The message that has been generated
         * @param tag A user-supplied tag
         * @param source The Vocalizer instance that was generating the TTS for the given message
         */
        public void ttsGenerationFinished(String msg, Object tag, Vocalizer source, boolean success);


        /**
         * Will always be preceded with a call to {@link #ttsGenerationStarted(String, Object, Vocalizer)} and a call to
         * {@link #ttsStreamingStarted(String, Object, Vocalizer)}.
         * @param msg The message that has been streamed (output to an audio player)
         * @param tag A user-supplied tag
         * @param source The Vocalizer instance that was generating the TTS for the given message
         */
        public void ttsStreamingFinished(String msg, Object tag, Vocalizer source);

        /**
         * Will always be preceded with a call to {@link #ttsGenerationStarted(String, Object, Vocalizer)}, and
         * could occur either before or after the call to {@link #ttsStreamingFinished(String, Object, Vocalizer)}
         * @param msg The message that is being streamed
         * @param tag A user-supplied tag
         * @param source The Vocalizer instance that was generating the TTS for the given message
         */
        public void ttsStreamingStarted(String msg, Object tag, Vocalizer source);
    }

    /**
     * Selects which native implementation VocalizerImpl builds; any value other than
     * VOCALIZER_EXPRESSIVE yields the automotive implementation.
     */
    public static enum Engine {
        /** Default engine. **/ 
        VOCALIZER_EXPRESSIVE,
        /** Deprecated engine */
        @Deprecated VOCALIZER_FOR_AUTOMOTIVE;
    }

    /**
     * Captured once when this class is initialized, which also triggers class initialization of
     * the native implementation; later changes to the source flag are not seen here.
     */
    public static boolean LOAD_NATIVE_VFA_LIBRARY_SUCCESS = NativeVocalizerAutomotiveImpl.LOAD_LIBRARY_SUCCESS;
    public static boolean LOAD_NATIVE_VEX_LIBRARY_SUCCESS = NativeVocalizerExpressiveImpl.LOAD_LIBRARY_SUCCESS;
    
    /**
     * Creates a new Vocalizer instance running on its own thread. Must call {@link #load(VocalizerConfig)} before
     * using the Vocalizer instance.
     * 
     * @param fileManager - For loading resources
     * 
     * @return Vocalizer
     */
    public static Vocalizer createVocalizer(FileManager fileManager) {
        // Passes no handler, so VocalizerImpl starts and owns a dedicated worker thread.
        return new VocalizerImpl(Engine.VOCALIZER_EXPRESSIVE, fileManager);
    }

    /**
     * Same as {@link #createVocalizer(FileManager)}, but allows Engines other than the default to be created.
     */
    public static Vocalizer createVocalizer(Engine vocalizerType, FileManager fileManager) {
        // Also creates a dedicated worker thread, because no handler is given.
        return new VocalizerImpl(vocalizerType, fileManager);
    }

    /**
     * Creates a new Vocalizer instance that runs on the provided NMTHandler's Thread.
     * <p>
     * Must call {@link #load(VocalizerConfig)} before using the Vocalizer instance.
     * 
     * @param fileManager - For loading resources
     * @param handler - The processing thread, or null to create a dedicated thread
     * 
     * @return Vocalizer
     */
    public static Vocalizer createVocalizer(FileManager fileManager, NMTHandler handler) {
        // A null handler falls back to a dedicated worker thread created by the subclass.
        return new VocalizerImpl(Engine.VOCALIZER_EXPRESSIVE, fileManager, handler);
       
    }

    /**
     * Same as {@link #createVocalizer(FileManager, NMTHandler)}, but allows Engines other than the default to be created.
     */
    public static Vocalizer createVocalizer(Engine vocalizerType, FileManager fileManager, NMTHandler handler) {
        // With a non-null handler the caller owns the thread, and release() will not stop it.
        return new VocalizerImpl(vocalizerType, fileManager, handler);
    }

    /**
     * Returns the audio type of Vocalizer TTS.
     */
    public abstract AudioType getAudioType();

    /** 
     * Returns the list of models installed on this platform.
     * Equivalent to getAvailableModels(0).
     */
    public abstract List<VocalizerModelInfo> getAvailableModels();

    /** 
     * Returns the list of models installed on this platform.
     * @param freqKhz where 0 returns all models installed
     */
    public abstract List<VocalizerModelInfo> getAvailableModels(int freqKhz);

    /**
     * Returns the list of available voices on the device.
     * Equivalent to getAvailableVoices(freqKhz, null).
     */
    public abstract List<VocalizerVoice> getAvailableVoices(int freqKhz);

    /**
     * Returns the list of available voices on the device.
     * @param freqKhz where 0 returns all voices installed
     * @param language only returns the voice supporting the language passed, or null to return all voices.
     */
    public abstract List<VocalizerVoice> getAvailableVoices(int freqKhz, VocalizerLanguage language);

    /**
     * Returns the list of available languages on the device.
     * @param freqKhz where 0 returns all languages installed
     */
    public abstract List<VocalizerLanguage> getAvailableLanguages(int freqKhz);

    /**
     * Asynchronously release the Vocalizer object. This cancels any TTS that might still be being generated.
     * 
     * @param listener is invoked (in the object owning thread not the thread running the vocalizer) when the
     *            Vocalizer engine has been released.
     */
    public abstract void release(ReleaseListener listener);

    /**
     * Same as {@link #release(ReleaseListener)}, but without listener for callback.
     */
    public abstract void release();

    /**
     * Load the voice described by the given configuration.
     * @param config voice prompt
     * @param listener is invoked (in the object owning thread not the thread running the vocalizer) when the
     *            Vocalizer engine has been initialized or failed to initialize. If the load operation fails, then
     *            this listener (if not null) <b>will be called</b> with success = false.
     */
    public abstract void load(VocalizerConfig config, LoadListener listener);

    /**
     * Same as {@link #load(VocalizerConfig, LoadListener)}, but without listener for callback.
     */
    public abstract void load(VocalizerConfig config);

    /**
     * Turns verbose logging on or off if you are running into technical issues. Make sure you turn 
     * it off by default in production.
     */
    public abstract void enableVerboseAndroidLogging(boolean enableOrDisable);

    /**
     * Asynchronously loads the given resource into the audio subsystem available to this Vocalizer.
     * 
     * @param resourceName The name of a resource to load, optionally including its path.
     * @param mimeType The MIME type of the file.
     * @param listener Used to inform the client when the resource has been loaded or has failed to load.
     */
    public abstract void loadResource(String resourceName, String mimeType, ResourceLoadListener listener);

    /**
     * Asynchronously release a loaded resource from the audio subsystem available to this Vocalizer.
     * 
     * @param resourceName The name of a resource to release, optionally including its path.
     * @param listener Used to inform the client when the resource has been released.
     */
    public abstract void releaseResource(String resourceName, ResourceReleaseListener listener);

    /**
     * Synchronously cancels the generation of TTS for all jobs previously started via
     * {@link #generateTts(String, TtsListener, Object)} or {@link #generateTts(Data.Dictionary, TtsListener, Object)}.
     */
    public abstract void cancelTts();

    /**
     * Asynchronously generate TTS audio for the given message using the given parameters.
     * 
     * @param param The parameters to use for TTS
     * @param listener Listener to inform the client when this job has finished generating its audio
     * @param tag Object to be passed back to the listener to identify this request
     * @return The TtsAudioSource object which can be added into the audio system for playback
     */
    public abstract TtsAudioSource generateTts(Data.Dictionary param, TtsListener listener, Object tag);

    /**
     * Same as {@link #generateTts(Data.Dictionary, TtsListener, Object)}, but with simpler options.
     * @param plainText standard text to be spoken
     * @param listener
     * @param tag
     * @return
     */
    public abstract TtsAudioSource generateTts(String plainText, TtsListener listener, Object tag);

    /**
     * @param ttsSpeed Value to set TTS speed parameter to: outside the range of 50-400 will be clamped to that range.
     */
    public abstract void setTtsSpeed(int ttsSpeed);

    /**
     * @param ttsPitch Value to set TTS pitch parameter to: outside the range of 50-200 will be clamped to that range.
     */
    public abstract void setTtsPitch(int ttsPitch);

    /**
     * @param ttsVolume Value to set TTS volume parameter to: outside the range of 0-100 will be clamped to that range.
     */
    public abstract void setTtsVolume(int ttsVolume);

    /**
     * @param audioChunkSizeMs The time (in msec) in an audio chunk; values below 20 are raised to 20.
     */
    public abstract void setAudioChunkSize(int audioChunkSizeMs);

    /**
     * @param bufferCount The number of buffers or audio chunks that Vocalizer should stay ahead of rendering data. 
     * 
     * Note: Any value less than 0 (e.g. -1) means infinite, i.e. the TTS engine must remain ahead of 
     * rendering data as much as possible. A value of 0 is treated as 1.
     */
    public abstract void setAudioChunkBufferCount(int bufferCount);
}
