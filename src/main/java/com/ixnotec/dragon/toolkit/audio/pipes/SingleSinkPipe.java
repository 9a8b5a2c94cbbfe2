package com.ixnotec.dragon.toolkit.audio.pipes;

import com.ixnotec.dragon.toolkit.audio.AbstractAudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioPipe;
import com.ixnotec.dragon.toolkit.audio.AudioSink;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;

/**
 * Pipe form of {@link com.ixnotec.dragon.toolkit.audio.sources.SingleSinkSource}: an {@link AudioPipe} that serves one sink
 * only, so subclasses only have to queue their output and call the notify methods.
 *
 * @param <InputType> chunk type read from the connected source
 * @param <OutputType> chunk type handed to the sink
 */
public abstract class SingleSinkPipe<InputType extends AbstractAudioChunk, OutputType extends AbstractAudioChunk> extends AudioPipe<InputType, OutputType> {
    /** A close or a drop that happened with no sink connected is replayed when one connects. */
    private boolean _closed;
    private boolean _framesDropped;
    /**
     * Only one sink is served; connecting another replaces it.
     */
    private AudioSink<OutputType> _connectedSink;

    protected SingleSinkPipe(NMTHandler mainThreadHandler) {
        super(mainThreadHandler);
    }

    @Override
    public void connectAudioSource(AudioSource<InputType> source) {
        // a new source has not closed yet
        _closed = false;
        super.connectAudioSource(source);
    }

    protected void notifyChunksAvailable() {
        // With no sink, chunks stay queued and are announced when a sink connects.
        if (_connectedSink != null) {
            _connectedSink.chunksAvailable(this);
        }
    }

    protected void notifyFramesDropped() {
        if (_connectedSink != null) {
            _connectedSink.framesDropped(this);
        } else {
            // The drop is remembered and replayed to the next sink.
            _framesDropped = true;
        }
    }

    protected void notifySourceClosed() {
        // Once remembered, further closes are ignored until a new source connects. A close
        // delivered directly leaves _closed false.
        if (!_closed) {
            if (_connectedSink != null) {
                _connectedSink.sourceClosed(this);
            } else {
                _closed = true;
            }
        }
    }

    @Override
    public final int getChunksAvailableForSink(AudioSink<OutputType> sink) {
        // Any sink other than the connected one sees nothing.
        return (sink == _connectedSink ? getChunksAvailable() : 0);
    }

    @Override
    public final boolean isEmptyForSink(AudioSink<OutputType> sink) {
        return (sink == _connectedSink ? isEmpty() : true);
    }

    @Override
    public final OutputType getAudioChunkForSink(AudioSink<OutputType> sink) {
        return (sink == _connectedSink ? getAudioChunk() : null);
    }

    protected abstract OutputType getAudioChunk();

    @Override
    protected final void audioSinkConnected(final AudioSink<OutputType> sink) {
        _connectedSink = sink;
        onSinkConnected(sink);
        // Posted so replays arrive after the connection completes, ordered drop, then chunks, then
        // close, so audio is read before the close.
        _mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // Skips the replay if this sink was replaced or disconnected before the post ran.
                if (sink != _connectedSink) {
                    return;
                }
                if (_framesDropped) {
                    _framesDropped = false;
                    sink.framesDropped(SingleSinkPipe.this);
                }
                if (!isEmpty()) {
                    sink.chunksAvailable(SingleSinkPipe.this);
                }
                // _closed is not cleared, so a sink reconnecting before a new source also gets the
                // close.
                if (_closed) {
                    sink.sourceClosed(SingleSinkPipe.this);
                }
            }
        });
    }

    @Override
    protected final void audioSinkDisconnected(AudioSink<OutputType> sink) {
        if (sink == _connectedSink) {
            _connectedSink = null;
            onSinkDisconnected(sink);
        } else {
            // Disconnecting any sink but the current one leaves the connection unchanged.
            Logger.warn(this, "Wrong sink disconnected");
        }
    }

    protected void onSinkConnected(AudioSink<OutputType> sink) {
    }

    protected void onSinkDisconnected(AudioSink<OutputType> sink) {
    }

    /** Passes a drop on to the sink; pipes that must react override it. */
    @Override
    protected void framesDropped(AudioSource<InputType> source, AudioSink<InputType> sink) {
        notifyFramesDropped();
    }

    /** Passes the close on to the sink; pipes that hold back audio override it. */
    @Override
    protected void sourceClosed(AudioSource<InputType> source, AudioSink<InputType> sink) {
        notifySourceClosed();
    }
}
