package com.ixnotec.dragon.toolkit.nvsl;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.oem.api.FileManager;
import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;

import java.util.List;

/**
 * An <code>NVSLIdentifier</code> is used to perform speaker enrollment and identification and to manage voiceprints.
 * <p>
 * <code>NVSLIdentifier</code> is an abstraction of a component that can perform voice enrollment and identification.
 * <p>
 * Note that when you terminate the application the identifier should be {@code release}d for graceful cleanup.
 * 
 * @see NVSLConfig
 * @see #initialize(NVSLConfig, InitializeListener)
 * @see #release(ReleaseListener)
 */
public abstract class NVSLIdentifier
{
    // Whether the native NVSL library was loaded successfully.
    public static boolean LOAD_NATIVE_LIBRARY_SUCCESS = NativeNVSLImpl.LOAD_LIBRARY_SUCCESS;


    /**
     * Constructs a new instance of <code>NVSLIdentifier</code>.
     * <p>
     * <code>fileManager</code> manages the file storage for personal data, also known as a voiceprint. <code>fileManager</code> must not be <code>null</code>.
     * The engine should be released with {@link #release()} or {@link #release(ReleaseListener)} when application ends.
     * 
     * @param filemanager
     *            (<code>FileManager</code>, <b>required</b>) A <code>FileManager</code> instance.
     *            <p>
     *            The <code>NVSLIdentifier</code> will run on a shared worker thread.
     */
    public static NVSLIdentifier createNVSLIdentifier(FileManager filemanager)
    {
        // Same as passing a null handler, so the identifier runs on the shared worker thread.
        return new NVSLIdentifierImpl(filemanager);
    }


    /**
     * Constructs a new instance of <code>NVSLIdentifier</code>.
     * <p>
     * <code>fileManager</code> manages the file storage for personal data, also known as a voiceprint. <code>fileManager</code> must not be <code>null</code>.
     * The engine should be released with {@link #release()} or {@link #release(ReleaseListener)} when application ends.
     * 
     * @param filemanager
     *            (<code>FileManager</code>, <b>required</b>) A <code>FileManager</code> instance.
     * @param handler
     *            (<code>NMTHandler</code>) An <code>NMTHandler</code> instance where all methods should be called.
     *            If <b>null</b>, the <code>NVSLIdentifier</code> will run on a shared worker thread.
     */
    public static NVSLIdentifier createNVSLIdentifier(FileManager filemanager, NMTHandler handler)
    {
        // A null handler makes the implementation use the shared worker thread; filemanager is
        // checked for null inside.
        return new NVSLIdentifierImpl(filemanager, handler);
    }


    /**
     * Listener for receiving results of identification or language identification.
     */
    public interface ResultListener
    {
        /**
         * This callback is invoked when the speaker or language is identified.
         * 
         * @param result (<code>NVSLResult</code>, <b>required</b>) The result of the identification.
         * 
         * @see NVSLIdentifier#startIdentification(AudioSource, NVSLGroup, IdentifyParam, SignalListener, ResultListener)
         * @see NVSLResult
         */
        void onResult(NVSLResult result);


        /**
         * This callback is invoked when an error occurs during identification.
         * 
         * @param error
         *            (<code>NVSLError</code>, <b>required</b>) The error information that occurred.
         * 
         * @see NVSLIdentifier#startIdentification(AudioSource, NVSLGroup, IdentifyParam, SignalListener, ResultListener)
         * @see NVSLIdentifier#startIdentification(AudioSource, List, IdentifyParam, SignalListener, ResultListener)
         * @see NVSLError
         */
        void onError(NVSLError error);
    }


    /**
     * Listener for receiving the release callback after {@link #release(ReleaseListener)} is called.
     */
    public interface ReleaseListener
    {
        /**
         * This callback is invoked when the identifier has successfully been unloaded from memory.
         * 
         * @param identifier
         *            (<code>NVSLIdentifier</code>, <b>required</b>) The <code>NVSLIdentifier</code> instance that is un-initialized.
         */
        void onReleased(NVSLIdentifier identifier);
    }


