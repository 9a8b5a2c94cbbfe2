package com.ixnotec.dragon.toolkit.audio;

import com.ixnotec.dragon.toolkit.oem.api.internal.SystemClock;

import junit.framework.Assert;

/**
 * 16-bit audio of one or more channels stored one channel after the other: all samples of the
 * first channel, then all of the second, and so on. The duration is that of one channel.
 */
public class MultiChannelAudioChunk extends AbstractAudioChunk {

    /** Number of channels in audioShorts. */
    public final int channelCount;

    public MultiChannelAudioChunk(AudioType audioType, short[] audioShorts, int channelCount,
            SpeechStatus audioSpeechStatus) {
        // The timestamp is the uptime clock at construction.
        this(audioType, audioShorts, channelCount, SystemClock.uptimeMillis(), audioSpeechStatus);
    }

    /**
     * One channel: the chunk's audio with its timestamp and speech status.
     */
    public MultiChannelAudioChunk(AudioChunk chunk) {
        this(chunk.audioType, chunk.audioShorts, 1, chunk.audioTimestamp, chunk.audioSpeechStatus);
    }

    /**
     * Two channels of equal length: the primary chunk's samples, then the secondary's. Timestamp
     * and speech status are the primary's.
     */
    public MultiChannelAudioChunk(AudioChunk primary, AudioChunk secondary) {
        // concat requires both chunks to have the same length. The secondary chunk's type,
        // timestamp and status are not used.
        this(primary.audioType, concat(primary.audioShorts, secondary.audioShorts), 2, primary.audioTimestamp,
                primary.audioSpeechStatus);
    }

    private MultiChannelAudioChunk(AudioType audioType, short[] audioShorts, int channelCount, long timestamp,
            SpeechStatus audioSpeechStatus) {
        // The duration is per channel. For example, 320 shorts in 2 channels at 16 kHz give 160
        // samples, which is 10 ms. channelCount must be positive.
        super(audioType, audioShorts, null, timestamp, audioType.getDuration(audioShorts.length / channelCount),
                audioSpeechStatus, null);
        this.channelCount = channelCount;
    }

    private static short[] concat(short[] first, short[] second) {
        // A length mismatch throws junit's AssertionFailedError.
        Assert.assertEquals(first.length, second.length);
        short[] all = new short[first.length + second.length];
        System.arraycopy(first, 0, all, 0, first.length);
        System.arraycopy(second, 0, all, first.length, second.length);
        return all;
    }
}
