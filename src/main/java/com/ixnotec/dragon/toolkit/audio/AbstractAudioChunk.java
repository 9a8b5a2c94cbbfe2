package com.ixnotec.dragon.toolkit.audio;

import junit.framework.Assert;

/**
 * Chunk of audio data together with its audio type, duration, timestamps, speech status and TTS markers.
 */
public abstract class AbstractAudioChunk {
    /** PCM 11K (11025Hz) sample rate in Hz */
    public static final int         PCM_11K_SAMPLE_RATE_IN_HZ   = 11025;
    /** PCM 11K (11025Hz) sample size in bytes (PCM16) */
    public static final int         PCM_11K_SAMPLE_SIZE_IN_BYTES = 2; // pcm 16
    /** PCM 16K (16KHz) sample rate in Hz */
    public static final int         PCM_16K_SAMPLE_RATE_IN_HZ   = 16000;
    /** PCM 16K (16KHz) sample size in bytes (PCM16) */
    public static final int         PCM_16K_SAMPLE_SIZE_IN_BYTES = 2;
    /** PCM 22K (22.05KHz) sample rate in Hz */
    public static final int         PCM_22K_SAMPLE_RATE_IN_HZ   = 22050;
    /** PCM 22K (22.05KHz) sample size in bytes (PCM16) */
    public static final int         PCM_22K_SAMPLE_SIZE_IN_BYTES = 2;
    /** PCM 44K (44.1KHz) sample rate in Hz */
    public static final int         PCM_44K_SAMPLE_RATE_IN_HZ   = 44100;
    /** PCM 44K (44.1KHz) sample size in bytes (PCM16) */
    public static final int         PCM_44K_SAMPLE_SIZE_IN_BYTES = 2;
    /** PCM 48K (48.00KHz) sample rate in Hz */
    public static final int         PCM_48K_SAMPLE_RATE_IN_HZ   = 48000;
    /** PCM 48K (48.00KHz) sample size in bytes (PCM16) */
    public static final int         PCM_48K_SAMPLE_SIZE_IN_BYTES = 2;
    /** PCM 8K (8KHz) sample rate in Hz */
    public static final int         PCM_8K_SAMPLE_RATE_IN_HZ    = 8000;
    /** PCM 8K (8KHz) sample size in bytes (PCM16) */
    public static final int         PCM_8K_SAMPLE_SIZE_IN_BYTES = 2;
    /** uLaw (8KHz) sample rate in Hz */
    public static final int         ULAW_SAMPLE_RATE_IN_HZ      = 8000;
    /** uLaw (8KHz) sample size in bytes (8bit) */
    public static final int         ULAW_SAMPLE_SIZE_IN_BYTES   = 1;

    /** MP3 bit rate of 128 kbps */
    public static final int         MP3_128KBPS_BIT_RATE = 128000;

    /** GSM full rate double frame length, 40 milliseconds */
    public static final int         GSM_FR_DOUBLE_FRAME_LENGTH_IN_MILLISECONDS = 40;

    /** GSM full rate double frame size, 65 bytes */
    public static final int         GSM_FR_DOUBLE_FRAME_SIZE_IN_BYTES = 65;

    /** AMR frame length (20 msec) */
    public static final int         AMR_FRAME_LENGTH_IN_MILLISECONDS = 20;

    /** AMR frame size for mode 0, or 13 bytes */
    public static final int         AMR0_FRAME_SIZE_IN_BYTES = 13;

    /** AMR frame size for mode 1, or 14 bytes */
    public static final int         AMR1_FRAME_SIZE_IN_BYTES = 14;

    /** AMR frame size for mode 2, or 16 bytes */
    public static final int         AMR2_FRAME_SIZE_IN_BYTES = 16;

    /** AMR frame size for mode 3, or 18 bytes */
    public static final int         AMR3_FRAME_SIZE_IN_BYTES = 18;

    /** AMR frame size for mode 4, or 20 bytes */
    public static final int         AMR4_FRAME_SIZE_IN_BYTES = 20;

    /** AMR frame size for mode 5, or 21 bytes */
    public static final int         AMR5_FRAME_SIZE_IN_BYTES = 21;