    /**
     * A listener for receiving the initialize result, which is returned asynchronously after {@link #initialize(NVSLConfig, InitializeListener)} is called.
     */
    public interface InitializeListener
    {
        /**
         * This callback is invoked when the identification engine has been initialized.
         * 
         * @param identifier
         *            (<code>NVSLIdentifier</code>, <b>required</b>) The initialized <code>NVSLIdentifier</code>.
         * 
         * @param succeeded
         *            (<code>boolean</code>, <b>required</b>) Indicates if the <code>NVSLIdentifier</code> has successfully
         *            initialized or not.
         * 
         */
        void onLoaded(NVSLIdentifier identifier, boolean succeeded);
    }


    /**
     * Listener for receiving the signal information.
     */
    public interface SignalListener
    {
        /**
         * This callback is invoked to report audio information.
         * 
         * @param audiosignal
         *            (<code>NVSLAudioInfo</code>, <b>required</b>) An audio information result chunk.
         * 
         * @see NVSLAudioInfo
         * @see #startEnrollment(AudioSource, NVSLVoiceprint, EnrollParam, SignalListener, NVSLIdentifier.EnrollmentListener)
         * @see #startIdentification(AudioSource, NVSLGroup, IdentifyParam, SignalListener,
         *      com.ixnotec.dragon.toolkit.nvsl.NVSLIdentifier.ResultListener)
         * @see #startIdentification(AudioSource, List, IdentifyParam, SignalListener,
         *      com.ixnotec.dragon.toolkit.nvsl.NVSLIdentifier.ResultListener)
         */
        void onUpdate(NVSLAudioInfo audiosignal);
    }


    /**
     * Listener for receiving enrollment results.
     */
    public interface EnrollmentListener
    {
        /**
         * This callback is invoked when the enrollment is complete.
         * 
         * @see #startEnrollment(AudioSource, NVSLVoiceprint, EnrollParam, SignalListener, EnrollmentListener)
         */
        void onComplete();


        /**
         * This callback is invoked when an error occurs during enrollment.
         * 
         * @param error
         *            (<code>NVSLError</code>, <b>required</b>) The error information that occurred.
         * 
         * @see #startEnrollment(AudioSource, NVSLVoiceprint, EnrollParam, SignalListener, EnrollmentListener)
         */
        void onError(NVSLError error);
    }


    /**
     * Cancels an ongoing operation: enrollment, identification, or language identification.
     * <p>
     * For example, calling {@link #cancel()} while an enrollment is in progress will stop that enrollment, and the {@link EnrollmentListener} corresponding to that enrollment will receive an error with {@link NVSLError.Reason#CANCELED} from
     * {@link EnrollmentListener#onError(com.ixnotec.dragon.toolkit.nvsl.NVSLError)}.
     * 
     * @see EnrollmentListener
     * @see #startEnrollment(AudioSource, NVSLVoiceprint, EnrollParam, SignalListener, EnrollmentListener)
     */
    public abstract void cancel();


    /**
     * Saves a group with all its speakers and voiceprints.
     * All the voiceprints should match the configuration used in initialization, or <code>NVSLError.Reason.CONFIG_NOT_COMPATIBLE</code> will be returned.
     * 
     * @see #deleteGroup(NVSLGroup, GroupListener)
     */
    public abstract void saveGroup(NVSLGroup group, GroupListener listener);


    /**
     * Deletes a group. The group will be removed from the storage, and from the memory if it has already been added to the identifier.
     *
     * @see #saveGroup(NVSLGroup, GroupListener)
     */
    public abstract void deleteGroup(NVSLGroup group, GroupListener listener);


    /**
     * Creates a group asynchronously. This method only does the creation.
     * {@link #saveGroup(NVSLGroup, GroupListener)} must be called to save the group into file storage.
     * 
     * @see #saveGroup(NVSLGroup, GroupListener)
     */
    public abstract void createGroup(String groupId, GroupListener listener);


