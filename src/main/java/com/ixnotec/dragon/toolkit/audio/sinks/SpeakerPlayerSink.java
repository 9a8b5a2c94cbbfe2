/*
 * Plays mono 16-bit PCM through an AudioTrack in streaming mode, pacing the player by asking for
 * 400 ms of audio at a time. Starting creates the track, starts playback, reports started and asks
 * for the first audio. Each batch is converted to little-endian bytes and written, then reported
 * played, and more audio is requested. Stopping, or the lack of new chunks, stops and releases the
 * track and reports stopped. _track is null whenever nothing is playing, and chunks that arrive
 * then are dropped.
 */
package com.ixnotec.dragon.toolkit.audio.sinks;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.oem.api.Logger;

import java.util.List;

/**
 * Plays 16-bit PCM through the speaker with an {@link AudioTrack} in streaming mode. The played chunks are passed on
 * through the reference source.
 */
public class SpeakerPlayerSink extends PlayerSink {
    private static final int AUDIO_REQUEST_SIZE_MS = 400;

    private AudioTrack _track;

    public SpeakerPlayerSink(AudioType audioType) {
        super(audioType, null);
    }

    @Override
    protected boolean isCodecSupported(AudioType audioType) {
        return audioType.encoding == AudioType.Encoding.PCM_16;
    }

    @Override
    protected boolean startPlayingInternal(AudioType audioType) {
        int minSize = AudioTrack.getMinBufferSize(audioType.frequency, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // The larger of the platform minimum and 400 ms of two-byte samples, so one full request
        // fits in the track.
        int bufferSize = Math.max(minSize, audioType.getSampleCount(AUDIO_REQUEST_SIZE_MS) * 2);
        try {
            _track = new AudioTrack(AudioManager.STREAM_MUSIC, audioType.frequency, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
            // The constructor can return an uninitialized track without throwing, so its state is
            // checked and the track released.
            if (_track.getState() != AudioTrack.STATE_INITIALIZED) {
                Logger.error(this, "AudioTrack could not be initialized");
                _track.release();
                _track = null;
                return false;
            }
            _track.play();
        } catch (IllegalArgumentException e) {
            Logger.error(this, "AudioTrack could not be created: " + e);
            _track = null;
            return false;
        }
        // Reached only after play() succeeds; the failure paths return false without reporting
        // started.
        handleStarted();
        handleAudioNeeded(AUDIO_REQUEST_SIZE_MS);
        return true;
    }

    @Override
    protected void newChunksInternal(List<AudioChunk> chunks) {
        if (_track == null) {
            return;
        }
        for (AudioChunk chunk : chunks) {
            // 16-bit PCM in the platform's byte order, little-endian
            byte[] bytes = new byte[chunk.audioShorts.length * 2];
            for (int i = 0; i < chunk.audioShorts.length; i++) {
                // Low byte first: 0x1234 is stored as 0x34 then 0x12.
                bytes[2 * i] = (byte) chunk.audioShorts[i];
                bytes[2 * i + 1] = (byte) (chunk.audioShorts[i] >> 8);
            }
            int written = 0;
            // A write may take fewer bytes than offered, so it loops until the chunk is fully
            // written.
            while (written < bytes.length) {
                int n = _track.write(bytes, written, bytes.length - written);
                // A zero or negative result abandons only this chunk; later chunks are still
                // written and all are reported played.
                if (n <= 0) {
                    Logger.error(this, "AudioTrack write failed: " + n);
                    break;
                }
                written += n;
            }
        }
        // Streaming writes block until the data is queued in the track, so requesting more
        // afterwards paces the source to playback.
        handleChunksPlayed(chunks);
        handleAudioNeeded(AUDIO_REQUEST_SIZE_MS);
    }

    @Override
    protected void noNewChunksInternal() {
        stopPlayingInternal();
    }

    @Override
    protected void stopPlayingInternal() {
        if (_track == null) {
            return;
        }
        try {
            // stop() throws IllegalStateException on a track that is not playing; the error is
            // logged and release still runs.
            _track.stop();
        } catch (IllegalStateException e) {
            Logger.error(this, "AudioTrack stop failed: " + e);
        }
        _track.release();
        // Cleared before reporting stopped, so a repeated stop returns early.
        _track = null;
        handleStopped();
    }
}