    /** AMR frame size for mode 6, or 27 bytes */
    public static final int         AMR6_FRAME_SIZE_IN_BYTES = 27;

    /** AMR frame size for mode 7, or 32 bytes */
    public static final int         AMR7_FRAME_SIZE_IN_BYTES = 32;
    

    /**
     * Create a new chunk of raw audio.
     * 
     * @param audioType the kind of audio found in the buffer (the buffer stores the raw audio data)
     * @param audioShorts 16 bit audio data, may be null if audioBytes is given
     * @param audioBytes raw audio data, may be null if audioShorts is given. At least one of the two buffers must
     *            <b>not</b> be null.
     * @param audioTimestamp start timestamp in milli-seconds
     * @param audioDuration of the buffer in milli-seconds, must not be negative
     * @param audioSpeechStatus speech status of the audio, must not be null
     * @param audioTtsMarkers TTS markers of the audio, or null
     */
    protected AbstractAudioChunk(AudioType audioType, short[] audioShorts, byte[] audioBytes, long audioTimestamp, int audioDuration, SpeechStatus audioSpeechStatus, TtsMarker[] audioTtsMarkers) {
        // These checks run through JUnit's Assert, so a failure throws AssertionFailedError, not
        // IllegalArgumentException.
        Assert.assertNotNull(audioType);
        Assert.assertNotNull(audioSpeechStatus);
        Assert.assertTrue(audioDuration >= 0);
        // At least one buffer must be set; toString and the energy code read whichever one is
        // non-null.
        Assert.assertTrue(audioShorts != null || audioBytes != null);

        this.audioType = audioType;
        // Arrays are stored as given, not copied, so callers must not change them afterwards.
        this.audioShorts = audioShorts;
        this.audioBytes = audioBytes;
        this.audioTimestamp = audioTimestamp;
        // Derived end, e.g. start 1000 ms plus 20 ms duration gives 1020 ms; a long sum, so it
        // does not overflow for int durations.
        this.audioEndTimestamp = audioTimestamp + audioDuration;
        this.audioDuration = audioDuration;
        this.audioSpeechStatus = audioSpeechStatus;
        this.audioTtsMarkers = audioTtsMarkers;
    }

    /** Buffer containing the raw audio data. Might be <b>null</b> if a 16 bits audio chunk was used to create this object. */
    public final byte[] audioBytes;

    /** Buffer containing the 16 bits audio data. Might be <b>null</b> if a byte buffer was used to create this object. */
    public final short[] audioShorts;

    /** Duration of this audio buffer (milli-seconds) */
    public final int audioDuration;

    /** End timestamp (in milli-seconds) of this audio buffer based on the duration of the chunk */
    public final long audioEndTimestamp;

    /** Format and raw sampling rate of the audio data */
    public final AudioType audioType;

    /**
     * Speech status to tell chunks with actual speech from leading and short pauses within speech segments or trailing bits of audio
     * after a valid speech segment.
     */
    public final SpeechStatus audioSpeechStatus;

    /** Start timestamp (in milli-seconds) of this audio buffer */
    public final long audioTimestamp;

    /** TTS Markers for current audio chunk (or null if none) */
    public final TtsMarker[] audioTtsMarkers;

    /** Convenience wrapper around a standard toString() */
    @Override
    public String toString() {
        StringBuilder ret = new StringBuilder();
        ret.append("[" + this.audioType + "], ");
        // A missing buffer prints as -1, so the output keeps the same comma-separated field order.
        ret.append((this.audioBytes == null ? -1 : this.audioBytes.length) + ", ");
        ret.append((this.audioShorts != null ? this.audioShorts.length : -1) + ", ");
        ret.append(this.audioDuration + ", ");
        ret.append(this.audioTimestamp + ", ");
        ret.append(this.audioEndTimestamp + ", ");
        ret.append(this.audioSpeechStatus);
        return ret.toString();
    }

    /** Utility enum for generators to set speech status or to query chunks with that state information. */
    public enum SpeechStatus {
        /** the status of the audio is unknown */
        UNKNOWN,
        /** the audio chunks with a NO_SPEECH status have no actual speech, usually pauses or background noise */
        NO_SPEECH, 
        /** the audio chunks with SPEECH have actual human speech*/
        SPEECH
    }
}
