package com.ixnotec.dragon.toolkit.audio.sources;

import android.util.Pair;

import com.ixnotec.dragon.toolkit.audio.AbstractAudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSink;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * An AudioSource that serially plays the contents of several (Multiple)AudioSources.
 */
public class QueuingAudioSource<AudioChunkType extends AbstractAudioChunk> extends AudioSource<AudioChunkType> {
    /**
     * Every queued source must report a type equal to this one; queue() rejects any other.
     */
    private final AudioType _audioType;
    private final boolean _autoClose;
    private boolean _closed;
    private final LinkedList<Pair<AudioSource<AudioChunkType>, Listener>> _queue;
    /**
     * Null means idle. At most one source at a time is connected to _internalSink.
     */
    private AudioSource<AudioChunkType> _current;
    private Listener _currentListener;
    /**
     * The only sink ever connected to queued sources. Callbacks from any source other than
     * _current are ignored.
     */
    private final AudioSink<AudioChunkType> _internalSink;
    private AudioSink<AudioChunkType> _sink;

    /**
     * Listener for source done events. A source can be done even before its contents have been
     * delivered in its entirety.
     * 
     */
    public interface Listener {
        /**
         * Called when the queuing source is done with a source. A source can be done even before
         * its contents have been delivered in its entirety.
         * 
         * @param source The source that is done.
         * @param remaining The number of sources still queued.
         */
        public void onSourceDone(AudioSource<? extends AbstractAudioChunk> source, int remaining);
    }

    /**
     * Creates a QueuingAudioSource for the specified audio type. If {@code autoclose} is true, this QueuingAudioSource
     * will close itself automatically once its queue is empty and the last source it started is done.
     *
     * @param audioType The audio type, cannot be null
     * @param autoclose If true will close this source when there are no more sources to play.
     */
    public QueuingAudioSource(AudioType audioType, boolean autoclose) {
        super(null);

        Checker.checkArgForNull("audioType", audioType);

        _audioType = audioType;
        _autoClose = autoclose;
        _closed = false;
        _queue = new LinkedList<Pair<AudioSource<AudioChunkType>,Listener>>();

        // Creates the sink that will be used to read from the sources
        _internalSink = new AudioSink<AudioChunkType>(_mainThreadHandler) {

            public void chunksAvailable(AudioSource<AudioChunkType> source) {
                // A late callback from a source this queue has already moved past must not reach
                // the outer sink.
                if((_sink != null) && (_current == source)) {
                    // Forward the notification of the current source to the sink
                    _sink.chunksAvailable(QueuingAudioSource.this);
                }
            }

            public void framesDropped(AudioSource<AudioChunkType> source) {
                if((_sink != null) && (_current == source)) {
                    // Forward the notification of the current source to the sink
                    _sink.framesDropped(QueuingAudioSource.this);
                }
            }

            // A closed source with chunks still unread is not skipped here. getAudioChunkForSink
            // advances after its last chunk is read.
            public void sourceClosed(AudioSource<AudioChunkType> source) {
                // If the source is the _current one and he is empty
                if((_current == source) && (source.isEmptyForSink(this))) {
                    // Move to the next one
                    moveToNextSource();
                }
            }
        };
    }

    /**
     * Stops this source and is done with the current and all queued sources.
     */
    public void stop() {
        // Stopping twice does nothing, so the sink gets sourceClosed only once.
        if(!_closed) {
            Logger.debug(this, "Stopping queue");
            // Set before disconnectAll so that moveToNextSource refuses to start another source
            // while the queue is being emptied, and queue() throws from then on.
            _closed = true;
            disconnectAll();
            if(_sink != null) {
                _sink.sourceClosed(this);
            }
        }
    }

    /**
     * Queues an AudioSource to be played once all the other queued sources have been played.
     * <p>
     * The audio type of this queuing source and the queued audio source should be the same.
     * 
     * @param audioSource The audio source to queue.
     */
    public void queue(AudioSource<AudioChunkType> audioSource) {
        queue(audioSource, null);
    }

    /**
     * Queues an AudioSource to be played once all the other queued sources have been played.
     * <p>
     * The audio type of this queuing source and the queued audio source should be the same.
     * 
     * @param audioSource The audio source to queue.
     * @param listener A listener that will be called when the queued source is done playing.
     *                        ({@code listener} may be null.)
     */
    public void queue(AudioSource<AudioChunkType> audioSource, Listener listener) {

        // Queuing after stop, or after autoclose, throws.
        Checker.checkState(this, !_closed, "Source is closed");
        Checker.checkArgForNull("audioSource", audioSource);
        Checker.checkArgForCondition("audioSource", "a supported audio type", _audioType.equals(audioSource.getAudioType()));

        Logger.debug(this, "Queuing audio source");
        _queue.add(new Pair<AudioSource<AudioChunkType>, Listener>(audioSource, listener));

        // If we haven't started playing anything yet
        if(_current == null) {
            // Move to the next source
            moveToNextSource();
        }
    }

