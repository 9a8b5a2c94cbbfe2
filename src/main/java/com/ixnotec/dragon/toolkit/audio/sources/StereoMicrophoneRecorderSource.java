package com.ixnotec.dragon.toolkit.audio.sources;

import android.media.AudioFormat;

import com.ixnotec.dragon.toolkit.audio.AbstractAudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.MultiChannelAudioChunk;
import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;

/**
 * {@link StereoMicrophoneRecorderSource} is an interface to record stereo audio from the microphone and get the encoded
 * {@link MultiChannelAudioChunk} via the AudioSink interface.
 * 
 * @see MicrophoneRecorderSourceBase
 */
public class StereoMicrophoneRecorderSource extends MicrophoneRecorderSourceBase<MultiChannelAudioChunk> {
    private static final int BUFFER_LENGTH_IN_MILLISECS = 400;

    /** Duration in ms of a number of bytes of 16-bit stereo audio. */
    private static int bytesToMs(AudioType audioType, int bytes) {
        return audioType.getDuration(bytes / 4);
    }

    /**
     * Constructs a microphone audio source for the given audio type.
     * 
     * @param audioType
     *            the desired AudioType for the encoded audio
     */
    public StereoMicrophoneRecorderSource(AudioType audioType) {
        super(audioType);
    }

    /**
     * Constructs a microphone audio source for the given audio type.
     *
     * @param audioType
     *            the desired AudioType for the encoded audio
     * @param handler An NMTHandler to use to manage our runnable instances
     */
    public StereoMicrophoneRecorderSource(AudioType audioType, NMTHandler handler) {
        super(audioType, handler);
    }

    /**
     * Constructs a microphone audio source for the given audio type.
     *
     * @param audioSource the audio source from which audio should be recorded
     * @param audioType
     *            the desired AudioType for the encoded audio
     */
    public StereoMicrophoneRecorderSource(int audioSource, AudioType audioType) {
        super(audioSource, audioType);
    }

    /**
     * Constructs a microphone audio source for the given audio type.
     *
     * @param audioType
     *            the desired AudioType for the encoded audio
     * @param audioSource the audio source from which audio should be recorded
     * @param handler An NMTHandler to use to manage our runnable instances
     */
    public StereoMicrophoneRecorderSource(AudioType audioType, int audioSource, NMTHandler handler) {
        super(audioSource, audioType, BUFFER_LENGTH_IN_MILLISECS, handler);
    }

    /**
     * Constructs a microphone audio source for the given audio type.
     *
     * @param audioSource the audio source from which audio should be recorded
     * @param audioType
     *            the desired AudioType for the encoded audio
     * @param vadFrameBytes the number of bytes required for VAD analysis
     * @param handler An NMTHandler to use to manage our runnable instances
     */
    public StereoMicrophoneRecorderSource(int audioSource, AudioType audioType, int vadFrameBytes, NMTHandler handler) {
        super(audioSource, audioType, BUFFER_LENGTH_IN_MILLISECS, bytesToMs(audioType, vadFrameBytes), handler);
    }

    /**
     * Constructs a microphone audio source for the given audio type.
     *
     * @param audioSource the audio source from which audio should be recorded
     * @param audioType
     *            the desired AudioType for the encoded audio
     * @param vadFrameBytes the number of bytes required for VAD analysis
     * @param circularBufferSize The desired size of the audio buffer, in bytes
     * @param handler An NMTHandler to use to manage our runnable instances
     */
    public StereoMicrophoneRecorderSource(int audioSource, AudioType audioType, int vadFrameBytes, int circularBufferSize, NMTHandler handler) {
        super(audioSource, audioType, bytesToMs(audioType, circularBufferSize), bytesToMs(audioType, vadFrameBytes), handler);
    }

    @Override
    protected boolean startRecordingInternal(AudioType audioType) {
        // Set before delegating so the base start records in stereo. Samples then arrive
        // interleaved, two per frame.
        channelConfig = AudioFormat.CHANNEL_IN_STEREO;
        channelCount = 2;
        return super.startRecordingInternal(audioType);
    }

    @Override
    protected MultiChannelAudioChunk createNewAudioChunk(AudioType audioType, short[] samples, long timestamp) {
        // Deinterleave the samples so each channel is stored contiguously
        short[] deinterleavedSamples = new short[samples.length];
        // Frames per channel. With 8 samples L0 R0 L1 R1 L2 R2 L3 R3 this is 4, and the output is
        // L0 L1 L2 L3 R0 R1 R2 R3. An odd length leaves the final slot zero.
        int chunkLength = samples.length / channelCount;
        for (int index = 0; index < channelCount; index++) {
            for (int sample = 0; sample < chunkLength; sample++) {
                // Sample s of channel c sits at c + s * channelCount in the interleaved input. For
                // the stereo case R1 is at index 3.
                deinterleavedSamples[index * chunkLength + sample] = samples[index + sample * channelCount];
            }
        }
        // No speech detection happens here, so the status is UNKNOWN.
        return new MultiChannelAudioChunk(audioType, deinterleavedSamples, channelCount, AbstractAudioChunk.SpeechStatus.UNKNOWN);
    }
}
