package com.ixnotec.dragon.toolkit.cloudservices;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSink;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.oem.api.Logger;

import java.util.List;

/**
 * An audio parameter: once sent, the chunks of the source are streamed to the command as they
 * come, and the source's close sends the last buffer.
 */
public class AudioParam extends Param {

    private final AudioSource<AudioChunk> _source;
    private Streamer _streamer;

    public AudioParam(String key, AudioSource<AudioChunk> source) {
        super(key);
        _source = source;
    }

    @Override
    void send(CommandContext ctx) throws Exception {
        // The param is announced before any of its audio is sent.
        ctx.sendAudioParam(key);
        _streamer = new Streamer(ctx);
        _streamer.connectAudioSource(_source);
        // Audio the source produced before the param was sent is sent at once; a source that has
        // already stopped also gets its last buffer now.
        _streamer.forward(_source, !_source.isActive());
    }

    @Override
    void release() {
        if (_streamer != null) {
            // The context is cleared first, so a callback that races with the disconnect sends
            // nothing.
            _streamer._ctx = null;
            _streamer.disconnectAudioSource();
            _streamer = null;
        }
    }

    private class Streamer extends AudioSink<AudioChunk> {

        private CommandContext _ctx;
        private boolean _closed;

        Streamer(CommandContext ctx) {
            super(null);
            _ctx = ctx;
        }

        private void forward(AudioSource<AudioChunk> source, boolean last) {
            // Nothing is sent after release() or after the last buffer has gone out.
            if (_ctx == null || _closed) {
                return;
            }
            try {
                List<AudioChunk> chunks = source.getAllAudioChunksForSink(this);
                for (AudioChunk chunk : chunks) {
                    _ctx.sendAudioForParam(key, chunk, false);
                }
                if (last) {
                    // The streamer is marked closed before the last buffer is sent, so the end
                    // goes out at most once, even when sending throws.
                    _closed = true;
                    _ctx.sendAudioForParam(key, null, true);
                }
            } catch (Exception e) {
                Logger.error(AudioParam.this, "Sending audio for param " + key + " failed", e);
            }
        }

        @Override
        public void chunksAvailable(AudioSource<AudioChunk> source) {
            forward(source, false);
        }

        @Override
        public void framesDropped(AudioSource<AudioChunk> source) {
            // Dropped frames are only logged, and streaming carries on.
            Logger.warn(AudioParam.this, "Audio frames dropped for param " + key);
        }

        @Override
        public void sourceClosed(AudioSource<AudioChunk> source) {
            forward(source, true);
        }
    }
}
