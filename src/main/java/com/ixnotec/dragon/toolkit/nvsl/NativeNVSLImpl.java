/*
 * Wraps a native speaker and language identification engine over JNI. createNVSL builds a native
 * instance and keeps its handle in nvslInstance, and destroyNVSL releases it and sets it back to
 * zero. Each start method checks that handle, stores the listeners for the operation, calls the
 * matching native entry point and turns its status into a boolean. The native side calls back
 * through the InputDeviceListener made in createNVSL, which forwards audio requests and events to
 * _audioListener and results to _resultListener. createNVSL must succeed before any start call.
 */
package com.ixnotec.dragon.toolkit.nvsl;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.oem.api.FileManager;
import com.ixnotec.dragon.toolkit.oem.api.Logger;

import java.util.List;

/*package*/class NativeNVSLImpl implements NativeNVSL {

    /*package*/static boolean LOAD_LIBRARY_SUCCESS = true;
    static {
        // Runs once when the class loads. A missing library is caught and recorded in
        // LOAD_LIBRARY_SUCCESS instead of failing class loading, so any later native call throws
        // UnsatisfiedLinkError.
        try {
            System.loadLibrary("dmt_nvsl");
        }
        catch (UnsatisfiedLinkError e) {
            Logger.error(NativeNVSLImpl.class, "Failed to load native library.", e);
            LOAD_LIBRARY_SUCCESS = false;
        }
    }

    // Task types of the native NVSL
    public class TaskType {
        /** speaker identification task */
        public static final int SPK_ID_TASK = 0;
        /** speaker enrolling task */
        public static final int SPK_ENR_TASK = 1;
        /** speaker identification calibration task */
        public static final int SPK_ID_CALIBRATION_TASK = 2;
        /** speaker segmentation task */
        public static final int SPK_SEGME_TASK = 3;
        /** multiple-speaker identification task */
        public static final int MULTI_SPK_ID_TASK = 4;
        /** spoken language identification task */
        public static final int LANGUAGE_ID_TASK = 5;
        /** spoken language identification task in preprocessing mode */
        public static final int LANGUAGE_ID_PREPROCESSING_TASK = 6;

    }

    // Status codes returned by the native NVSL
    public class Status {
        /** OK */
        public static final int OK = 0;
        /** Argument error */
        public static final int ARGUMENT_ERROR = 1;
        /** Memory error */
        public static final int MEMORY_ERROR = 2;
        /** File error */
        public static final int FILE_ERROR = 3;
        /** Call flow error */
        public static final int CALLFLOW_ERROR = 4;
        /** System call error */
        public static final int SYSTEMCALL_ERROR = 5;
        /** Handle error */
        public static final int HANDLE_ERROR = 6;
        /** Internal error */
        public static final int INTERNAL_ERROR = 7;
        /** Audio error */
        public static final int AUDIO_ERROR = 8;
        /** No such configuration set error */
        public static final int CONF_ERROR = 9;
        /** No PCM file attached with Noise file error */
        public static final int NOISEADD_ERROR = 10;
        /** Other error */
        public static final int OTHER_ERROR = 11;
    }

    /**
     * Opaque handle to the native instance; zero means none exists. Every start method and cancel
     * test it before calling native code.
     */
    private long nvslInstance;

    /**
     * Replaced by each start call and read by the callbacks at call time, so events reach
     * whichever listener the latest operation set.
     */
    private NVSLAudioListener _audioListener;

    /**
     * Set only by the identification and language detection starts. Every other start sets it to
     * null, so results arriving during those operations are dropped.
     */
    private NVSLResultListener _resultListener;

    /**
     * Handed to nvslCreate for the native engine's file access.
     */
    private FileManager _fileManager; // passed to the native NVSL

    public NativeNVSLImpl(FileManager fileManager) {
        _fileManager = fileManager;
    }

    @Override
    public boolean createNVSL(NVSLConfig config) {
        // Releases any earlier instance first, so repeated calls do not leak native instances. On
        // the first call this only logs a warning because the handle is still zero.
        destroyNVSL();
        if (config != null) {
            // One-element array used as an output parameter, which the native code fills with the
            // new handle.
            long instance[] = new long[1];
            // This anonymous listener lives as long as the native instance and reads the listener
            // fields on each callback, so it sees listeners set later by the start methods.
            int status = nvslCreate(instance, _fileManager, config, new InputDeviceListener() {
                @Override
                public void onStartAudio(String id) {
                    Logger.debug(this, "In onStartAudio().");
                    if (_audioListener != null) {
                        _audioListener.onStartAudioPull(id);
                    }
                }

                @Override
                public void onStopAudio(String id) {
                    Logger.debug(this, "In onStopAudio().");
                    if (_audioListener != null) {
                        _audioListener.onStopAudioPull(id);
                    }
                }

                @Override
                public void onProcessedAudio(AudioInfoJni audioInfo) {
                    Logger.debug(this, "In onProcessedAudio().");
                    if (_audioListener != null) {
                        _audioListener.onSignalUpdate(audioInfo);
                    }
                }

                @Override
                public int onGetAudio(short[] buffer) {
                    int length = 0;
                    if (_audioListener != null) {
                        AudioChunk audioChunk = _audioListener.onGetAudioChunk(buffer.length);
                        if (audioChunk != null) {
                            length = audioChunk.audioShorts.length;
                            System.arraycopy(audioChunk.audioShorts, 0, buffer, 0, length);
                        }
                    }
                    return length;
                }

                @Override
                public void onIdentificationResult(ResultJni result) {
                    Logger.debug(this, "In onIdentificationResult().");
                    if (_resultListener != null) {
                        _resultListener.onIdentificationResult(result);
                    }
                }

                @Override
                public void onCanceled() {
                    Logger.debug(this, "In onCanceled().");
                    if (_audioListener != null) {
                        _audioListener.onCanceled();
                    }
                }
            });
            // Requires both an OK status and a non-zero handle. On failure nvslInstance stays zero
            // because destroyNVSL already cleared it, so later start calls are refused.
            if (status == Status.OK && instance[0] != 0) {
                Logger.debug(this, "Created native NVSL");
                nvslInstance = instance[0];
                return true;
            }
            else {
                Logger.error(this, "Unable to create native NVSL (error status = " + status + ").");
            }
        }
        return false;
    }

    @Override
    public void destroyNVSL() {
        // Destroying with no instance only warns, which makes the call safe to repeat and lets
        // createNVSL call it unconditionally.
        if (nvslInstance == 0) {
            Logger.warn(this, "Error destroy NVSL: native NVSL does not exist!");
        }
        else {
            nvslDestroy(nvslInstance);
            nvslInstance = 0;
            Logger.debug(this, "Destroyed native NVSL");
        }
    }

    @Override
    public boolean startEnrolling(String voiceName, List<String> files, int maxNumberOfSpeaker,
            NVSLAudioListener listener) {
        if (nvslInstance == 0) {
            Logger.error(this, "Error starting nvsl enrollment: native NVSL does not exist.");
            return false;
        }
        // JNI takes a plain String array, so the list is copied into one.
        String[] filesArr = files.toArray(new String[files.size()]);
        Logger.debug(this, "To enroll voiceprint based on the following audio files:");
        int count = 1;
        for (String fileName : filesArr) {
            Logger.debug(this, "audio file [" + count + "]: " + fileName);
            count++;
        }
        _audioListener = listener;
        _resultListener = null;
        int status = nvslStartEnrolling(nvslInstance, voiceName, filesArr, maxNumberOfSpeaker);
        if (status == Status.OK) {
            return true;
        }
        else {
            return false;
        }
    }

    @Override
    public boolean startAdapting(String voiceName, String origVoiceName, int maxNumberOfAdapt,
            NVSLAudioListener audioListener) {
        if (nvslInstance == 0) {
            Logger.error(this, "Error starting nvsl enrollment: native NVSL does not exist.");
            return false;
        }
        _audioListener = audioListener;
        _resultListener = null;
        int status = nvslStartAdapting(nvslInstance, voiceName, origVoiceName, maxNumberOfAdapt);
        if (status == Status.OK) {
            return true;
        }
        else {
            return false;
        }
    }

    @Override
    public boolean startIdentifying(List<String> voiceTags, int maxNumberOfSpeakers, int maxNBest, boolean enableVocon,
            int taskType, NVSLAudioListener audioListener, NVSLResultListener resultListener) {
        if (nvslInstance == 0) {
            Logger.error(this, "Error starting nvsl enrollment: native NVSL does not exist.");
            return false;
        }
        // Rejects an empty tag list before the listeners are touched, so the previous operation's
        // listeners remain in place.
        if (voiceTags.isEmpty()) {
            Logger.warn(this, "To start identification against no voiceprint");
            return false;
        }
        String[] voiceArr = voiceTags.toArray(new String[voiceTags.size()]);
        Logger.debug(this, "Starting identification with following voiceprint tags:");
        int count = 1;
        for (String voiceTag : voiceArr) {
            Logger.debug(this, "Voiceprint [" + count + "]: " + voiceTag);
            count++;
        }
        _audioListener = audioListener;
        _resultListener = resultListener;
        int status = nvslStartIdentifying(nvslInstance, voiceArr, maxNumberOfSpeakers, maxNBest, enableVocon,
                taskType);
        if (status == Status.OK) {
            return true;
        }
        else {
            return false;
        }
    }

    @Override
    public boolean startDetectingLanguage(int maxNumberOfSpeakers, NVSLAudioListener audioListener, NVSLResultListener resultListener) {
        if (nvslInstance == 0) {
            Logger.error(this, "Error starting nvsl language detection: native NVSL does not exist.");
            return false;
        }
        _audioListener = audioListener;
        _resultListener = resultListener;
        // Language detection takes no voiceprints, only the speaker limit.
        int status = nvslStartDetectingLanuage(nvslInstance, maxNumberOfSpeakers);

        if (status == Status.OK) {
            return true;
        }
        else {
            return false;
        }
    }

    @Override
    public void enableVoconVerboseLogging(boolean enable) {
        // Needs no native instance, so it works before createNVSL and after destroyNVSL.
        nvslEnableVerboseLogging(enable);
    }

    @Override
    public void cancel() {
        // Does nothing when no instance exists. Otherwise the native side may report cancellation
        // through onCanceled.
        if (nvslInstance != 0) {
            nvslCancel(nvslInstance);
        }
    }

    @Override
    public boolean startCheckConsistency(List<String> files, int sampleRate, NVSLAudioListener audioListener) {
        if (nvslInstance == 0) {
            Logger.error(this, "Error starting nvsl consistency check: native NVSL does not exist.");
            return false;
        }
        _audioListener = audioListener;
        _resultListener = null;
        // With exactly one file, the method reports success without starting a native check,
        // although the listeners have already been replaced. An empty list still goes to the
        // native call.
        if(files.size() == 1){
            Logger.warn(this, "To check consistency based on only one file");
            return true;
        }
        String[] filesArr = files.toArray(new String[files.size()]);
        Logger.debug(this, "Starting consistency check with following audio files:");
        int count = 0;
        for (String fileName : filesArr) {
            Logger.debug(this, "audio file [" + count + "]: " + fileName);
            count++;
        }
        int status = nvslStartCheckConsistency(nvslInstance, filesArr, sampleRate);
        if (status == Status.OK) {
            return true;
        }
        else {
            return false;
        }
    }

    @Override
    public boolean startAudioCheck(int sampleRate, int maxNumberOfAudio, String audioFile, NVSLAudioListener audioListener){
        if (nvslInstance == 0) {
            Logger.error(this, "Error starting nvsl audio check: native NVSL does not exist.");
            return false;
        }
        _audioListener = audioListener;
        _resultListener = null;
        // Uses the same native entry point as the longer overload, with null noise file and
        // segment values and zero numeric values.
        int status = nvslStartAudioCheck(nvslInstance, maxNumberOfAudio, sampleRate, audioFile, null, 0, 0, null);
        if (status == Status.OK) {
            return true;
        }
        else {
            return false;
        }
    }
    @Override
    public boolean startAudioCheck(int sampleRate, int maxNumberOfAudio, String audioFile, String noiseFile,
            int noiseSampleRate, int segmentOffset, String segmentNum, NVSLAudioListener audioListener) {
        if (nvslInstance == 0) {
            Logger.error(this, "Error starting nvsl audio check: native NVSL does not exist.");
            return false;
        }
        _audioListener = audioListener;
        _resultListener = null;
        // Arguments are passed by position, with maxNumberOfAudio before sampleRate to match the
        // native parameter order.
        int status = nvslStartAudioCheck(nvslInstance, maxNumberOfAudio, sampleRate, audioFile, noiseFile, noiseSampleRate, segmentOffset, segmentNum);
        if (status == Status.OK) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Callback contract invoked from native code. onGetAudio returns how many samples it placed in
     * the buffer.
     */
    public interface InputDeviceListener {
        public void onStartAudio(String audioId);

        public void onStopAudio(String audioId);

        public void onProcessedAudio(AudioInfoJni audioInfo);

        public int onGetAudio(short[] buffer);

        public void onIdentificationResult(ResultJni result);

        // Event for saying that the operation has canceled
        public void onCanceled();
    }

    /**
     * Writes the new handle into outInstance[0] and returns a Status code; the callbacks go to
     * inputDevice.
     */
    private native int nvslCreate(long[] outInstance, FileManager mocaFileManager, NVSLConfig recog,
            InputDeviceListener inputDevice);

    private native void nvslDestroy(long inInstance);

    private native int nvslStartEnrolling(long inInstance, String inVoiceTag, String[] inFileNames, int maxNumberOfAudio);

    private native int nvslStartAdapting(long inInstance, String inNewVoiceTag, String inOldVoiceTag, int maxNumberOfAudio);

    private native int nvslStartIdentifying(long inInstance, String[] inVoiceTag, int maxNumberOfSpeakers, int maxNBest,
            boolean enableVocon, int flags);

    private native int nvslStartDetectingLanuage(long inInstance, int maxNumberOfSpeakers);

    private native int nvslStartCheckConsistency(long inInstance, String[] inFileNames, int sampleRate);

    private native int nvslStartAudioCheck(long inInstance, int audioSegmentLength, int sampleRate, String audioPath, String pcmFilePath, int hypotheses, int start, String end);

    private native void nvslEnableVerboseLogging(boolean enable);

    private native void nvslCancel(long inInstance);
}
