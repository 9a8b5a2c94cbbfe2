package com.ixnotec.dragon.toolkit.audio.sources;

import com.ixnotec.dragon.toolkit.audio.AbstractAudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;
import com.ixnotec.dragon.toolkit.oem.api.WorkerThread;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;
import com.ixnotec.dragon.toolkit.oem.impl.WorkerThreadOem;

import java.util.LinkedList;
import java.util.List;

/**
 * This is an audio source abstract base class for Recorders (Microphone, or other).
 * <p>
 * This class should have <b>only one active sink at a time</b>.
 * The AudioType remains the same for the entire scope of the recorder instance.
 *
 * @param <AudioChunkType>The type of audio chunk output by this source
 */
public abstract class RecorderSource<AudioChunkType extends AbstractAudioChunk> extends SingleSinkSource<AudioChunkType> {
    private final AudioType _audioType;
    /**
     * Starts false, so a recorder never started reports active. It turns true once the recording
     * ends or fails.
     */
    private boolean _closed;
    private boolean _started;
    /**
     * Cleared after onStopped or onError, so each recording reports its end at most once.
     */
    private Listener<AudioChunkType> _listener;
    /**
     * Only added to and drained on the main handler. handleNewAudio posts there from the worker
     * thread.
     */
    private final List<AudioChunkType> _buffer;
    /**
     * Keeps a second stopRecording from calling stopRecordingInternal again for the same
     * recording.
     */
    private boolean _stopped;
    /**
     * True when no worker handler was given. A new WorkerThread is then created on each start and
     * stopped on close.
     */
    private boolean _useOwnWorkerThread;
    private NMTHandler _workerThreadHandler;
    private WorkerThread _workerThread;

    /**
     * This class allows for doing more processing on a different thread.
     * <p>
     * Internally this recorder will either use a provided {@link WorkerThread}
     * or allocate its own if the provided reference is null.
     * <p>
     * The callback listener will be on the caller's thread.
     *
     * @param audioType The desired format of the output audio
     * @param workerThreadHandler The worker thread in which the processing of the source will occur. If null,
     *                 the recorder will internally create its own {@link  WorkerThread}.
     */
    public RecorderSource(AudioType audioType, NMTHandler workerThreadHandler) {
        this(audioType, workerThreadHandler, null);
    }

    /**
     * This class allows for doing more processing on a different thread.
     * <p>
     * Internally this recorder will either use a provided {@link WorkerThread}
     * or allocate its own if the provided reference is null.
     * <p>
     * The callback listener will be on the caller's thread.
     *
     * @param audioType The desired format of the output audio
     * @param workerHandler The worker thread in which the processing of the source will occur. If null,
     *                 the recorder will internally create its own {@link  WorkerThread}.
     * @param mainHandler The {@link NMTHandler} for main thread events.
     *                    Passing {@code null} indicates the <em>current</em> thread.
     */
    public RecorderSource(AudioType audioType, NMTHandler workerHandler, NMTHandler mainHandler) {
        super(mainHandler);

        Checker.checkArgForNull("audioType", audioType);
        // Called from the constructor, before subclass field initializers run. Implementations
        // must not depend on their own instance fields.
        Checker.checkArgForCondition("audioType", "a type supported by this player", isCodecSupported(audioType));

        _audioType = audioType;
        _buffer = new LinkedList<AudioChunkType>();
        if (workerHandler == null) {
            _useOwnWorkerThread = true;
            _workerThread = null;
        } else {
            _workerThread = null;
            _workerThreadHandler = workerHandler;
        }
        _closed = false;
    }

    @Override
    public AudioType getAudioType() {
        return _audioType;
    }

    @Override
    public int getChunksAvailable() {
        return _buffer.size();
    }

    protected AudioChunkType getAudioChunk() {
        if(!_buffer.isEmpty()) {
            return _buffer.remove(0);
        } else {
            return null;
        }
    }

    /**
     * Recording is started asynchronously, it will be done once the listener (if specified)
     * has been notified.
     *
     * @param listener Listener for start and stop events.
     */
    public void startRecording(final Listener<AudioChunkType> listener) {
        // State flags and the listener are only touched on the main handler. The platform start
        // itself runs on the worker handler.
        _mainThreadHandler.postToLooper(new Runnable() {

            @Override
            public void run() {
                // Checked inside the posted runnable, so a second start fails there, not in the
                // caller.
                Checker.checkState(this, !_started, "Already started");

                if(_useOwnWorkerThread) {
                    // A fresh thread each time, because handleSourceClosed stops the previous one
                    // and drops it.
                    _workerThread = new WorkerThreadOem("com.ixnotec.dragon.toolkit.audio.sources.RecorderSource");
                    _workerThread.start();
                    _workerThreadHandler = _workerThread.getHandler();
                }
                Logger.debug(this, "Starting recording");
                _listener = listener;
                _started = true;
                _stopped = false;
                // Reset so a restarted recorder reports active again.
                _closed = false;

                _workerThreadHandler.post(new Runnable(){
                    public void run() {
                        boolean success = startRecordingInternal(_audioType);
                        // A failed start goes through the normal close path: the sink gets
                        // sourceClosed and the listener gets onError.
                        if(!success) {
                            handleSourceClosed(success);
                        }
                    }});
            } });
    }

