/*
 * Fans the audio of one source out to any number of sinks. When the source reports chunks, the
 * whole batch is read once and appended to a separate queue for each sink, and then each sink that
 * is still connected is told. Each sink drains its own queue through getAudioChunkForSink. Drops
 * and the close are forwarded in the same way. A close is remembered until a new source connects,
 * so sinks that connect later still hear of it.
 */
package com.ixnotec.dragon.toolkit.audio.pipes;

import com.ixnotec.dragon.toolkit.audio.AbstractAudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioPipe;
import com.ixnotec.dragon.toolkit.audio.AudioSink;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.AudioType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Pipe that hands every chunk of its source to every connected sink. Each sink has its own queue, so a slow sink does not
 * hold back the others. A sink gets the chunks that arrive after it is connected.
 *
 * @param <AudioChunkType> chunk type passed through
 */
public class DuplicatorPipe<AudioChunkType extends AbstractAudioChunk> extends AudioPipe<AudioChunkType, AudioChunkType> {
    /**
     * The insertion order of the map sets the order in which sinks are notified. Removing a sink
     * throws away whatever was still queued for it.
     */
    private final Map<AudioSink<AudioChunkType>, LinkedList<AudioChunkType>> _queues =
            new LinkedHashMap<AudioSink<AudioChunkType>, LinkedList<AudioChunkType>>();
    /**
     * True once the current source has closed; connectAudioSource clears it so a fresh source
     * starts open.
     */
    private boolean _closed;

    public DuplicatorPipe() {
        this(null);
    }

    public DuplicatorPipe(com.ixnotec.dragon.toolkit.oem.api.NMTHandler mainThreadHandler) {
        super(mainThreadHandler);
    }

    @Override
    public void connectAudioSource(AudioSource<AudioChunkType> source) {
        _closed = false;
        super.connectAudioSource(source);
    }

    @Override
    public boolean isActive() {
        // Activity follows the source alone, so chunks still waiting in sink queues do not keep
        // this pipe active.
        return isSourceActive();
    }

    @Override
    public AudioChunkType getAudioChunkForSink(AudioSink<AudioChunkType> sink) {
        // A sink that is not connected has no queue and gets null.
        LinkedList<AudioChunkType> queue = _queues.get(sink);
        if (queue == null || queue.isEmpty()) {
            return null;
        }
        return queue.remove();
    }

    @Override
    public AudioType getAudioType() {
        return getAudioTypeFromSource();
    }

    /** The largest backlog among the sinks. */
    @Override
    public int getChunksAvailable() {
        // With queues of 3, 0 and 5 chunks this returns 5, which tells whether any sink still has
        // a backlog.
        int max = 0;
        for (LinkedList<AudioChunkType> queue : _queues.values()) {
            max = Math.max(max, queue.size());
        }
        return max;
    }

    @Override
    public int getChunksAvailableForSink(AudioSink<AudioChunkType> sink) {
        LinkedList<AudioChunkType> queue = _queues.get(sink);
        return queue == null ? 0 : queue.size();
    }

    @Override
    protected void audioSinkConnected(final AudioSink<AudioChunkType> sink) {
        // A new sink starts with an empty queue, so chunks already handed to the other sinks are
        // not replayed to it.
        _queues.put(sink, new LinkedList<AudioChunkType>());
        if (_closed) {
            // the source is already gone: tell the late sink once it is connected
            _mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The sink may be disconnected before the posted task runs, and then it is not
                    // told of the close.
                    if (_queues.containsKey(sink)) {
                        sink.sourceClosed(DuplicatorPipe.this);
                    }
                }
            });
        }
    }

    @Override
    protected void audioSinkDisconnected(AudioSink<AudioChunkType> sink) {
        _queues.remove(sink);
    }

    private List<AudioSink<AudioChunkType>> sinks() {
        return new ArrayList<AudioSink<AudioChunkType>>(_queues.keySet());
    }

    @Override
    protected void chunksAvailable(AudioSource<AudioChunkType> source, AudioSink<AudioChunkType> sink) {
        List<AudioChunkType> chunks = new ArrayList<AudioChunkType>();
        // The batch is read once from the source and then shared, so every queue receives the same
        // chunk objects in the same order.
        source.readAllAudioChunksForSink(sink, chunks);
        if (chunks.isEmpty()) {
            return;
        }
        // All queues are filled before any sink is notified, so a sink that reads during its
        // callback already finds its chunks.
        for (LinkedList<AudioChunkType> queue : _queues.values()) {
            queue.addAll(chunks);
        }
        // This loop walks a snapshot because a sink's callback may connect or disconnect sinks.
        // The containsKey check skips a sink removed by an earlier callback in the same loop.
        for (AudioSink<AudioChunkType> s : sinks()) {
            if (_queues.containsKey(s)) {
                s.chunksAvailable(this);
            }
        }
    }

    @Override
    protected void framesDropped(AudioSource<AudioChunkType> source, AudioSink<AudioChunkType> sink) {
        for (AudioSink<AudioChunkType> s : sinks()) {
            if (_queues.containsKey(s)) {
                s.framesDropped(this);
            }
        }
    }

    @Override
    protected void sourceClosed(AudioSource<AudioChunkType> source, AudioSink<AudioChunkType> sink) {
        // Remembered so that audioSinkConnected can tell sinks that connect after the close.
        _closed = true;
        for (AudioSink<AudioChunkType> s : sinks()) {
            if (_queues.containsKey(s)) {
                s.sourceClosed(this);
            }
        }
    }
}