    // Switch to the next source to play
    private void moveToNextSource() {

        // If we have been closed
        if(_closed) {
            // Don't switch : we can't play if we are closed
            Logger.warn(this, "Can't begin next source because queuing source is closed");
            // _current and its listener are left as they are.
            return;
        }

        // If we have a _current source playing
        if(_current != null) {
            // Notify that source is finished
            Logger.debug(this,  "Done with audio source");
            // remaining is the count still waiting, taken before the next source is removed. With
            // two sources queued behind the finished one, the listener gets 2.
            _internalSink.disconnectAudioSource();
            if(_currentListener != null) {
                _currentListener.onSourceDone(_current, _queue.size());
                _currentListener = null;
            }
            _current = null;
        }

        // While there are sources _queue
        while(!_queue.isEmpty()) {
            // Head of the list, so sources play in the order they were queued.
            Pair<AudioSource<AudioChunkType>, Listener> pair = _queue.remove();

            // If the source is not active and the source is empty
            if(!pair.first.isActive() && pair.first.isEmpty()) {
                Logger.debug(this, "Discarding dead audio source");
                if(pair.second != null) {
                    pair.second.onSourceDone(pair.first, _queue.size());
                }
                continue;
            }

            Logger.debug(this, "Starting next queued audio source");
            _current = pair.first;
            _currentListener = pair.second;
            _internalSink.connectAudioSource(_current);
            return;
        }

        // If we have no _current source and no _queue sources
        // and we have autoclose enabled
        if((_current == null) && _queue.isEmpty() && _autoClose) {
            Logger.debug(this, "Finished playing final queued audio source, stopping queue");
            stop();
        } else {
            Logger.debug(this, "Finished playing final queued audio source, going idle");
        }
    }

    @Override
    public AudioType getAudioType() {
        return _audioType;
    }

    @Override
    public int getChunksAvailableForSink(AudioSink<AudioChunkType> sink) {
        // Only the connected outer sink sees data. Counts are read through _internalSink, the sink
        // the current source knows.
        if((_sink == sink) && (_current != null)) {
            return _current.getChunksAvailableForSink(_internalSink);
        } else {
            return 0;
        }
    }

    @Override
    public int getChunksAvailable() {
        if(_current != null) {
            return _current.getChunksAvailable();
        } else {
            return 0;
        }
    }

    @Override
    public boolean isActive() {
        // We are active if we have not been stopped
        return !_closed;
    }

    @Override
    public AudioChunkType getAudioChunkForSink(AudioSink<AudioChunkType> sink) {
        if((_sink == sink) && (_current != null)) {
            AudioChunkType chunk = _current.getAudioChunkForSink(_internalSink);

            // If the source is not active and it is empty
            if(!_current.isActive() && (_current.isEmptyForSink(_internalSink))) {
                final AudioSource<AudioChunkType> current = _current;
                // Move on to the next source on the main thread
                _mainThreadHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        // If we are still on the same audio source
                        if(_current == current) {
                            moveToNextSource();
                        }
                    }
                });
            }

            // Return the chunk
            return chunk;
        } else {
            return null;
        }
    }

    @Override
    protected void audioSinkConnected(AudioSink<AudioChunkType> sink) {
        // Replaces any earlier sink. Only the latest one receives data.
        _sink = sink;
    }

    @Override
    protected void audioSinkDisconnected(AudioSink<AudioChunkType> sink) {
        if(_sink == sink) {
            // Same sink. Close the source.
            _sink = null;
            // Ends the current source and all queued ones but leaves _closed false, so queue()
            // still accepts and starts new sources.
            disconnectAll();
        }
    }

    private void disconnectAll() {
        // Copy the queue so its listeners can be notified after it is cleared
        int remaining = _queue.size();
        ArrayList<Pair<AudioSource<AudioChunkType>, QueuingAudioSource.Listener>> queue = 
                new ArrayList<Pair<AudioSource<AudioChunkType>,QueuingAudioSource.Listener>>(remaining);
        queue.addAll(_queue);
        _queue.clear();

        AudioSource<AudioChunkType> source;
        // If we have a _current source
        if(_current != null) {

            source = _current;
            _current = null;

            if(_currentListener != null) {
                _currentListener.onSourceDone(source, remaining);
            }

            _currentListener = null;

            // Disconnect from the audio source
            _internalSink.disconnectAudioSource();
            
            // Notify the queued source listeners of the source being done with
            for (Pair<AudioSource<AudioChunkType>, QueuingAudioSource.Listener> pair : queue) {
                // Decremented before notifying. With three queued, their listeners receive 2, 1
                // and 0.
                remaining -= 1;
                _internalSink.disconnectAudioSource();
                if(pair.second != null) {
                    pair.second.onSourceDone(pair.first, remaining);                
                }
            }
        }
    }
}
