package com.ixnotec.dragon.toolkit.audio.sources;

import com.ixnotec.dragon.toolkit.audio.AbstractAudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSink;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

import java.util.ArrayList;

/**
 * {@link StreamingBufferAudioSource} is an implementation of an {@link AudioSource}.
 * The {@link StreamingBufferAudioSource} is going to receive a stream of audio data,
 * store it in a buffer. The buffered data is then fed in the form of {@link AudioChunk}
 * to the connected {@link AudioSink}.
 * @param <AudioChunkType> A subclass of {@link AbstractAudioChunk} supported by this source.
 */
public class StreamingBufferAudioSource<AudioChunkType extends AbstractAudioChunk> extends
                SingleSinkSource<AudioChunkType> {

    /**
     * An interface that represents a customer listener to {@link StreamingBufferAudioSource}.
     * @param <AudioChunkType> The parent audio source
     */
    public interface Listener<AudioChunkType extends AbstractAudioChunk> {
        /**
         * This method is called when the audio source is started
         * @param source the audio source that is started
         */
        void onAudioSourceStarted(AudioSource<AudioChunkType> source);

        /**
         * This method is called when the audio source is stopped
         * @param source the audio source that is stopped
         */
        void onAudioSourceStopped(AudioSource<AudioChunkType> source);

        /**
         * This method is called in case of an audio source error
         * @param source the audio source
         * @param errorCode the error code
         * @param message the error message
         */
        void onAudioSourceError(AudioSource<AudioChunkType> source, int errorCode, String message);
    }

    private Listener<AudioChunkType> _listener;
    private ArrayList<AudioChunkType> _audioChunkQueue;
    private AudioType _audioType;

    private boolean _isActive;

    private boolean _isClosedSent;

    private boolean _isStarted;

    /**
     * Creates a new {@link StreamingBufferAudioSource}.
     * @param audioType The {@link AudioType} that this source supports.
     * @param mainThreadHandler Handler.
     */
    public StreamingBufferAudioSource(AudioType audioType, NMTHandler mainThreadHandler) {
        super(mainThreadHandler);
        Checker.checkArgForNull("audioType", audioType);
        _audioType = audioType;
        _audioChunkQueue = new ArrayList<AudioChunkType>();
        _listener = null;

        _isActive = false;

        _isClosedSent = false;

        _isStarted = false;
    }

    /**
     * Starts the audio source.
     * @param listener listener for audio source events.
     */
    public void start(final Listener<AudioChunkType> listener) {
        // The started check and flag change run in the first posted task, and the listener-facing
        // state is set in a second post. A second start without a stop in between fails the check.
        _mainThreadHandler.postToLooper(new Runnable() {

            @Override
            public void run() {
                Checker.checkState(this, !_isStarted, "Audio Source cannot be started; already active.");
                _isStarted = true;

                _mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        _listener = listener;
                        _isActive = true;
                        // Cleared so that onSinkConnected does not replay leftovers from an
                        // earlier stopped session into this one.
                        _isClosedSent = false;

                         if(_listener != null){
                             listener.onAudioSourceStarted(StreamingBufferAudioSource.this);
                         }

                        // Chunks pushed before start were only queued, so they are announced here.
                        if (!_audioChunkQueue.isEmpty()) {
                            notifyChunksAvailable();
                        }
                    }
                });
            }
        });
    }

    /**
     * Stops the audio source.
     */
    public void stop() {
        _mainThreadHandler.postToLooper(new Runnable() {

            @Override
            public void run() {
                Checker.checkState(this, _isStarted, "Audio Source cannot be stopped; already inactive.");
                _isStarted = false;

                _mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The close is sent before _isClosedSent is set, and the listener hears
                        // onAudioSourceStopped while isActive() still returns true.
                        notifySourceClosed();
                        _isClosedSent = true;

                        if(_listener != null){
                            _listener.onAudioSourceStopped(StreamingBufferAudioSource.this);
                        }

                        _isActive = false;
                    }
                });
            }
        });
    }

    /**
     * Adds a new raw chunk of audio data to this audio source. The type of audio used
     * will be the one associated with this audio source.
     * @param buffer The raw bytes.
     */
    public void pushAudio(byte[] buffer) {
        // The copy keeps later changes to the caller's array out of the queued chunk.
        final byte[] audioData = new byte[buffer.length];
        /* compute the time the audio chunk holds (in milli seconds)
         * 1. calculate how many samples it contains based on audio type
         * 2. calculate ms by:
         *    (number of samples * 1000 milli seconds)/
         *    (number of samples / second)
         */
        int numSamples = audioData.length / _audioType.getBytesPerSample();
        int time = _audioType.getDuration(numSamples);

        System.arraycopy(buffer, 0, audioData, 0, audioData.length);
        pushAudio(new AudioChunk(_audioType, audioData, time));
    }

    /**
     * Adds a new audio chunk to this audio source.
     * This method should be called when a chunk of audio data is available.
     * @param audioChunk to push to the source.
     */
    public void pushAudio(final AudioChunk audioChunk) {
        _mainThreadHandler.postToLooper(new Runnable() {
            @Override
            public void run() {
                // The types are compared by identity, so the chunk must carry this source's own
                // AudioType instance.
                Checker.checkState(this, audioChunk.audioType == _audioType, "Inconsistent Audio Type.");
                _mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        _audioChunkQueue.add((AudioChunkType) audioChunk);
                        // While inactive, chunks pile up until start flushes them.
                        if (_isActive) {
                            notifyChunksAvailable();
                        }
                    }
                });
            }
        });
    }

    @Override
    protected AudioChunkType getAudioChunk() {
        AudioChunkType audioChunk = null;
        if (!_audioChunkQueue.isEmpty()) {
            // FIFO order, and null when the queue is empty.
            audioChunk = _audioChunkQueue.get(0);
            _audioChunkQueue.remove(0);
        }

        return audioChunk;
    }

    @Override
    public AudioType getAudioType() {
        return _audioType;
    }

    @Override
    public boolean isActive() {
        return _isActive;
    }

    @Override
    public int getChunksAvailable() {
        return _audioChunkQueue.size();
    }

    @Override
    protected void onSinkConnected(AudioSink<AudioChunkType> sink) {
        // A sink that connects after stop still gets the leftover chunks, followed by the close it
        // missed.
        if(!_isActive && _isClosedSent && (_audioChunkQueue.size() > 0)){
            notifyChunksAvailable();
            notifySourceClosed();
        }
    }

}
