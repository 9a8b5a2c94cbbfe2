package com.ixnotec.dragon.toolkit.audio;

import com.ixnotec.dragon.toolkit.oem.api.internal.SystemClock;

/**
 * Utility subclass of {@link AbstractAudioChunk} to represent an actual audio buffer's accompanying meta-data.
 */
public class AudioChunk extends AbstractAudioChunk {

    /**
     * Create a new chunk of raw audio. This chunk has a timestamp of 0.
     * 
     * @param audioType the kind of audio found in the buffer (the buffer stores the raw audio data)
     * @param audioBytes buffer containing the raw audio data. Any modifications to this buffer outside this class will lead to
     *            unexpected behavior. The buffer must <b>not</b> be null.
     * @param duration for the provided audio in milli-seconds
     */
    public AudioChunk(AudioType audioType, byte[] audioBytes, int duration) {
        // This overload alone uses timestamp 0; the other byte constructors take the current
        // uptime.
        this(audioType, null, audioBytes, 0, duration, AbstractAudioChunk.SpeechStatus.UNKNOWN, null);
    }

    /**
     * @see #AudioChunk(AudioType, byte[], int)
     */
    public AudioChunk(AudioType audioType, byte[] audioBytes, int audioDuration, SpeechStatus audioSpeechStatus) {
        this(audioType, null, audioBytes, SystemClock.uptimeMillis(), audioDuration, audioSpeechStatus, null);
    }

    /**
     * @see #AudioChunk(AudioType, byte[], int)
     */
    public AudioChunk(AudioType audioType, byte[] audioBytes, int audioDuration, TtsMarker[] audioTtsMarkers) {
        this(audioType, null, audioBytes, SystemClock.uptimeMillis(), audioDuration, AbstractAudioChunk.SpeechStatus.UNKNOWN, audioTtsMarkers);
    }

    /**
     * Create a new chunk of raw PCM16 audio, timestamped with the current uptime, without speech status or TTS markers.
     * 
     * @param audioType the kind of audio found in the buffer (the buffer stores the raw audio data)
     * @param audioShorts audio data for the provided audio type
     */
    public AudioChunk(AudioType audioType, short[] audioShorts) {
        // Duration is derived from the sample count by the audio type, so audioShorts must be
        // non-null here.
        this(audioType, audioShorts, null, SystemClock.uptimeMillis(), audioType.getDuration(audioShorts), AbstractAudioChunk.SpeechStatus.UNKNOWN, null);
    }

    /**
     * @see #AudioChunk(AudioType, short[])
     */
    public AudioChunk(AudioType audioType, short[] audioShorts, SpeechStatus audioSpeechStatus) {
        this(audioType, audioShorts, null, SystemClock.uptimeMillis(), audioType.getDuration(audioShorts), audioSpeechStatus, null);
    }

    /**
     * @see #AudioChunk(AudioType, short[])
     */
    public AudioChunk(AudioType audioType, short[] audioShorts, TtsMarker[] audioTtsMarkers) {
        this(audioType, audioShorts, null, SystemClock.uptimeMillis(), audioType.getDuration(audioShorts), AbstractAudioChunk.SpeechStatus.UNKNOWN, audioTtsMarkers);
    }

    /**
     * @see #AudioChunk(AudioType, short[])
     */
    public AudioChunk(AudioType audioType, short[] audioShorts, long audioTimestamp) {
        this(audioType, audioShorts, null, audioTimestamp, audioType.getDuration(audioShorts), AbstractAudioChunk.SpeechStatus.UNKNOWN, null);
    }

    /**
     * @see #AudioChunk(AudioType, short[])
     */
    public AudioChunk(AudioType audioType, short[] audioShorts, long audioTimestamp, TtsMarker[] audioTtsMarkers) {
        this(audioType, audioShorts, null, audioTimestamp, audioType.getDuration(audioShorts), AbstractAudioChunk.SpeechStatus.UNKNOWN, audioTtsMarkers);
    }

    /**
     * All public constructors funnel through here, so the base class assertions apply to every one
     * of them.
     */
    private AudioChunk(AudioType audioType, short[] audioShorts, byte[] audioBytes, long audioTimestamp, int audioDuration, SpeechStatus audioSpeechStatus, TtsMarker[] audioTtsMarkers) {
        super(audioType, audioShorts, audioBytes, audioTimestamp, audioDuration, audioSpeechStatus, audioTtsMarkers);
    }

    /**
     * Convenience method to get the energy level of an audio chunk
     * @return energy level in the range 0 to 90
     */
    public float getAudioEnergyLevel() {
        long avg;
        if (audioShorts != null) {
            avg = accumulate(audioShorts);
        } else {
            avg = accumulate(audioBytes);
        }
        // Shifts the dB value from the range -90..0 into 0..90.
        return computeAverageLevel(avg)+90.0f;
    }

    private long accumulate(short[] samples) {
        long avg = 0L;
        for (long s : samples) {
            // Each squared sample is divided by 512 before it is summed. For example, sample 32767
            // gives about 2,097,088.
            avg += (s*s) >> 9;
        }
        return avg;
    }

    private long accumulate(byte[] samples) {
        long avg = 0L;
        // Bytes are read as signed values, -128..127, and are scaled the same way as 16-bit
        // samples.
        for (long s : samples) {
            avg += (s*s) >> 9;
        }
        return avg;
    }

    private float computeAverageLevel(long accumulated) {
        // Normalizes against the 16-bit full scale, 32768 squared. The sum is not divided by the
        // sample count, so longer chunks read louder.
        double dblEng = accumulated / 32768.0 / 32768.0;
        double energy = 0;
        // Values below 1e-9 are floored at -90 dB, which also covers an empty buffer whose sum is
        // 0 and would otherwise give log10(0).
        if (dblEng < 0.000000001) { // 10 * log10(1e-9) = -90 dB
            energy = -90.0;
        } else {
            energy = Math.log10(dblEng) * 10;
            // Capped at 0 dB so the result never exceeds 90 once the offset is added.
            if (energy > 0) {
                energy = 0;
            }
        }

        return (float) energy;
    }
}