    public void startRecording() {
        startRecording(null);
    }

    /**
     * Stops the recording asynchronously.
     */
    public void stopRecording() {
        _mainThreadHandler.postToLooper(new Runnable() {

            @Override
            public void run() {
                Logger.debug(this, "Stopping recording");
                // A stop that runs before the start, or after the recording ended, does nothing.
                if(!_started || _stopped) {
                    // We aren't started, we don't need to stop, or we have already been stopped
                    return;
                }

                // _started stays true until handleSourceClosed clears it, so only one stop request
                // is sent per recording.
                _stopped = true;
                _workerThreadHandler.post(new Runnable(){
                    public void run() { stopRecordingInternal(); }});
            }

        });
    }

    protected void handleStarted() {
        _mainThreadHandler.post(new Runnable() {

            @Override
            public void run() {
                if(_listener != null) {
                    _listener.onStarted(RecorderSource.this);
                }
            }

        });

    }

    protected void handleNewAudio(final AudioChunkType audio) {
        Logger.verbose(this, "[LATCHK] handleNewAudio() audio:"+audio);
        _mainThreadHandler.post(new Runnable() {

            @Override
            public void run() {
                _buffer.add(audio);
                notifyChunksAvailable();
            }

        });
    }

    protected void handleSourceClosed() {
        handleSourceClosed(true);
    }

    protected void handleSourceClosed(final boolean succedded) {
        Logger.debug(this, "handleSourceClosed()");
        _mainThreadHandler.post(new Runnable() {

            @Override
            public void run() {
                if(_started) {
                    _started = false;
                }
                // Only the first close notifies the sink and stops the worker thread.
                // _workerThread is non-null only when this class created it.
                if(!_closed) {
                    _closed = true;
                    notifySourceClosed();
                    if(_workerThread != null)
                    {
                        _workerThread.stop();
                        _workerThread = null;
                    }
                }

                // Runs even when the source was already closed, so a pending listener is still
                // told.
                if(_listener != null) {
                    if(succedded)
                        _listener.onStopped(RecorderSource.this);
                    else
                        _listener.onError(RecorderSource.this);
                    _listener = null;
                }
            }

        });
    }

    protected void handleFramesDropped() {
        _mainThreadHandler.post(new Runnable() {
            @Override
            public void run(){
                notifyFramesDropped();
            }
        });
    }

    /**
     * Whether this recorder source is still open.
     *
     * Close can occur because of normal execution or a recorder error.
     *
     * @return
     *    true if this recorder source is OK.
     *    false if this recorder source has been closed.
     */
    @Override
    public boolean isActive() {
        return !_closed;
    }

    /**
     * Classes derived from this must return true if their particular
     * implementation supports encoding to the specified format.
     *
     * @param audioType the format that needs encoder support
     * @return true if that format is supported for this platform
     */
    protected abstract boolean isCodecSupported( AudioType audioType );


    /**
     * This requests this particular audio source to start recording data and
     * sets up all the state needed to deliver the requested {@code audioType}.
     * <p>
     * <b>Note:</b> This is called on the worker thread.
     *
     * @param audioType the format to use to create the audio chunks for this source
     *
     * @return if the derived class was able to start its internal recording thread and start recording.
     */
    protected abstract boolean startRecordingInternal(AudioType audioType);

    /**
     * Requests the audio source to stop recording.  No matter how successful
     * the recording was, and how much was requested. the Listener associated to 
     * this recorder source should eventually get the following call back
     *    {@link RecorderSource.Listener#onStopped(RecorderSource)} or
     *    {@link RecorderSource.Listener#onError(RecorderSource)}
     * <p>
     * <b>Note:</b> This is called on the worker thread.
     */
    protected abstract void stopRecordingInternal();

    /**
     * All three callbacks are delivered on the main handler.
     */
    public static interface Listener<AudioChunkType extends AbstractAudioChunk> {
        public void onError(RecorderSource<AudioChunkType> audioSource);
        public void onStarted(RecorderSource<AudioChunkType> audioSource);
        public void onStopped(RecorderSource<AudioChunkType> audioSource);
    }
}
