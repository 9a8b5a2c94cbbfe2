/*
 * Queues the audio chunks of one text-to-speech job and serves them to a single sink. start marks
 * the job active and, when _bufferCount is positive, holds back notifications until that many
 * chunks are queued. addChunk queues chunks and announces them, finish reports the end of
 * generation, announces any held-back chunks and closes the source, and complete runs finish and
 * the JobCompleteListener at most once. start must come before addChunk and finish, and a sink
 * disconnecting cancels the job.
 */
package com.ixnotec.dragon.toolkit.vocalizer;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSink;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.sources.SingleSinkSource;

import java.util.LinkedList;

import junit.framework.Assert;

@SuppressWarnings("UnusedDeclaration")
public class TtsAudioSource extends SingleSinkSource<AudioChunk> {

    private final Vocalizer _vocalizer;
    final String _text;
    final boolean _ssml;
    final int _speed;
    final int _pitch;
    final int _volume;
    final int _msPerChunk;
    final int _samplesPerChunk;
    final int _bufferCount;
    private final JobCompleteListener _completeListener;
    private final Vocalizer.TtsListener _listener;
    final Object _context;

    private final LinkedList<AudioChunk> _chunks;
    private boolean _active;
    private boolean _preloading;
    /**
     * _completed makes complete run only once; _streamingStarted makes ttsStreamingStarted fire
     * once per sink connection.
     */
    private boolean _completed, _streamingStarted;


    TtsAudioSource(Vocalizer vocalizer, String text, boolean ssml, int speed, int pitch, int volume, int msPerChunk, int samplesPerChunk, int bufferCount, JobCompleteListener completeListener, Vocalizer.TtsListener listener, Object context) {
        super(null);
        _vocalizer = vocalizer;
        _text = text;
        _ssml = ssml;
        _speed = speed;
        _pitch = pitch;
        _volume = volume;
        _msPerChunk = msPerChunk;
        _samplesPerChunk = samplesPerChunk;
        _bufferCount = bufferCount;
        _completeListener = completeListener;
        _listener = listener;
        _context = context;
        _chunks = new LinkedList<AudioChunk>();
    }

    public synchronized void cancel() {
        complete(false);
    }

    /**
     * Synchronized and guarded by _completed, so a cancel and a normal completion together still
     * run finish and onComplete once.
     */
    synchronized void complete(boolean success) {
        if (!_completed) {
            _completed = true;
            finish(success);
            _completeListener.onComplete(this);
        }
    }

    synchronized boolean isComplete() {
        return _completed;
    }

    void start() {
        // Starting a job that is already active fails this assertion.
        Assert.assertFalse(_active);
        if (_listener != null) {
            _listener.ttsGenerationStarted(_text, _context, _vocalizer);
        }
        _active = true;
        if (_bufferCount > 0) {
            _preloading = true;
        }
    }

    void addChunk(AudioChunk chunk) {
        _chunks.add(chunk);
        // Example with _bufferCount 3: the first two chunks are queued silently, the third clears
        // _preloading and notifies, and every later chunk notifies at once.
        if (_preloading && _chunks.size() >= _bufferCount) {
            _preloading = false;
        }
        if (!_preloading) {
            notifyChunksAvailable();
        }
    }

    void finish(boolean success) {
        if (_active) {
            if (_listener != null) {
                _listener.ttsGenerationFinished(_text, _context, _vocalizer, success);
            }
            _active = false;
            // A job that ends before reaching the preload count still has its queued chunks
            // announced before the source closes.
            if (_preloading && !_chunks.isEmpty()) {
                notifyChunksAvailable();
            }
            notifySourceClosed();
        }
    }

    public AudioType getAudioType() {
        Assert.assertNotNull(_vocalizer);
        return _vocalizer.getAudioType();
    }

    public int getChunksAvailable() {
        return _chunks.size();
    }

    public boolean isActive() {
        return _active;
    }

    /**
     * Returns null when nothing is queued; the first successful fetch fires ttsStreamingStarted.
     */
    public AudioChunk getAudioChunk() {
        if (_chunks.isEmpty()) {
            return null;
        }
        if (!_streamingStarted) {
            _streamingStarted = true;
            if (_listener != null) {
                _listener.ttsStreamingStarted(_text, _context, _vocalizer);
            }
        }
        return _chunks.removeFirst();
    }

    @Override
    protected void onSinkDisconnected(AudioSink<AudioChunk> sink) {
        super.onSinkDisconnected(sink);
        if (_streamingStarted) {
            _streamingStarted = false;
            if (_listener != null) {
                _listener.ttsStreamingFinished(_text, _context, _vocalizer);
            }
        }
        // Losing the sink ends the job as unsuccessful through complete(false).
        cancel();
    }

    interface JobCompleteListener {

        void onComplete(TtsAudioSource job);
    }
}
