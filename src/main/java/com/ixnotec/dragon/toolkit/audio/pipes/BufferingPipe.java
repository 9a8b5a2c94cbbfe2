package com.ixnotec.dragon.toolkit.audio.pipes;

import com.ixnotec.dragon.toolkit.audio.AbstractAudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSink;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.AudioType;

import java.util.LinkedList;

/**
 * Pass-through pipe that queues every chunk of its source until its sink reads it. Subclasses see each chunk as it is
 * queued through {@link #onChunkBuffered(AbstractAudioChunk)}.
 *
 * @param <AudioChunkType> chunk type passed through
 */
public class BufferingPipe<AudioChunkType extends AbstractAudioChunk> extends SingleSinkPipe<AudioChunkType, AudioChunkType> {
    private final LinkedList<AudioChunkType> _chunks = new LinkedList<AudioChunkType>();
    /** Type reported while no source is connected, so the pipe can be handed out before its audio exists. */
    private final AudioType _audioType;

    public BufferingPipe() {
        this(null);
    }

    /**
     * @param audioType type of the audio that will pass, reported until a source is connected.
     */
    public BufferingPipe(AudioType audioType) {
        super(null);
        _audioType = audioType;
    }

    /**
     * Called for each chunk as it enters the queue.
     * @param chunk the chunk just buffered
     */
    protected void onChunkBuffered(AudioChunkType chunk) {
    }

    @Override
    protected void chunksAvailable(AudioSource<AudioChunkType> source, AudioSink<AudioChunkType> sink) {
        // added makes the sink get one notification per batch, and none when the source had
        // nothing.
        boolean added = false;
        AudioChunkType chunk = source.getAudioChunkForSink(sink);
        while (chunk != null) {
            _chunks.add(chunk);
            added = true;
            onChunkBuffered(chunk);
            chunk = source.getAudioChunkForSink(sink);
        }
        if (added) {
            notifyChunksAvailable();
        }
    }

    @Override
    protected AudioChunkType getAudioChunk() {
        // Chunks come out in arrival order; this returns null when the queue is empty.
        return _chunks.isEmpty() ? null : _chunks.remove();
    }

    @Override
    public AudioType getAudioType() {
        AudioType type = getAudioTypeFromSource();
        // This is a reference check against the constant. Without a fallback type, UNKNOWN is
        // passed on.
        if (type == AudioType.UNKNOWN && _audioType != null) {
            return _audioType;
        }
        return type;
    }

    @Override
    public int getChunksAvailable() {
        return _chunks.size();
    }

    @Override
    public boolean isActive() {
        // The pipe stays active after its source stops until the sink has drained the queue.
        return isSourceActive() || !_chunks.isEmpty();
    }
}