    /**
     * Enables verbose logging through {@code android.util.Log}.
     * 
     * @param enabled
     *            (<code>bool</code>, <b>required</b>) If <code>true</code> enables verbose logging through {@code android.util.Log}.
     * 
     */
    public abstract void enableVerboseAndroidLogging(boolean enabled);


    /**
     * Loads the <code>NVSLIdentifier</code> into memory for enrollment and identification.
     * <p>
     * Parameters for enrollment and identification, and language identification, if used, are specified in the <i>config</i> parameter.
     * <p>
     * Initialization is an asynchronous call. <code>listener</code> will be called once the <code>NVSLIdentifier</code> is initialized.
     * <p>
     * <code>initialize</code> only needs to be called once for one <code>NVSLIdentifier</code> instance.
     * If initialization succeeds, the instance can be used for speaker enrollment and identification. If initialization fails, a new instance needs to be created and initialized again.
     * Consider creating multiple <code>NVSLIdentifier</code> objects if multiple enrollment and identification requests need to be handled simultaneously.
     * 
     * @param config
     *            (<code>NVSLConfig</code>, <b>required</b>) Initialization parameters for NVSLIdentifier
     *            
     * @param listener
     *            (<code>InitializeListener</code>, <b>optional</b>) A callback listener to receive the success result.
     *            <code>null</code> means no listener is specified.
     * 
     * @see NVSLConfig
     * @see InitializeListener
     * @see #release()
     * @see #release(ReleaseListener)
     */
    public abstract void initialize(NVSLConfig config, InitializeListener listener);


    /**
     * Loads the <code>NVSLIdentifier</code> into memory for enrollment and identification.
     * <p>
     * Parameters for enrollment and identification, and language identification, if used, are specified in the <i>config</i> parameter.
     * <p>
     * Initialization is an asynchronous call.
     * <p>
     * <code>initialize</code> only needs to be called once for one <code>NVSLIdentifier</code> instance.
     * If initialization succeeds, the instance can be used for speaker enrollment and identification.
     * If initialization fails, a new instance needs to be created and initialized again.
     * Consider creating multiple <code>NVSLIdentifier</code> objects if multiple enrollment and identification requests need to be handled simultaneously.
     * 
     * @param config
     *            (<code>NVSLConfig</code>, <b>required</b>) Initialization parameters for NVSLIdentifier.
     * 
     * @see NVSLConfig
     * @see InitializeListener
     * @see #release()
     * @see #release(ReleaseListener)
     */
    public abstract void initialize(NVSLConfig config);


    /**
     * Frees up resources held by the <code>NVSLIdentifier</code>.
     * <p>
     * Call {@code release} when the <code>NVSLIdentifier</code> object is no longer required to recover any resources associated with the <code>NVSLIdentifier</code>.
     * 
     * @see #initialize(NVSLConfig)
     */
    public abstract void release();


    /**
     * Frees up resources held by the <code>NVSLIdentifier</code>. The listener specified here will be called when the release is handled.
     * <p>
     * Call {@code release} when the <code>NVSLIdentifier</code> object is no longer required to recover any resources associated with the <code>NVSLIdentifier</code>.
     * 
     * @param listener
     *            (<code>ReleaseListener</code>, <b>optional</b>) A callback listener, to be notified of the result of the request to release the {@code NVSLIdentifier} object.
     *            <code>null</code> means the callback listener is not specified
     * 
     * @see ReleaseListener
     * @see #initialize(NVSLConfig)
     * @see #initialize(NVSLConfig, InitializeListener)
     */
    public abstract void release(ReleaseListener listener);


