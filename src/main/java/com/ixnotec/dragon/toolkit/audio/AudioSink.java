package com.ixnotec.dragon.toolkit.audio;

import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;
import com.ixnotec.dragon.toolkit.oem.impl.HandlerOem;

import java.util.ArrayList;
import java.util.List;

/**
 * Generic receiver of slices of raw audio. This class is subclassed when you need an <b>active</b> pulling mechanism to pick up raw
 * audio and do something with it. The <b>pull</b> interface of the audio architecture causes the audio objects to see the sink as the
 * clients of the audio flow. In essence, an audio sink is an input for the current object.
 *
 * @param <AudioChunkType> the specific subclass of {@link AbstractAudioChunk} that this sink will be able to process.
 */
public abstract class AudioSink<AudioChunkType extends AbstractAudioChunk> {

    private AudioSource<AudioChunkType> _audioSource;
    protected final NMTHandler _mainThreadHandler;

    /**
     * Create a new audio sink.
     * @param nmtHandler used internally to serialize calls to and from this object from the same looper.
     * If <b>null</b> a default handler will be created.
     */
    protected AudioSink(NMTHandler nmtHandler) {
        this._mainThreadHandler = (nmtHandler == null ? new HandlerOem() : nmtHandler);
    }

    /**
     * Get the handler used by this class for synchronization of events.
     * @return the handler. This may be the same handler used in the constructor or a default one.
     * @see #AudioSink(NMTHandler)
     */
    public NMTHandler getMainThreadHandler() {
        return this._mainThreadHandler;
    }

    /**
     * Connect a source to this sink. The audio source provides the actual audio. Any previously connected source is disconnected.
     * @param source to connect
     * @throws IllegalArgumentException if the chunks produced by that source are unacceptable
     */
    public final void connectAudioSource(final AudioSource<AudioChunkType> source) {
        Checker.checkArgForNull("source", source);
        this._mainThreadHandler.postToLooper(new Runnable() {
            @Override
            public void run() {
                AudioType audioType = source.getAudioType();
                // The audio type is checked on the looper at connect time; a null type or an
                // unsupported type throws.
                Checker.checkArgForCondition("source", "a supported audio type", audioType != null && AudioSink.this.isAudioSourceTypeSupported(audioType));
                AudioSource<AudioChunkType> previous = AudioSink.this._audioSource;
                AudioSink.this._audioSource = source;
                // The previous source is told after the field is replaced, so callbacks it
                // triggers already see the new source.
                if (previous != null) {
                    previous.audioSinkDisconnected(AudioSink.this);
                }

                source.audioSinkConnected(AudioSink.this);
            }
        });
    }

    /**
     * Disconnect and get the {@link AudioSource}, if any, that was previously connected to this audio sink. Disconnects us as a sink for
     * that audio source.
     * @return null if no source was previously connected, the source otherwise
     */
    public final AudioSource<AudioChunkType> disconnectAudioSource() {
        // Same holder pattern as in AudioPipe: the result is only seen if postToLooper runs the
        // Runnable before returning.
        final List<AudioSource<AudioChunkType>> ret = new ArrayList<AudioSource<AudioChunkType>>();
        this._mainThreadHandler.postToLooper(new Runnable() {
            @Override
            public void run() {
                AudioSource<AudioChunkType> previous = AudioSink.this._audioSource;
                AudioSink.this._audioSource = null;
                if (previous != null) {
                    // Notifies the source first, then the sink's own hook, and only when a source
                    // was actually connected.
                    previous.audioSinkDisconnected(AudioSink.this);
                    AudioSink.this.audioSourceDisconnected(previous);
                    ret.add(previous);
                }
            }
        });
        return ret.isEmpty() ? null : ret.get(0);
    }

    /**
     * Query for the source object associated to this sink.
     * @return the connected source, or null if none is connected
     * @see #connectAudioSource(AudioSource)
     */
    protected AudioSource<AudioChunkType> getConnectedSource() {
        return this._audioSource;
    }

    /**
     * Check whether this sink supports an audio format
     * @param audioType format
     * @return <b>true</b> when the {@link AudioSink} knows how to handle this.  This is checked when a source is connected. 
     */
    protected boolean isAudioSourceTypeSupported(AudioType audioType) {
        return true;
    }

    /**
     * Callback to notify a {@link AudioSink} that a source was disconnected through {@link #disconnectAudioSource()}.
     * @param disconnected audio source that was now disconnected from us.
     */
    protected void audioSourceDisconnected(AudioSource<AudioChunkType> disconnected) {
        // do nothing by default.
    }

    /**
     * Called when the source has new audio chunks to provide.
     * @param source that has new audio chunks to provide
     */
    public abstract void chunksAvailable(AudioSource<AudioChunkType> source);

    /**
     * Some degradation of the audio occurred. Use this hook to do anything related to dropped audio.
     * 
     * @param source that has dropped segments on us
     */
    public abstract void framesDropped(AudioSource<AudioChunkType> source);

    /**
     * The source can not provide any more audio.
     * @param source that was closed
     */
    public abstract void sourceClosed(AudioSource<AudioChunkType> source);
}
