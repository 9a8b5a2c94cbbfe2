package com.ixnotec.dragon.toolkit.nvsl;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;

import java.util.List;

/**
 * Native speaker identification engine. Each start method runs the native task and calls back the
 * listeners from the calling thread while it pulls audio.
 */
/*package*/interface NativeNVSL {

    /**
     * The engine is created before any start method and destroyed after the last one.
     */
    boolean createNVSL(NVSLConfig config);

    void destroyNVSL();

    boolean startEnrolling(String voiceName, List<String> files, int maxNumberOfSpeaker, NVSLAudioListener listener);

    boolean startAdapting(String voiceName, String origVoiceName, int maxNumberOfAdapt, NVSLAudioListener audioListener);

    boolean startIdentifying(List<String> voiceTags, int maxNumberOfSpeakers, int maxNBest, boolean enableVocon,
            int taskType, NVSLAudioListener audioListener, NVSLResultListener resultListener);

    boolean startDetectingLanguage(int maxNumberOfSpeakers, NVSLAudioListener audioListener,
            NVSLResultListener resultListener);

    void enableVoconVerboseLogging(boolean enable);

    /**
     * A start method keeps its calling thread until the task ends, so cancel has to come from
     * another thread; the audio listener then hears onCanceled.
     */
    void cancel();

    boolean startCheckConsistency(List<String> files, int sampleRate, NVSLAudioListener audioListener);

    boolean startAudioCheck(int sampleRate, int maxNumberOfAudio, String audioFile, NVSLAudioListener audioListener);

    /**
     * This overload adds a noise file with its own sample rate and a segment selection to the
     * plain audio check.
     */
    boolean startAudioCheck(int sampleRate, int maxNumberOfAudio, String audioFile, String noiseFile,
            int noiseSampleRate, int segmentOffset, String segmentNum, NVSLAudioListener audioListener);

    /**
     * Audio pulled by the native engine, and the progress of the pull.
     */
    interface NVSLAudioListener {
        /** The engine starts pulling the audio of the named file. */
        void onStartAudioPull(String audioFileName);

        /** The engine stopped pulling the audio of the named file. */
        void onStopAudioPull(String audioFileName);

        /** Signal measurements of the audio processed so far. */
        void onSignalUpdate(AudioInfoJni audioInfo);

        /**
         * Returns at most numOfSamples samples, or null when no more audio will come.
         */
        AudioChunk onGetAudioChunk(int numOfSamples);

        /** The native operation was canceled. */
        void onCanceled();
    }

    /**
     * Results of identification and language detection.
     */
    interface NVSLResultListener {
        /**
         * Identification and language detection both report through this one method.
         */
        void onIdentificationResult(ResultJni result);
    }
}