    /**
     * Starts speaker identification on the incoming audio source using all the voiceprints in a group.
     * {@link NVSLIdentifier.ResultListener#onResult(NVSLResult)} reports the <code>NVSLResult</code> after audio source ends or {@link NVSLIdentifier#stopListening()} is called.
     * <p>
     * This is an asynchronous call.
     * <code>AudioSource</code> will be started by <code>NVSLIdentifier</code> and should not be pre-started.
     * If the time length of the audio is too short or too long, or the frames are not valid,
     * <code>NVSLError.Reason.AUDIO_TOO_SHORT</code> or <code>NVSLError.Reason.AUDIO_TOO_LONG</code> or <code>NVSLError.Reason.AUDIO_FRAMES_DROPPED</code> is returned respectively.
     * 
     * @param audiosource
     *            (<code>AudioSource&lt;AudioChunk&gt;</code>, <b>required</b>) The data source for the audio.
     * 
     * @param group
     *            (<code>NVSLGroup</code>, <b>required</b>) The group of voiceprints for comparison.
     *            
     * @param param
     *            (<code>IdentifyParam</code>, <b>optional</b>) Parameters for identification.
     *            
     * @param signalListener 
     *            (<code>SignalListener</code>, <b>required</b>) The signal information listener.
     *            <p>
     *            Set to <code>null</code> if the listener is not needed.
     * 
     * @param resultListener
     *            (<code>ResultListener</code>, <b>required</b>) The callback listener to receive identification results and errors.
     * 
     * @see NVSLGroup
     * @see ResultListener#onResult(NVSLResult)
     */
    public abstract void startIdentification(AudioSource<AudioChunk> audiosource,
            NVSLGroup group,
            IdentifyParam param,
            SignalListener signalListener, 
            ResultListener resultListener);
    
    
    /**
     * Starts speaker identification on the incoming audio source using all the voiceprints in a group.
     * {@link NVSLIdentifier.ResultListener#onResult(NVSLResult)} reports the <code>NVSLResult</code> after audio source ends or {@link NVSLIdentifier#stopListening()} is called.
     * <p>
     * This is an asynchronous call.
     * <code>AudioSource</code> will be started by <code>NVSLIdentifier</code> and should not be pre-started.
     * If the time length of the audio is too short or too long, or the frames are not valid,
     * <code>NVSLError.Reason.AUDIO_TOO_SHORT</code> or <code>NVSLError.Reason.AUDIO_TOO_LONG</code> or <code>NVSLError.Reason.AUDIO_FRAMES_DROPPED</code> is returned respectively.
     * 
     * @param audiosource
     *            (<code>AudioSource&lt;AudioChunk&gt;</code>, <b>required</b>) The data source for the audio.
     * 
     * @param group
     *            (<code>NVSLGroup</code>, <b>required</b>) The group of voiceprints for comparison.
     *            
     * @param signalListener 
     *            (<code>SignalListener</code>, <b>required</b>) The signal information listener.
     *            <p>
     *            Set to <code>null</code> if the listener is not needed.
     * 
     * @param resultListener
     *            (<code>ResultListener</code>, <b>required</b>) The callback listener to receive identification results and errors.
     * 
     * @see NVSLGroup
     * @see ResultListener#onResult(NVSLResult)
     */
    @Deprecated
    public abstract void startIdentification(AudioSource<AudioChunk> audiosource, NVSLGroup group, SignalListener signalListener,
            ResultListener resultListener);
    
    
    /**
     * Starts speaker identification on the incoming audio source using a list of voiceprints.
     * {@link NVSLIdentifier.ResultListener#onResult(NVSLResult)} reports the <code>NVSLResult</code> after audio source ends or {@link NVSLIdentifier#stopListening()} is called.
     * <p>
     * This is an asynchronous call. <code>AudioSource</code> will be started by <code>NVSLIdentifier</code> and should not be pre-started.
     * If the time length of the audio is too short, or the frames are not valid,
     * <code>NVSLError.Reason.AUDIO_TOO_SHORT</code> or <code>NVSLError.Reason.AUDIO_FRAMES_DROPPED</code> is returned respectively.
     * <p>
     * A confidence score can be obtained for the result with {@link NVSLResult#getConfidence(NVSLVoiceprint)}.
     * 
     * @param audiosource
     *            (<code>AudioSource&lt;AudioChunk&gt;</code>, <b>required</b>) The data source for the audio.
     * 
     * @param groups
     *            (<code>List</code> of <code>NVSLVoiceprint</code>, <b>required</b>) The voiceprints to be used in comparison.
     *            
     * @param param
     *            (<code>IdentifyParam</code>, <b>optional</b>) Parameters for identification.
     *            
     * @param signalListener 
     *            (<code>SignalListener</code>, <b>required</b>) The signal information listener.
     *            <p>
     *            Set to <code>null</code> if the listener is not needed.
     * 
     * @param resultListener
     *            (<code>ResultListener</code>, <b>required</b>) The callback listener to receive identification results or errors.
     * 
     * @see NVSLVoiceprint
     * @see ResultListener#onResult(NVSLResult)
     */
    public abstract void startIdentification(AudioSource<AudioChunk> audiosource, List<NVSLVoiceprint> groups,
            IdentifyParam param,
            SignalListener signalListener, ResultListener resultListener);
    
    
    /**
     * Starts speaker identification on the incoming audio source using a list of voiceprints.
     * {@link NVSLIdentifier.ResultListener#onResult(NVSLResult)} reports the <code>NVSLResult</code> after audio source ends or {@link NVSLIdentifier#stopListening()} is called.
     * <p>
     * This is an asynchronous call. <code>AudioSource</code> will be started by <code>NVSLIdentifier</code> and <code>AudioSource</code> should not be pre-started.
     * If the time length of the audio is too short, or the frames are not valid,
     * <code>NVSLError.Reason.AUDIO_TOO_SHORT</code> or <code>NVSLError.Reason.AUDIO_FRAMES_DROPPED</code> is returned respectively.
     * 
     * @param audiosource
     *            (<code>AudioSource&lt;AudioChunk&gt;</code>, <b>required</b>) The data source for the audio.
     * 
     * @param groups
     *            (<code>List</code> of <code>NVSLVoiceprint</code>, <b>required</b>) The voiceprints to be used in comparison.
     *            
     * @param signalListener 
     *            (<code>SignalListener</code>, <b>required</b>) The signal information listener.
     *            <p>
     *            Set to <code>null</code> if the listener is not needed.
     * 
     * @param resultListener
     *            (<code>ResultListener</code>, <b>required</b>) The callback listener to receive identification results or errors.
     * 
     * @see NVSLVoiceprint
     * @see ResultListener#onResult(NVSLResult)
     */
    @Deprecated
    public abstract void startIdentification(AudioSource<AudioChunk> audiosource, List<NVSLVoiceprint> groups,
                                             SignalListener signalListener, ResultListener resultListener);
    
    
    /**
     * Starts language detection on the incoming audio source using the language models in the <code>NVSLIdentifier</code> configuration.
     * {@link NVSLIdentifier.ResultListener#onResult(NVSLResult)} reports the <code>NVSLResult</code> after audio source ends or {@link NVSLIdentifier#stopListening()} is called.
     * <p>
     * This is an asynchronous call.
     * <code>AudioSource</code> will be started by <code>NVSLIdentifier</code> and should not be pre-started.
     * <p>
     * When calling this method, ensure that the <code>NVSLConfig</code> used in {@link #initialize(NVSLConfig, com.ixnotec.dragon.toolkit.nvsl.NVSLIdentifier.InitializeListener)} was
     * created with a non-null <code>languageIdFile</code>. Otherwise <code>NVSLError.Reason.LANGID_NOT_SUPPORTED</code> is returned.
     * 
     * @param audiosource
     *            (<code>AudioSource&lt;AudioChunk&gt;</code>, <b>required</b>) The data source for the audio.
     * 
     * @param resultListener
     *            (<code>ResultListener</code>, <b>required</b>) The callback listener to receive language detection results or errors.
     * 
     * @param signalListener 
     *            (<code>SignalListener</code>, <b>required</b>) The signal information listener.
     *            <p>
     *            Set to <code>null</code> if the listener is not needed.
     * @see ResultListener#onResult(NVSLResult)
     * @see NVSLConfig#isLangID()
     */
    public abstract void startLanguageDetection(AudioSource<AudioChunk> audiosource,
            SignalListener signalListener,
            ResultListener resultListener);
    
    
    /**
     * Starts enrollment on the incoming audio source, using the audio to create or update the voiceprint specified by <code>voiceprint</code>.
     * {@link NVSLIdentifier.EnrollmentListener#onComplete()} is called after audio source ends or {@link NVSLIdentifier#stopListening()} is called.
     * <p>
     * This is an asynchronous call. <code>AudioSource</code> will be started by <code>NVSLIdentifier</code>, and should not be pre-started.
     * <p>
     * <code>EnrollParam</code> contains the parameters for generating the voiceprint.
     * <p>
     * If the audio length is shorter than <code>minAudioLength</code> or longer than <code>maxAudioLength</code>, or the audio frames are not valid,
     * <code>NVSLError.Reason.AUDIO_TOO_SHORT</code> or <code>NVSLError.Reason.AUDIO_TOO_LONG</code> or <code>NVSLError.Reason.AUDIO_FRAMES_DROPPED</code> will be returned.
     * <p>
     * {@link #saveGroup(NVSLGroup, GroupListener)} must be called to save the voiceprint to storage.
     * <p>
     * Once enrollment completes, the <code>NVSLVoiceprint</code> object represents the newly generated voiceprint. It can be stored in persistent storage using
     * {@linkplain NVSLVoiceprint#toJSON()}.
     * 
     * @param audiosource
     *            (<code>AudioSource&lt;AudioChunk&gt;</code>, <b>required</b>) The audio source to get the voice input from.
     * @param voiceprint
     *            (<code>NVSLVoiceprint</code>, <b>required</b>) A voiceprint to be overwritten with the new voice input.
     * @param enrollParams
     *            (<code>EnrollParam</code>, <b>optional</b>) Parameters for enrollment.
     * @param signalListener 
     *            (<code>SignalListener</code>, <b>required</b>) The signal information listener.
     *            <p>
     *            Set to <code>null</code> if the listener is not needed.
     * @param callbackHandler
     *            (<code>EnrollmentListener</code>, <b>required</b>) The listener to receive enrollment result or error.
     * 
     * @see #cancel()
     * @see EnrollmentListener
     * @see EnrollParam
     */
    public abstract void startEnrollment(AudioSource<AudioChunk> audiosource, NVSLVoiceprint voiceprint,
            EnrollParam enrollParams, 
            SignalListener signalListener, 
            EnrollmentListener callbackHandler);


