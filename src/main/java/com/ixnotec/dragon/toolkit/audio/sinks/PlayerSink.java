/*
 * Drives an abstract player from a connected audio source with a pull model. The subclass asks for
 * milliseconds of audio through handleAudioNeeded, the main-thread handler reads chunks from the
 * source, and the worker handler passes them to newChunksInternal. Start, stop and stopped
 * transitions run as tasks on the main handler, while the subclass hooks are posted to the worker
 * handler. That handler is either the caller's or one from a worker thread created at each start.
 * Chunks the subclass reports as played are republished through a per-start reference source
 * behind a duplicator pipe created once in the constructor.
 */
package com.ixnotec.dragon.toolkit.audio.sinks;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSink;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.pipes.DuplicatorPipe;
import com.ixnotec.dragon.toolkit.audio.sources.SingleSinkSource;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;
import com.ixnotec.dragon.toolkit.oem.api.WorkerThread;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;
import com.ixnotec.dragon.toolkit.oem.impl.WorkerThreadOem;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import junit.framework.Assert;

public abstract class PlayerSink extends AudioSink<AudioChunk> {
    private final AudioType _audioType;

    /**
     * Set when no worker handler is passed in; startPlaying then creates a worker thread on each
     * start, and handleStopped stops it.
     */
    private boolean _useOwnWorkerThread;
    private WorkerThread _workerThread;
    private DuplicatorPipe<AudioChunk> _refPipe;

    protected NMTHandler _workerThreadHandler;

    /**
     * _started spans from the start task to handleStopped, while _stopped only records that
     * stopPlaying already forwarded a stop, so repeated stops are ignored.
     */
    private boolean _started;
    private boolean _stopped;
    private Listener _listener;
    /**
     * Reference source of the current start; a RefSource reports itself active only while it is
     * still the value of this field.
     */
    private RefSource _refSource;

    /* Amount of audio we need to get it to fill our immediate request, if zero do nothing. */
    private int _missingAudioMs;
    /* Amount audio requested that we have not yet seen */
    private int _requestingAudioMs;


    /**
     * Both callbacks are delivered through the main-thread handler, and the listener is dropped
     * after onStopped.
     */
    public interface Listener {
        public void onStarted(PlayerSink sink);
        public void onStopped(PlayerSink sink);
    }

    public PlayerSink(AudioType audioType, NMTHandler workerThreadHandler) {
        this(audioType, workerThreadHandler, (NMTHandler)null);
    }

    /**
     * isCodecSupported is called from this constructor, so a subclass override runs before the
     * subclass's own fields are set and must not depend on them.
     */
    public PlayerSink(AudioType audioType, NMTHandler workerThreadHandler, NMTHandler audioHandler) {
        super(audioHandler);

        Checker.checkArgForNull("audioType", audioType);
        Checker.checkArgForCondition("audioType", "a type supported by this player", isCodecSupported(audioType));

        _audioType = audioType;
        if (workerThreadHandler == null) {
            _useOwnWorkerThread = true;
        } else {
            _workerThreadHandler = workerThreadHandler;
        }

        /* This pipe is used to pass played audio back to whomever has requested us to play
         * it. 
         * 
         * We have to construct it here so that getReferenceSource() works even if the user
         * asks for the reference source before startPlaying() is called.
         */
        _workerThread = null;
        _refPipe = new DuplicatorPipe<AudioChunk>(audioHandler);
        _refSource = null;
    }

    public AudioSource<AudioChunk> getReferenceSource() {
        return _refPipe;
    }

    @Override
    public boolean isAudioSourceTypeSupported(AudioType audioType) {
        // Only encoding and frequency are compared; other fields of the type are not checked.
        return (_audioType.encoding == audioType.encoding && _audioType.frequency == audioType.frequency);
    }

    @Override
    public void chunksAvailable(AudioSource<AudioChunk> src) {
        if (!_started) {
            return;
        }

        // Chunks are pulled here only to cover a shortfall left by the last handleAudioNeeded
        // read, and otherwise stay in the source until the next request. For example, a 1000 ms
        // request that got 600 leaves 400 missing, and a later 250 ms chunk lowers that to 150.
        if (_missingAudioMs > 0) {
            final List<AudioChunk> chunks = new ArrayList<AudioChunk>();

            int received = readOffChunks(src, _missingAudioMs, chunks);
            _missingAudioMs -= received;

            _workerThreadHandler.post(new Runnable() {
                @Override public void run() {
                    newChunksInternal(chunks);
                }
            });
        }
    }

