package com.ixnotec.dragon.toolkit.audio;

import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;
import com.ixnotec.dragon.toolkit.oem.impl.HandlerOem;
import com.ixnotec.dragon.toolkit.util.internal.ReadOnlyList;

import java.util.ArrayList;
import java.util.List;

/**
 * Source of audio chunks.
 * <p>
 * Subclasses queue the audio chunks they produce and hand them out to the {@link AudioSink}s connected to them.
 *
 * @param <AudioChunkType> the specific subclass of {@link AbstractAudioChunk} that this source will be able to return.
 */
public abstract class AudioSource<AudioChunkType extends AbstractAudioChunk> {

    /**
     * One shared immutable list, returned for every empty result, so callers must not add to it.
     */
    private final ReadOnlyList<AudioChunkType> _emptyChunkList = new ReadOnlyList<AudioChunkType>();
    protected final NMTHandler _mainThreadHandler;

    /**
     * Create a new source with the {@link NMTHandler} of our choice to get our events synchronized.
     * @param mainThreadHandler that will handle the serialization of our events. If <b>null</b> a default handler will be created.
     */
    protected AudioSource(NMTHandler mainThreadHandler) {
        this._mainThreadHandler = (mainThreadHandler == null ? new HandlerOem() : mainThreadHandler);
    }

    /**
     * Get the handler used to serialize operations on this class.
     * @return the handler.
     * @see #AudioSource(NMTHandler)
     */
    public NMTHandler getMainThreadHandler() {
        return this._mainThreadHandler;
    }

    /**
     * Find out if there is any queued data for that sink.
     * 
     * @param sink to check
     * @return <b>true</b> when no chunks are currently available for that sink.
     */
    public boolean isEmptyForSink(AudioSink<AudioChunkType> sink) {
        return this.getChunksAvailableForSink(sink) == 0;
    }

    /**
     * Find out if we have <b>no</b> queued data.
     * @return <b>true</b> when no chunks are currently available.
     */
    public boolean isEmpty() {
        return this.getChunksAvailable() == 0;
    }

    /**
     * Is the audio data supplier still active?
     * 
     * @return <b>true</b> if the audio data supply was not closed by the supplier, <b>false</b> otherwise.
     */
    abstract public boolean isActive();

    /**
     * Obtain the next audio chunk for a sink.
     * 
     * @param sink that will consume this chunk.
     * @return the next available chunk for that sink, or null if none is available.
     */
    abstract public AudioChunkType getAudioChunkForSink(AudioSink<AudioChunkType> sink);

    /**
     * Get the type of audio that is returned.
     * 
     * @return audio type
     */
    abstract public AudioType getAudioType();

    /**
     * Number of chunks we have available.
     * @return non-negative number representing the number of available chunks.
     */
    abstract public int getChunksAvailable();

    /**
     * Get the number of immediately available chunks from this source for that specific sink.
     * 
     * @param sink that would be provided with the available audio that is queued.
     * @return a non-negative number, zero if none are available.
     */
    abstract public int getChunksAvailableForSink(AudioSink<AudioChunkType> sink);

    /**
     * Response to the connection of a sink for this source.
     * 
     * @param sink that has just been connected.
     */
    protected abstract void audioSinkConnected(AudioSink<AudioChunkType> sink);

    /**
     * Response to the disconnection of a sink from this source.
     * 
     * @param sink that has just been disconnected.
     */
    protected abstract void audioSinkDisconnected(AudioSink<AudioChunkType> sink);

    /**
     * Read all the audio chunks available for a sink into a list.
     * 
     * @param sink that will consume the chunks.
     * @param audioChunks list the chunks are added to.
     * @return the number of chunks added to the list.
     * @see #getAudioChunkForSink(AudioSink)
     */
    public final int readAllAudioChunksForSink(AudioSink<AudioChunkType> sink, List<AudioChunkType> audioChunks) {
        // Drains until the source returns null; the count covers only chunks added by this call.
        int retSize = 0;
        AudioChunkType c = getAudioChunkForSink(sink);
        while (c != null) {
            retSize += 1;
            audioChunks.add(c);
            c = getAudioChunkForSink(sink);
        }
        return retSize;
    }

    /**
     * Obtain a new list of all the audio chunks available for a sink.
     * @param sink that will consume all the available chunks
     * @return the available audio chunks, or an empty list if none are available
     */
    public final List<AudioChunkType> getAllAudioChunksForSink(AudioSink<AudioChunkType> sink) {
        // The count is used as the starting list capacity; 0 returns the shared empty list without
        // reading.
        int notTracked = getChunksAvailableForSink(sink);
        if (notTracked == 0) {
            return _emptyChunkList;
        }

        List<AudioChunkType> ret = new ArrayList<AudioChunkType>(notTracked);
        this.getAllAudioChunksForSink(sink, ret);
        return ret;
    }

    /**
     * Add to the provided list all the audio chunks available for a sink.
     * @param sink that will pick the audio chunks from this source
     * @param ret list to add the audio chunks to.
     */
    public void getAllAudioChunksForSink(AudioSink<AudioChunkType> sink, List<AudioChunkType> ret) {
        // Same drain loop as readAllAudioChunksForSink, just with no count returned.
        AudioChunkType c = getAudioChunkForSink(sink);
        while (c != null) {
            ret.add(c);
            c = this.getAudioChunkForSink(sink);
        }
    }
}