    /**
     * Starts enrollment on the incoming audio source, using the audio to create or update the voiceprint specified by <code>voiceprint</code>.
     * {@link NVSLIdentifier.EnrollmentListener#onComplete()} is called after audio source ends or {@link NVSLIdentifier#stopListening()} is called.
     * <p>
     * This is an asynchronous call. <code>AudioSource</code> will be started by <code>NVSLIdentifier</code>, and should not be pre-started.
     * <p>
     * If the audio length is shorter than <code>minAudioLength</code> or longer than <code>maxAudioLength</code>, or the audio frames are not valid,
     * <code>NVSLError.Reason.AUDIO_TOO_SHORT</code> or <code>NVSLError.Reason.AUDIO_TOO_LONG</code> or <code>NVSLError.Reason.AUDIO_FRAMES_DROPPED</code> will be returned.
     * <p>
     * {@link #saveGroup(NVSLGroup, GroupListener)} must be called to save the voiceprint to storage.
     * <p>
     * Once enrollment completes, the <code>NVSLVoiceprint</code> object represents the newly generated voiceprint. It can be stored in persistent storage using
     * {@linkplain NVSLVoiceprint#toJSON()}.
     * 
     * @param audiosource
     *            (<code>AudioSource&lt;AudioChunk&gt;</code>, <b>required</b>) The audio source to get the voice input from.
     * @param voiceprint
     *            (<code>NVSLVoiceprint</code>, <b>required</b>) A voiceprint to be overwritten with the new voice input.
     * @param signalListener 
     *            (<code>SignalListener</code>, <b>required</b>) The signal information listener.
     *            <p>
     *            Set to <code>null</code> if the listener is not needed.
     * @param callbackHandler
     *            (<code>EnrollmentListener</code>, <b>required</b>) The listener to receive enrollment result or error.
     * 
     * @see #cancel()
     * @see EnrollmentListener
     */
    @Deprecated
    public abstract void startEnrollment(AudioSource<AudioChunk> audiosource, NVSLVoiceprint voiceprint,
            SignalListener signalListener, 
            EnrollmentListener callbackHandler);
    
    
    /**
     * Adapt a voiceprint using incoming audio. {@link NVSLIdentifier.EnrollmentListener#onComplete()} is called after audio source ends or
     * {@link NVSLIdentifier#stopListening()} is called. The adapted voiceprint is saved in <code>voiceprint</code>.
     * <p>
     * This is an asynchronous call. <code>AudioSource</code> will be started by <code>NVSLIdentifier</code> and should not be pre-started.
     * <p>
     * If the audio length is not enough or the audio frames are not valid, <code>NVSLError.Reason.AUDIO_TOO_SHORT</code> or <code>NVSLError.Reason.AUDIO_FRAMES_DROPPED</code> will be
     * returned.
     * <p>
     * Once adaptation completes, the <code>NVSLVoiceprint</code> object <code>voiceprint</code> will represent the newly generated
     * voiceprint. It can be stored in persistent storage using {@linkplain NVSLVoiceprint#toJSON()}.
     * 
     * @param audiosource
     *            (<code>AudioSource&lt;AudioChunk&gt;</code>, <b>required</b>) The audio source to get the voice input from.
     * 
     * @param voiceprint
     *            (<code>NVSLVoiceprint</code>, <b>required</b>) A voiceprint to be adapted with the new voice input.
     * 
     * @param signalListener 
     *            (<code>SignalListener</code>, <b>required</b>) The signal information listener.
     *            <p>
     *            Set to <code>null</code> if the listener is not needed.
     * 
     * @param callbackHandler
     *            (<code>EnrollmentListener</code>, <b>required</b>) The listener to receive adaptation result or error.
     * 
     * @see #cancel()
     * @see EnrollmentListener
     */
    public abstract void startAdaptation(AudioSource<AudioChunk> audiosource, NVSLVoiceprint voiceprint,
            SignalListener signalListener, 
            EnrollmentListener callbackHandler);
    
    
    /**
     * Stops listening to the audio source of the ongoing enrollment, adaptation, identification or language detection,
     * so that the result is reported for the audio received so far.
     */
    public abstract void stopListening();
    
        
    /**
     * Listener for receiving result callbacks from {@link NVSLIdentifier#saveGroup(NVSLGroup, GroupListener)},
     * {@link NVSLIdentifier#deleteGroup(NVSLGroup, GroupListener)} or {@link NVSLIdentifier#createGroup(String, GroupListener)}.
     * 
     * @see NVSLIdentifier#saveGroup(NVSLGroup, GroupListener)
     * @see NVSLIdentifier#deleteGroup(NVSLGroup, GroupListener)
     * @see NVSLIdentifier#createGroup(String, GroupListener)
     */

    public interface GroupListener
    {
        /**
         * This callback is invoked after the operation, which is either a <code>NVSLIdentifier.createGroup</code>,
         * <code>NVSLIdentifier.saveGroup</code> or <code>NVSLIdentifier.deleteGroup</code> finished.
         * <p>
         * The success of the operation can be checked with succeeded.
         * 
         * @param group
         *            (<code>NVSLGroup</code>, <b>required</b>) The modified or created group of the operation
         *            
         * @param succeeded
         *            (<code>boolean</code>, <b>required</b>) Indicates if the operations has succeeded or not.
         * 
         * @see NVSLGroup
         * @see NVSLIdentifier#saveGroup(NVSLGroup, GroupListener)
         * @see NVSLIdentifier#deleteGroup(NVSLGroup, GroupListener)
         * @see NVSLIdentifier#createGroup(String, GroupListener)
         */
        void onDone(NVSLGroup group, boolean succeeded);
    }
}