    @Override
    public void sourceClosed(AudioSource<AudioChunk> src) {
        Logger.debug(this, "Source closed.");

        if (!_started) {
            return;
        }

        // Read everything remaining out of the stream.
        final List<AudioChunk> remaining = new ArrayList<AudioChunk>();
        // Everything is drained regardless of any request, and the remaining chunks and the end
        // signal go to the worker in one task, so they stay in order.
        while (src.getChunksAvailableForSink(this) > 0) {
            remaining.add(src.getAudioChunkForSink(this));
        }

        _workerThreadHandler.post(new Runnable() {
            @Override public void run() {
                if (!remaining.isEmpty()) {
                    newChunksInternal(remaining);
                }
                noNewChunksInternal();
            }
        });
    }

    @Override
    public void framesDropped(AudioSource<AudioChunk> src) {
        // Nothing we can do in this situation.  Just ignore it.
    }

    @Override
    protected void audioSourceDisconnected(AudioSource<AudioChunk> src) {
        Logger.debug(this, "Source disconnected.");

        // The subclass is told input has ended before the base class detaches the source.
        if (!_started) {
            return;
        }

        _workerThreadHandler.post(new Runnable() {
            @Override public void run() {
                noNewChunksInternal();
            }
        });

        super.audioSourceDisconnected(src);
    }

    /**
     * Reads whole chunks until the source returns null or at least needMs are collected, so the
     * total can pass needMs by up to one chunk; needMs 100 with 40 ms chunks returns 120.
     */
    private int readOffChunks(AudioSource<AudioChunk> src, int needMs, List<AudioChunk> readChunks) {
        int receivedMs = 0;
        while (true) {
            AudioChunk nextChunk = src.getAudioChunkForSink(this);
            if (nextChunk == null) {
                break;
            }

            receivedMs += nextChunk.audioDuration;
            readChunks.add(nextChunk);
            if (receivedMs >= needMs) {
                break;
            }
        }
        return receivedMs;
    }

    public void startPlaying() {
        startPlaying(null);
    }

    public void startPlaying(final Listener listener) {
        // The already-started check runs inside the posted task, so it sees the state when the
        // task runs, not when startPlaying is called.
        _mainThreadHandler.postToLooper(new Runnable() {
            @Override public void run() {
                Checker.checkState(this, !_started, "Already started.");

                if (_useOwnWorkerThread) {
                    _workerThread = new WorkerThreadOem("com.ixnotec.dragon.toolkit.audio.sinks.PlayerSink");
                    _workerThread.start();
                    _workerThreadHandler = _workerThread.getHandler();
                }

                Logger.debug(this, "Starting playing");
                _started = true;
                _stopped = false;
                _listener = listener;
                _missingAudioMs = 0;

                // Because isActive compares against this field, assigning a new RefSource here
                // makes any older one report inactive.
                _refSource = new RefSource(_mainThreadHandler);
                // A restart keeps the pipe, and the sinks on it, and swaps the stopped source for the new one.
                _refPipe.disconnectAudioSource();
                _refPipe.connectAudioSource(_refSource);

                _workerThreadHandler.post(new Runnable() {
                    @Override public void run() {
                        // Reset on the worker before startPlayingInternal, which may call
                        // handleAudioNeeded straight away.
                        _requestingAudioMs = 0;
                        // A failed start still goes through handleStopped, so the listener gets
                        // onStopped and any own worker thread is stopped.
                        if (!startPlayingInternal(_audioType)) {
                            handleStopped();
                        }
                    }
                });
            }
        });
    }

    public void stopPlaying() {
        _mainThreadHandler.postToLooper(new Runnable() {
            @Override public void run() {
                Logger.debug(this, "Stopping playing");
                // A stop before the start task has run, or after a stop was already forwarded, is
                // dropped; only handleStopped clears _started.
                if (!_started || _stopped) {
                    // Ignore
                    return;
                }
                _stopped = true;

                _workerThreadHandler.post(new Runnable() {
                    @Override public void run() {
                        stopPlayingInternal();
                    }
                });
            }
        });
    }

    protected AudioType getAudioType() {
        return _audioType;
    }

    protected abstract boolean startPlayingInternal(AudioType type);
    protected abstract void stopPlayingInternal();
    protected abstract void newChunksInternal(List<AudioChunk> chunks);
    protected abstract void noNewChunksInternal();
    protected abstract boolean isCodecSupported(AudioType type);

