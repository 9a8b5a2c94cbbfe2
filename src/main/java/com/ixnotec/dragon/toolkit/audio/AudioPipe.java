package com.ixnotec.dragon.toolkit.audio;

import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

import java.util.ArrayList;
import java.util.List;

/**
 * The audio pipe marks a point in a chain of audio processing where the audio chunks provided will be manipulated and passed on to any
 * {@link AudioSink} connected to that pipe.
 * 
 * These pipes have an {@link AudioType} to indicate the audio type of the audio chunks they provide, and connect to {@link AudioSource}
 * s from which they receive audio data, process the audio and transfer to their own {@link AudioSink}s.
 */
public abstract class AudioPipe<InputType extends AbstractAudioChunk, OutputType extends AbstractAudioChunk> extends AudioSource<OutputType> {

    private boolean _sourceConnected;
    private final AudioSink<InputType> _internalSink;

    /**
     * Create a new audio pipe.
     * @param mainThreadHandler used internally to synchronize this class. If <b>null</b> a default implementation
     * will be created
     */
    protected AudioPipe(NMTHandler mainThreadHandler) {
        super(mainThreadHandler);
        // Adapter that forwards sink callbacks to the pipe's abstract methods, so the pipe itself
        // never has to subclass AudioSink.
        this._internalSink = new AudioSink<InputType>(mainThreadHandler) {

            @Override
            public void chunksAvailable(AudioSource<InputType> source) {
                AudioPipe.this.chunksAvailable(source, this);
            }

            @Override
            public void framesDropped(AudioSource<InputType> source) {
                AudioPipe.this.framesDropped(source, this);
            }

            @Override
            public void sourceClosed(AudioSource<InputType> source) {
                AudioPipe.this.sourceClosed(source, this);
            }

            @Override
            public boolean isAudioSourceTypeSupported(AudioType audioType) {
                return AudioPipe.this.isAudioSourceTypeSupported(audioType);
            }
        };
    }

    /**
     * Connect this pipe to an audio source. Only one source can be connected to a pipe at a time.
     * 
     * @param source to connect to this pipe
     */
    public void connectAudioSource(final AudioSource<InputType> source) {
        // Runs on the looper, so the "already connected" check and the flag update are serialized
        // with every other pipe operation.
        this._mainThreadHandler.postToLooper(new Runnable() {
            @Override
            public void run() {
                Checker.checkState(this, !AudioPipe.this._sourceConnected, "Source was already connected to this pipe");
                AudioPipe.this._sourceConnected = true;
                AudioPipe.this._internalSink.connectAudioSource(source);
            }
        });
    }

    /**
     * Disconnect the source from this pipe.
     * @return the audio source that was previously connected to this pipe or <b>null</b> if none was connected.
     */
    public AudioSource<InputType> disconnectAudioSource() {
        // A list is used so the posted Runnable can hand back a result. If postToLooper defers the
        // work, this list is still empty at return and null is returned.
        final List<AudioSource<InputType>> ret = new ArrayList<AudioSource<InputType>>();
        this._mainThreadHandler.postToLooper(new Runnable() {
            @Override
            public void run() {
                AudioSource<InputType> source = AudioPipe.this._internalSink.getConnectedSource();
                if (source != null) {
                    boolean wasActive = source.isActive();
                    AudioPipe.this._internalSink.disconnectAudioSource();
                    // Sends the pipe a close notification only if the source was live, so
                    // downstream sees the end of the stream once it is detached.
                    if (wasActive) {
                        AudioPipe.this._internalSink.sourceClosed(source);
                    }
                    // Cleared only when a source was actually found, so a pipe that holds no
                    // source stays marked as unconnected.
                    AudioPipe.this._sourceConnected = false;
                    ret.add(source);
                }
            }
        });

        return ret.isEmpty() ? null : ret.get(0);
    }

    /**
     * Obtain the audio source connected to this pipe.
     * @return the audio source connected or null if none is connected
     * @see #connectAudioSource(AudioSource)
     */
    protected final AudioSource<InputType> getConnectedSource() {
        return this._internalSink.getConnectedSource();
    }

    /**
     * Check that the source is still active. For a pipe that was not associated with a source, this will return <b>true</b> otherwise,
     * this should return <b>false</b> if this pipe's source is closed.
     * 
     * @return <b>true</b> if the source was not closed, <b>false</b> if it was.
     */
    protected final boolean isSourceActive() {
        // A pipe that was never connected counts as active. A pipe that was connected but has
        // since lost its source counts as closed.
        if (!this._sourceConnected) {
            return true;
        }

        AudioSource<InputType> source = this._internalSink.getConnectedSource();
        if (source == null) {
            return false;
        }
        return source.isActive();
    }

    /** 
     * Obtain the number of chunks available from our input.
     * @return 0 if no {@link AudioSource} is connected. Otherwise see {@link AudioSource#getChunksAvailableForSink(AudioSink)}
     */
    protected final int getChunksAvailableFromSource() {
        AudioSource<InputType> source = this._internalSink.getConnectedSource();
        if (source == null) {
            return 0;
        }

        // Asks the source about the internal sink, since that sink, not the pipe, is what the
        // source registered.
        return source.getChunksAvailableForSink(this._internalSink);
    }

    /**
     * Obtain the next audio chunk for a sink.
     * @return the chunk available from the source or null if none available.
     * @see AudioSource#getAudioChunkForSink(AudioSink)
     */
    protected final InputType getAudioChunkFromSource() {
        AudioSource<InputType> source = this._internalSink.getConnectedSource();
        if (source == null) {
            return null;
        }

        return source.getAudioChunkForSink(this._internalSink);
    }

    /**
     * Obtain the {@link AudioType} for our attached source
     * @return the {@link AudioType} or {@link AudioType#UNKNOWN} if unavailable.
     * @see AudioSource#getAudioType()
     */
    protected final AudioType getAudioTypeFromSource() {
        AudioSource<InputType> source = this._internalSink.getConnectedSource();
        if (source == null) {
            return AudioType.UNKNOWN;
        }

        return source.getAudioType();
    }

    /**
     * Converts the next available segments of audio from our internal {@link AudioSink} to the output type of this pipe.
     * @param source the connected source that has chunks available
     * @param sink will likely be the internal {@link AudioSink}; provided for completeness
     */
    protected abstract void chunksAvailable(AudioSource<InputType> source, AudioSink<InputType> sink);

    /**
     * Propagate frames dropped information.
     * @param source the connected source that dropped frames
     * @param sink will likely be the internal {@link AudioSink}; provided for completeness
     */
    protected abstract void framesDropped(AudioSource<InputType> source, AudioSink<InputType> sink);

    /**
     * Allows subclasses to specify which types of input they support.  By default, all input types are supported. 
     * 
     * @param audioType audio type to test
     */
    protected boolean isAudioSourceTypeSupported(AudioType audioType) {
        return true;
    }

    /**
     * Propagate the source closed information.
     * @param source the connected source that was closed
     * @param sink will likely be the internal {@link AudioSink}; provided for completeness
     */
    protected abstract void sourceClosed(AudioSource<InputType> source, AudioSink<InputType> sink);
}