    /**
     * Played chunks reach the reference source on the main handler, and are discarded once
     * handleStopped has cleared _refSource.
     */
    protected void handleChunksPlayed(final List<AudioChunk> chunksPlayed) {
        _mainThreadHandler.post(new Runnable() {
            @Override public void run() {
                if (_refSource != null) {
                    _refSource.addChunks(chunksPlayed);
                }
            }
        });
    }

    /**
     * need is the total amount wanted ahead, not an increment, because outstanding requests are
     * subtracted first. With 600 ms still requested, need 1000 asks for 400 more and brings
     * _requestingAudioMs to 1000, while need 500 asks for nothing.
     */
    protected void handleAudioNeeded(final int need) {
        int neededMs = need;
        if (_requestingAudioMs > 0) {
            // We're still waiting on a previous request to fill out.  Just adjust the request
            // down.  When we get audio the previous audio will be filled out first.
            neededMs -= _requestingAudioMs;
        }

        if (neededMs > 0) {
            _requestingAudioMs += neededMs;

            final int requestedMs = neededMs;
            _mainThreadHandler.post(new Runnable() {
                @Override public void run() {
                    if (!_started) {
                        // We've already been stopped, but we were waiting to give this to the worker.
                        return;
                    }

                    AudioSource<AudioChunk> src = getConnectedSource();

                    // Read the audio from the source
                    final List<AudioChunk> chunks;
                    int received;

                    if (src != null) {
                        chunks = new ArrayList<AudioChunk>();
                        received = readOffChunks(src, requestedMs, chunks);
                    } else {
                        chunks = null;
                        received = 0;
                    }

                    // Overwritten rather than added to, so chunksAvailable fills only the latest
                    // request's shortfall; a negative value from an overshooting read counts as
                    // nothing missing.
                    _missingAudioMs = requestedMs - received;
                    // A shortfall with no source, or with an inactive one, means no more audio can
                    // come, so the worker is told to end after the chunks that were read.
                    boolean done = ((_missingAudioMs > 0) && ((src == null) || !src.isActive()));
                    if (done) {
                        _missingAudioMs = 0;
                    }

                    // We have to pass the audio to the worker thread for processing
                    _workerThreadHandler.post(new Runnable() {
                        @Override public void run() {
                            // Reduced by the whole request even if less arrived; from here on, any
                            // shortfall is tracked only through _missingAudioMs.
                            _requestingAudioMs -= requestedMs;
                            Assert.assertTrue(_requestingAudioMs >= 0);

                            if (chunks != null && !chunks.isEmpty()) {
                                newChunksInternal(chunks);
                            }

                            if (done) {
                                noNewChunksInternal();
                            }
                        }
                    });
                }
            });
        }
    }

    protected void handleStarted() {
        _mainThreadHandler.post(new Runnable() {
            @Override public void run() {
                if (_listener != null) {
                    _listener.onStarted(PlayerSink.this);
                }
            }
        });
    }

    /**
     * Can be posted more than once; on a repeat, the _started, _listener and _refSource checks
     * skip the worker stop, onStopped and the close.
     */
    protected void handleStopped() {
        _mainThreadHandler.post(new Runnable() {
            @Override public void run() {
                disconnectAudioSource();

                if (_started) {
                    _started = false;
                    if (_workerThread != null) {
                        _workerThread.stop();
                        _workerThread = null;
                    }
                }

                if (_listener != null) {
                    _listener.onStopped(PlayerSink.this);
                    _listener = null;
                }

                // Remove the reference source, now done with it
                if (_refSource != null) {
                    // The field is cleared before close so the closing source already reports
                    // itself inactive.
                    RefSource closingRef = _refSource;
                    _refSource = null;

                    closingRef.close();
                }
            }
        });
    }

    /**
     * Queue of played chunks served to the duplicator pipe, created at each start and closed when
     * playing stops.
     */
    private class RefSource extends SingleSinkSource<AudioChunk> {
        private final LinkedList<AudioChunk> _chunks = new LinkedList<AudioChunk>();

        RefSource(NMTHandler mainThreadHandler) {
            super(mainThreadHandler);
        }

        void addChunks(List<AudioChunk> chunksPlayed) {
            _chunks.addAll(chunksPlayed);
            notifyChunksAvailable();
        }

        void close() {
            notifySourceClosed();
        }

        @Override
        public AudioType getAudioType() {
            return _audioType;
        }

        @Override
        public int getChunksAvailable() {
            return _chunks.size();
        }

        @Override
        protected AudioChunk getAudioChunk() {
            if (!_chunks.isEmpty()) {
                return _chunks.remove();
            } else {
                return null;
            }
        }

        @Override
        public boolean isActive() {
            return this == _refSource;
        }
    }
}
