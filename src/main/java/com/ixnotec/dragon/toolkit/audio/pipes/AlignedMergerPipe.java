/*
 * Merges a primary audio stream and an optional secondary stream into multi-channel chunks whose
 * sample counts are whole multiples of the output frame, shifting the secondary in time by an
 * adjustment in milliseconds. Primary chunks arrive through chunksAvailable and secondary chunks
 * through the inner sink. Each is buffered in a linked list with a running sample count, primary
 * gaps are filled with silence, and secondary chunks that follow a gap are parked in an extra
 * list. Every arrival runs checkAudio, which trims early secondary audio, may start a single
 * cross-correlation on a worker handler, and queues merged output for getAudioChunk. The
 * correlation result is posted back to the main handler, which sets the adjustment and reruns
 * checkAudio, and closing is only signalled downstream once no correlation is pending.
 */
package com.ixnotec.dragon.toolkit.audio.pipes;

import android.os.Handler;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSink;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.MultiChannelAudioChunk;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.internal.AsyncTaskHandler;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import junit.framework.Assert;

/**
 * <p>
 * This component takes a primary and an optional secondary audio source as input, and produces
 * {@link MultiChannelAudioChunk}s.
 * </p>
 * <p>
 * It is used for aligning the secondary audio source with the primary audio source.<br>
 * This class does three things:
 * <ol>
 * <li>Cross-correlates the start of both sources in order to detect where to align the secondary audio source
 * with the primary source</li>
 * <li>Fills gaps in the primary audio source with silence</li>
 * <li>Passes through the audio</li>
 * </ol>
 * </p>
 */
public class AlignedMergerPipe extends SingleSinkPipe<AudioChunk, MultiChannelAudioChunk> {
    /**
     * Set to false by the static initializer when the native library fails to load.
     * correlateIfNecessary then skips correlation and keeps the maximum adjustment.
     */
    static public boolean LOAD_NATIVE_LIBRARY_SUCCESS = true;
    
    static {
        try {
            // The link error is caught so the class still loads and the pipe still works, just
            // without correlation.
            System.loadLibrary("dmt_native_utils");
        } catch (final java.lang.UnsatisfiedLinkError ule) {
            Logger.error(AlignedMergerPipe.class, "Failed to load native library.", ule);
            LOAD_NATIVE_LIBRARY_SUCCESS = false;
        }
    }
    
    /**
     * Pairs a length in milliseconds with its sample count for the pipe's audio type, both
     * computed once when the value is built.
     */
    private static final class Duration {
        final int ms;
        final int samples;
        
        Duration(final AudioType audioType, final int ms) {
            this.ms = ms;
            samples = audioType.getSampleCount(ms);
        }
    }
    
    /**
     * Native cross-correlation of two sample windows. The caller passes search offsets relative to
     * the current start difference and treats a result outside [offset1Ms, offset2Ms] as invalid.
     */
    static native int guessAudioAlignment(short[] shorts1, short[] shorts2, int frequency, int offset1Ms, int offset2Ms);
    
    private AudioSource<AudioChunk> _secondarySource;
    private final AsyncTaskHandler _workerHandler;
    private final Handler _mainHandler;
    /**
     * Length of the excerpt compared during correlation; 0 ms turns correlation off for the life
     * of the pipe.
     */
    private final Duration _correlationWindow;
    /**
     * Lower and, on the next line, upper bound of the secondary lag; a correlated adjustment is
     * asserted to fall between them.
     */
    private final Duration _minSecondaryAdjustment;
    private final Duration _maxSecondaryAdjustment;
    private final AudioType _audioType;
    private final LinkedList<AudioChunk> _primaryAudio;
    private final LinkedList<AudioChunk> _secondaryAudio;
    /**
     * Secondary chunks that arrived more than 1 ms after the end of the last buffered secondary
     * chunk. They move into _secondaryAudio only once it has fully drained.
     */
    private final LinkedList<AudioChunk> _secondaryAudioExtra;
    /**
     * Output queue, appended by merge and flushPrimary and drained in order by getAudioChunk.
     */
    private final LinkedList<MultiChannelAudioChunk> _mergedAudio;
    private final Duration _frameSize;
    private final AudioSink<AudioChunk> _secondarySink;
    /**
     * Non-null token while a correlation task is in flight. A valid result is applied only if this
     * field still holds the same token, so a result that crosses a resetCorrelation is dropped.
     */
    private Object _correlationDetermining;
    private boolean _correlationDetermined;
    private long _nextTimestamp;
    private int _primarySampleCount;
    private int _secondarySampleCount;
    /**
     * Lag in ms added to secondary timestamps to place them on the primary timeline. It starts at
     * the maximum and is replaced when correlation finishes.
     */
    private Duration _secondaryAdjustment;

    /**
     * <p>This constructor is used when no cross-correlation is needed; the secondary offset is fixed to
     * maxSecondaryOffsetMs. See also {@link #AlignedMergerPipe(AudioType, int, int, int, int)}</p>
     * @param audioType the audio type for both primary and secondary audio
     * @param frameSizeMs the frame size of the output in ms
     * @param maxSecondaryOffsetMs the fixed lag between primary and secondary
     */
    public AlignedMergerPipe(final AudioType audioType, final int frameSizeMs, final int maxSecondaryOffsetMs) {
        // Equal minimum and maximum with a zero window turns correlation off, so the lag stays
        // fixed at maxSecondaryOffsetMs.
        this(audioType, frameSizeMs, maxSecondaryOffsetMs, maxSecondaryOffsetMs, 0);
    }

    /**
     * <p>This is the full constructor of this class.</p>
     * @param audioType the audio type for both primary and secondary audio
     * @param frameSizeMs the frame size of the output in ms
     * @param minSecondaryOffsetMs the minimum (most negative) allowed lag between primary and secondary
     * @param maxSecondaryOffsetMs the maximum allowed lag between the two
     * @param correlationWindowMs - the correlation window size. Used for correlation. It specifies the size of the
     * excerpt to be looked at in the correlation. 0 disables the correlation.
     */
    public AlignedMergerPipe(final AudioType audioType, final int frameSizeMs, final int minSecondaryOffsetMs,
                             final int maxSecondaryOffsetMs, final int correlationWindowMs) {
        super(null);

        Checker.checkArgForNull("audioType", audioType);
        Checker.checkArgForCondition("correlationWindowMs", "greater than or equal to 0", correlationWindowMs >= 0);
        Checker.checkArgForCondition("frameSizeMs", "greater than 0", frameSizeMs > 0);
        Checker.checkArgForCondition("maxSecondaryOffsetMs", "greater than or equal to minSecondaryOffsetMs",
                maxSecondaryOffsetMs >= minSecondaryOffsetMs);

        _workerHandler = new AsyncTaskHandler();
        // A Handler built with no arguments binds to the constructing thread's Looper, so
        // correlation results are applied on that thread and the constructing thread must have a
        // Looper.
        _mainHandler = new Handler();
        _correlationWindow = new Duration(audioType, correlationWindowMs);
        _minSecondaryAdjustment = new Duration(audioType, minSecondaryOffsetMs);
        _maxSecondaryAdjustment = new Duration(audioType, maxSecondaryOffsetMs);
        // Before correlation finishes, trimSecondary maps secondary time with this maximum lag,
        // while merge uses the minimum lag.
        _secondaryAdjustment = _maxSecondaryAdjustment;
        _audioType = audioType;
        _frameSize = new Duration(audioType, frameSizeMs);
        _primaryAudio = new LinkedList<AudioChunk>();
        _secondaryAudio = new LinkedList<AudioChunk>();
        _secondaryAudioExtra = new LinkedList<AudioChunk>();
        _mergedAudio = new LinkedList<MultiChannelAudioChunk>();

        // With no window the pipe counts as already correlated, so merge can interleave both
        // channels straight away.
        if (correlationWindowMs == 0) {
            _correlationDetermined = true;
        }

        // Secondary arrivals: a chunk starting no more than 1 ms after the previous end counts as
        // contiguous, and an overlap (negative gap) does too. For example, a previous end at 1000
        // and a new start at 1020 gives a 20 ms gap, so the chunk goes to the extra list. The
        // warning is logged only when that list was empty.
        _secondarySink = new AudioSink<AudioChunk>(_mainThreadHandler) {
            @Override
            public void chunksAvailable(final AudioSource<AudioChunk> source) {
                boolean chunksUpdated = false;
                for (final AudioChunk chunk : source.getAllAudioChunksForSink(this)) {
                    int msail;
                    if (_secondaryAudio.isEmpty()) {
                        msail = 0;
                    } else {
                        msail = (int) (chunk.audioTimestamp - _secondaryAudio.getLast().audioEndTimestamp);
                    }
                    if (msail <= 1) {
                        _secondarySampleCount += chunk.audioShorts.length;
                        _secondaryAudio.add(chunk);
                    } else {
                        if (_secondaryAudioExtra.isEmpty()) {
                            Logger.warn(AlignedMergerPipe.this, "Got delayed secondary audio (" + msail + " missing)");
                        }
                        _secondaryAudioExtra.add(chunk);
                    }
                    chunksUpdated = true;
                }
                if (chunksUpdated) {
                    // A pass runs only when at least one chunk was taken from the source.
                    checkAudioAndNotify();
                }
            }

            @Override
            public void sourceClosed(final AudioSource<AudioChunk> source) {
            }

            @Override
            public void framesDropped(final AudioSource<AudioChunk> source) {
            }
        };
    }

    @Override
    public void connectAudioSource(final AudioSource<AudioChunk> source) {
        // Reconnecting a primary drops its buffered audio and restarts correlation; secondary
        // buffers are kept.
        _primaryAudio.clear();
        _primarySampleCount = 0;
        resetCorrelation();
        super.connectAudioSource(source);
    }
    
    private boolean isSecondaryActive() {
        return _secondarySource != null && _secondarySource.isActive();
    }
    
    private boolean isPrimaryActive() {
        return isSourceActive();
    }

    /**
     * One processing pass. It trims the secondary, correlates if needed, merges, flushes the
     * primary once its source has stopped, then prunes stale extras. It returns whether anything
     * was queued for output.
     */
    private boolean checkAudio() {
        boolean loadedExtra;
        // When a trim empties the secondary, the next contiguous run of extra chunks is loaded and
        // trimmed in turn. The loop ends when a trim leaves samples, or when the extra list was
        // empty and the count stays at 0.
        do {
            loadedExtra = false;
            if (_secondarySampleCount > 0) {
                _secondarySampleCount -= trimSecondary();
                Assert.assertTrue(_secondarySampleCount >= 0);
                if (_secondarySampleCount == 0) {
                    loadExtraSecondaryAudio();
                    loadedExtra = true;
                }
            }
        } while (loadedExtra);
        
        correlateIfNecessary();
        final boolean merged = merge();
        // Leftover primary audio is flushed only after the primary source has stopped.
        final boolean flushed = isSourceActive() ? false : flushPrimary();
        
        boolean mergedOrFlushed = merged || flushed;
        
        cleanupSecondaryExtra();
        
        if (merged && _secondarySampleCount == 0) {
            if (!mergedOrFlushed) {
                mergedOrFlushed = checkAudio();
            }
        }
        
        return mergedOrFlushed;
    }

    /**
     * Downstream is told only when the pass actually queued output.
     */
    private void checkAudioAndNotify() {
        if (checkAudio()) {
            notifyChunksAvailable();
        }
    }
    
    /**
     * With correlation turned off there is nothing to reset, so the fixed lag and the determined
     * flag stay as they are.
     */
    private void resetCorrelation() {
        if (_correlationWindow.ms != 0) {
            _correlationDetermined = false;
            _correlationDetermining = null;
            _secondaryAdjustment = _maxSecondaryAdjustment;
        }
    }
    
    /**
     * Refills the emptied secondary list from the front of the extra list. The first chunk is
     * always taken; each later one only if it starts exactly where the previous one ended. For
     * example, extras at 2000–2020, 2020–2040 and 2100–2120 move the first two and leave the
     * third.
     */
    private void loadExtraSecondaryAudio() {
        Assert.assertTrue(_secondaryAudio.isEmpty());
        while (!_secondaryAudioExtra.isEmpty()) {
            final AudioChunk ac = _secondaryAudioExtra.peek();
            if (!_secondaryAudio.isEmpty() && ac.audioTimestamp != _secondaryAudio.getLast().audioEndTimestamp) {
                break;
            }
            _secondaryAudio.add(_secondaryAudioExtra.removeFirst());
            _secondarySampleCount += ac.audioShorts.length;
        }
    }

    /**
     * Runs only after the primary source has stopped. tl is the time from a chunk's end to the end
     * of the last extra chunk. With an adjustment of -50 ms, only chunks ending at least 50 ms
     * before that end qualify; with a non-negative adjustment, every chunk does.
     */
    private void cleanupSecondaryExtra() {
        if (isPrimaryActive()) return;
        if (_secondaryAudioExtra.isEmpty()) return;
        
        for (int i = 0; i < _secondaryAudioExtra.size(); i++) {
            final AudioChunk ac = _secondaryAudioExtra.get(i);
            final int tl = (int) (_secondaryAudioExtra.getLast().audioEndTimestamp - ac.audioEndTimestamp);
            final boolean secondaryMostlyUseless = tl >= -_secondaryAdjustment.ms;
            
            if (secondaryMostlyUseless) {
                if (_primaryAudio.isEmpty()) {
                    // A qualifying chunk is dropped when no primary is left to pair with. The i--
                    // keeps the index on the element that shifted into this slot.
                    _secondaryAudioExtra.remove(i--);
                } else {
                    final int dif = (int) (ac.audioTimestamp - _primaryAudio.getLast().audioEndTimestamp);
                    // Otherwise the chunk is dropped only if it starts at least the maximum lag
                    // after the end of the buffered primary.
                    if (dif >= _maxSecondaryAdjustment.ms) {
                        _secondaryAudioExtra.remove(i--);
                    }
                }
            }
        }
    }

    /**
     * Emits every remaining primary sample as one single-channel chunk. This is held back while a
     * correlation is pending, because the posted result reruns the pass.
     */
    private boolean flushPrimary() {
        if (!_primaryAudio.isEmpty() && _correlationDetermining == null) {
            _mergedAudio.add(new MultiChannelAudioChunk(removeAudio(_primaryAudio, _primarySampleCount)));
            _primarySampleCount = 0;
            return true;
        }
        
        return false;
    }

    /**
     * Removes secondary audio that can no longer be aligned with the primary audio.
     * @return The number of secondary samples removed.
     */
    private int trimSecondary() {
        // Drops secondary audio that would land before the primary once shifted. The shift uses
        // the maximum lag until correlation is done. For example, primary at 1000, secondary at
        // 900 and lag 40 give syncGain 1000 − 940 = 60 ms, which is trimmed but capped at the
        // buffered count.
        if (_secondaryAudio.isEmpty()) return 0;
        
        if (!_primaryAudio.isEmpty()) {
            final long primaryTimestamp = _primaryAudio.peek().audioTimestamp;
            final long secondaryTimestamp = _secondaryAudio.peek().audioTimestamp;

            @SuppressWarnings("boxing")
            final int syncGain = (int) (primaryTimestamp - (_correlationDetermined ? secondaryTimestamp
                    + _secondaryAdjustment.ms : secondaryTimestamp + _maxSecondaryAdjustment.ms));

            if (syncGain > 0) {
                int samplesToTrim = _audioType.getSampleCount(syncGain);
                if (samplesToTrim >= _secondarySampleCount) {
                    samplesToTrim = _secondarySampleCount;
                }

                final int trimmed = removeAndDiscardAudio(_secondaryAudio, samplesToTrim);

                if (_secondaryAudio.isEmpty()) {
                }

                Logger.warn(this, "Removing " + syncGain + "ms from secondary audio");
                return trimmed;
            }
        } else if (!isPrimaryActive()) {
            // With no primary buffered and the primary stopped, at most (max − min) ms of
            // secondary span is kept. For example, max 100 and min -100 leave 200 ms, so a
            // secondary span from 0 to 500 loses its first 300 ms.
            final int adjustment = _maxSecondaryAdjustment.ms - _minSecondaryAdjustment.ms;
            final int extraAudioEnd = (int) (_secondaryAudioExtra.isEmpty() ? _secondaryAudio.getLast().audioEndTimestamp
                    : _secondaryAudioExtra.getLast().audioEndTimestamp);
            final int tooMuchExtraTime = extraAudioEnd - adjustment - (int) _secondaryAudio.getFirst().audioTimestamp;
            if (tooMuchExtraTime > 0) {
                final int sampleCount = _audioType.getSampleCount(tooMuchExtraTime);
                return removeAndDiscardAudio(_secondaryAudio, sampleCount);
            }
        }
        
        return 0;
    }

    /**
     * Starts at most one correlation per reset. The search offsets are the lag bounds minus the
     * current start difference, so the native result is relative to the present alignment and the
     * final lag is that difference plus the result.
     */
    private void correlateIfNecessary() {
        if (_correlationDetermined || _correlationDetermining != null) return;
        if (!LOAD_NATIVE_LIBRARY_SUCCESS) {
            // Without the native library the max adjustment is kept, as in fixed-offset mode.
            _correlationDetermined = true;
            return;
        }
        if (_secondaryAudio.isEmpty() || _primaryAudio.isEmpty()) return;

        final int wSampleCount = _correlationWindow.samples;
        final int curSecondaryAdjustmentMs = (int) (_primaryAudio.peek().audioTimestamp - _secondaryAudio.peek().audioTimestamp);
        final int minOffsetMs = _minSecondaryAdjustment.ms - curSecondaryAdjustmentMs;
        final int maxOffsetMs = _maxSecondaryAdjustment.ms - curSecondaryAdjustmentMs;
        int primaryWindowSize = wSampleCount;
        int secondaryWindowSize = wSampleCount;
        
        // Each window is widened on the side a shift would draw extra samples from. For example, a
        // 500 ms window with bounds -100..100 and equal start times gives 600 ms for both windows.
        if (minOffsetMs < 0) {
            secondaryWindowSize += _audioType.getSampleCount(-minOffsetMs);
        }

        if (maxOffsetMs > 0) {
            primaryWindowSize += _audioType.getSampleCount(maxOffsetMs);
        }

        // If the secondary has stopped, its window shrinks to what is buffered, so correlation can
        // still run on a short tail.
        if ((!isSecondaryActive()) && _secondarySampleCount > 0 && _secondarySampleCount < secondaryWindowSize) {
            secondaryWindowSize = _secondarySampleCount;
        }
        
        // Waits, without marking anything, until both buffers hold a full window; the next pass
        // tries again.
        if (_primarySampleCount < primaryWindowSize || _secondarySampleCount < secondaryWindowSize) {
            return;
        }

        // peekAudio copies samples into new arrays without consuming them, so the worker thread
        // reads its own data while the main thread keeps editing the lists.
        final AudioChunk primaryAudioChunk = peekAudio(_primaryAudio, primaryWindowSize);
        final AudioChunk secondaryAudioChunk = peekAudio(_secondaryAudio, secondaryWindowSize);
        final short[] primaryAudio = primaryAudioChunk.audioShorts;
        final short[] secondaryAudio = secondaryAudioChunk.audioShorts;
        _correlationDetermined = false;
        _correlationDetermining = new Object();
        final Object correlation = _correlationDetermining;

        // The native call runs on the worker, and the result is posted to the main handler so all
        // pipe state changes on one thread.
        _workerHandler.post(new Runnable() {
            @Override
            public void run() {

                final int offsetMs = guessAudioAlignment(primaryAudio, secondaryAudio, _audioType.frequency, minOffsetMs,
                        maxOffsetMs);

                _mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (offsetMs < minOffsetMs || offsetMs > maxOffsetMs) {
                            Logger.error(AlignedMergerPipe.this, "Got invalid alignment " + offsetMs
                                    + " (expected between " + minOffsetMs + " and " + maxOffsetMs + ")");
                            // An out-of-range result sets the lag to the midpoint of the two
                            // relative search offsets, and the pending state is then cleared as
                            // usual.
                            _secondaryAdjustment = new Duration(_audioType, (minOffsetMs + maxOffsetMs) / 2);
                        } else {
                            if (correlation != _correlationDetermining) {
                                return;
                            }
                            final int adjustmentMs = curSecondaryAdjustmentMs + offsetMs;
                            Assert.assertTrue(_minSecondaryAdjustment.ms <= adjustmentMs
                                    && adjustmentMs <= _maxSecondaryAdjustment.ms);
                            Logger.debug(AlignedMergerPipe.this, "New secondary adjustment: " + adjustmentMs + "ms");
                            _secondaryAdjustment = new Duration(_audioType, adjustmentMs);
                        }
                        // Clearing the token and rerunning the pass lets merging use the new lag.
                        // The close notification that sourceClosed deferred while this was pending
                        // is sent here if the primary has stopped.
                        _correlationDetermined = true;
                        _correlationDetermining = null;
                        checkAudioAndNotify();
                        if (!isSourceActive()) {
                            notifySourceClosed();
                        }
                    }
                });
            }
        });
    }

    /**
     * Moves audio from the input lists to the output queue, in whole frames when both channels are
     * interleaved. Primary audio that has no secondary to pair with passes through as a
     * single-channel chunk.
     */
    private boolean merge() {
        if (_primaryAudio.isEmpty()) return false;

        // Wait to see if our secondary starts playing later, in case it has
        // audio that should precede the primary audio.
        if (_secondaryAudio.isEmpty() && isSecondaryActive()) return false;

        boolean merged = false;
        // Here the secondary has stopped and nothing is buffered. Whole frames of primary pass
        // through alone; for example, 500 samples with 160-sample frames emit 480 and keep 20.
        if (_secondaryAudio.isEmpty()) {
            // If we reached the end of the primary audio without finding any
            // matching secondary audio, let the primary go through.
            if (_primarySampleCount > 0) {
                int shaveCount = (_primarySampleCount - (_primarySampleCount % _frameSize.samples));
                if (shaveCount > 0) {
                    final AudioChunk primaryAudio = removeAudio(_primaryAudio, shaveCount);
                    _primarySampleCount -= primaryAudio.audioShorts.length;
                    _mergedAudio.add(new MultiChannelAudioChunk(primaryAudio));
                    merged = true;
                    Logger.warn(this, "Passing primary audio through due to empty secondary audio");
                }
            }
        } else {
            final long primaryTimestamp = _primaryAudio.peek().audioTimestamp;
            final long secondaryTimestamp = _secondaryAudio.peek().audioTimestamp;

            // If primary audio starts earlier than the adjusted secondary audio, pass the excess primary through.
            @SuppressWarnings("boxing")
            final int offsetMs = (int) ((_correlationDetermined ? secondaryTimestamp + _secondaryAdjustment.ms : secondaryTimestamp
                    + _minSecondaryAdjustment.ms) - primaryTimestamp);
            if (offsetMs > 0) {
                int removeCount = _audioType.getSampleCount(offsetMs);
                // For a partial frame, secondary samples are discarded to complete it, so later
                // merged frames stay aligned. For example, removeCount 100 with 160-sample frames
                // drops 60 secondary samples and raises removeCount to 160, but only if that many
                // secondary samples are buffered.
                int framePadding = removeCount % _frameSize.samples;

                // Clear out the frame
                if (framePadding > 0) {
                    int padCount = _frameSize.samples - framePadding;
                    if (padCount <= _secondarySampleCount) {
                        int padded = removeAndDiscardAudio(_secondaryAudio, padCount);
                        Assert.assertEquals(padded, padCount);
                        _secondarySampleCount -= padded;
                        removeCount += padded;
                    }
                }

                // Don't remove more than the whole frames of primary audio we have
                if (removeCount > _primarySampleCount) {
                    // Capped at the whole frames of primary actually buffered.
                    removeCount = _primarySampleCount - (_primarySampleCount % _frameSize.samples);
                }

                if (removeCount > 0) {
                    final AudioChunk primaryAudio = removeAudio(_primaryAudio, removeCount);
                    _primarySampleCount -= primaryAudio.audioShorts.length;
                    Assert.assertTrue(_primarySampleCount >= 0);
                    merged = true;
                    _mergedAudio.add(new MultiChannelAudioChunk(primaryAudio));
                    Logger.warn(this, "Passing " + primaryAudio.audioDuration + "ms excess primary audio through");
                }
            }

            if (_correlationDetermined) {
                // A secondary that has stopped with less than one frame left is padded with
                // silence to a full frame, so its tail can still merge.
                if (_secondarySampleCount < _frameSize.samples && !isSecondaryActive() && !_secondaryAudio.isEmpty()) {
                    int padCount = _frameSize.samples - _secondarySampleCount;
                    _secondaryAudio.add(new AudioChunk(_audioType, new short[padCount], _secondaryAudio.getLast().audioEndTimestamp));
                    _secondarySampleCount += padCount;
                }

                // Both channels advance by the smaller buffered count, floored to a frame
                // multiple, so they always drop the same number of samples.
                int mergeCount = _primarySampleCount < _secondarySampleCount ? _primarySampleCount : _secondarySampleCount;

                if (mergeCount >= _frameSize.samples) {
                    
                    // Chop the mergeCount to be frame length
                    mergeCount = (mergeCount - (mergeCount % _frameSize.samples));
                    
                    final AudioChunk primaryAudioChunk = removeAudio(_primaryAudio, mergeCount);
                    // The secondary channel is stamped one frame length before the primary chunk's
                    // start, not with its own timestamp.
                    final long timestamp = primaryAudioChunk.audioTimestamp - _frameSize.ms;
                    final AudioChunk secondaryAudioChunk = removeAudio(_secondaryAudio, primaryAudioChunk.audioType, mergeCount,
                            timestamp);

                    Assert.assertEquals(primaryAudioChunk.audioShorts.length, mergeCount);
                    Assert.assertEquals(secondaryAudioChunk.audioShorts.length, mergeCount);

                    _primarySampleCount -= mergeCount;
                    _secondarySampleCount -= mergeCount;
                    merged = true;
                    _mergedAudio.add(new MultiChannelAudioChunk(primaryAudioChunk, secondaryAudioChunk));
                }

                Assert.assertTrue(_secondarySampleCount >= 0);
                Assert.assertTrue(_primarySampleCount >= 0);
            }
        }

        return merged;
    }
    
    /**
     * The secondary must have the pipe's audio type. Already buffered secondary audio is not
     * cleared on connect.
     */
    public void connectSecondarySource(AudioSource<AudioChunk> secondary) {
        Checker.checkArgForCondition("source", "the correct audio type", secondary.getAudioType().equals(_audioType));
        _secondarySource = secondary;
        _secondarySink.connectAudioSource(_secondarySource);
    }
    
    /**
     * Only the reference and the sink connection are dropped; secondary audio that is already
     * buffered stays and is still merged.
     */
    public AudioSource<AudioChunk> disconnectSecondarySource() {
        _secondarySource = null;
        return _secondarySink.disconnectAudioSource();
    }
    
    @Override
    public AudioType getAudioType() {
        return _audioType;
    }

    @Override
    public int getChunksAvailable() {
        return _mergedAudio.size();
    }

    @Override
    public boolean isActive() {
        // Activity follows the primary source only; the secondary's state does not affect it.
        return isSourceActive();
    }

    @Override
    protected MultiChannelAudioChunk getAudioChunk() {
        if (!_mergedAudio.isEmpty()) {
            return _mergedAudio.remove();
        }

        return null;
    }

    @Override
    protected void chunksAvailable(final AudioSource<AudioChunk> source, final AudioSink<AudioChunk> sink) {
        // Primary arrivals. A gap is filled with silence stamped at the previous end; for example,
        // previous end 1000 and next start 1040 insert 40 ms of silence. An overlapping chunk is
        // discarded and reported as dropped frames.
        for (final AudioChunk chunk : source.getAllAudioChunksForSink(sink)) {
            if (_primaryAudio.isEmpty()) {
                _primaryAudio.add(chunk);
                _primarySampleCount += chunk.audioShorts.length;
            } else {
                final long lastTimestamp = _primaryAudio.getLast().audioEndTimestamp;
                final int timeDif = (int) (chunk.audioTimestamp - lastTimestamp);
                if (timeDif == 0) {
                    // Just add it in if it lines up.
                    _primaryAudio.add(chunk);
                    _primarySampleCount += chunk.audioShorts.length;
                } else if (timeDif > 0) {
                    // Fill in the missing chunks with silence, just so that
                    // the timestamps match
                    Logger.warn(this, "Inserting silence to preserve time alignment");
                    final int fillCount = _audioType.getSampleCount(timeDif);
                    _primaryAudio.add(new AudioChunk(_audioType, new short[fillCount], lastTimestamp));
                    _primarySampleCount += fillCount;

                    _primaryAudio.add(chunk);
                    _primarySampleCount += chunk.audioShorts.length;
                } else {
                    // Ok, Negative timeDif means the thing we got here
                    // overlapped the thing we already had here. We can't fix
                    // that.
                    Logger.error(this, "Discarding audio buffer because it overlaps previous buffer");
                    notifyFramesDropped();
                }
            }       
        }
        
        checkAudioAndNotify();
    }

    @Override
    protected void sourceClosed(final AudioSource<AudioChunk> source, final AudioSink<AudioChunk> sink) {
        boolean paddedWithSilence = false;
        // Check to see if I got all of the primary audio 
        // (it comes to us in frames, give or take)
        int samplesShort = _primarySampleCount % _frameSize.samples;
        if (samplesShort > 0) {
            samplesShort = _frameSize.samples - samplesShort;
            _nextTimestamp = _primaryAudio.getLast().audioEndTimestamp;
            final AudioChunk silentChunk = new AudioChunk(_audioType, new short[samplesShort], _nextTimestamp);
            _nextTimestamp += silentChunk.audioDuration;
            _primaryAudio.add(silentChunk);
            _primarySampleCount += samplesShort;
            paddedWithSilence = true;
        }
        
        if (!_primaryAudio.isEmpty()) {
            final long primaryEnd = _primaryAudio.getLast().audioEndTimestamp;

            // Chop off secondary audio that doesn't overlap with the primary audio.
            // We already added it, move it to the extra.
            int chopIndex = 0;
            // chopIndex reaches the first secondary chunk that starts after the end of the
            // primary. That chunk and all later ones move to the front of the extra list, and
            // walking backwards with addFirst keeps their order.
            while (chopIndex < _secondaryAudio.size() && _secondaryAudio.get(chopIndex).audioTimestamp - primaryEnd <= 0) {
                ++chopIndex;
            }

            for (int i = _secondaryAudio.size() - 1; i >= chopIndex; --i) {
                final AudioChunk chunk = _secondaryAudio.remove(i);
                _secondarySampleCount -= chunk.audioShorts.length;
                _secondaryAudioExtra.addFirst(chunk);
            }
            Assert.assertTrue(_secondarySampleCount >= 0);
        }

        if (paddedWithSilence || !_primaryAudio.isEmpty()) {
            checkAudioAndNotify();
        }

        // While a correlation is pending, closing is deferred; the posted result sends it instead.
        if (_correlationDetermining == null) {
            notifySourceClosed();
        }
    }

    /**
     * Takes up to neededSampleCount samples from the front of the list. A chunk that is only
     * partly used is split, and its remainder goes back to the front with its timestamp advanced
     * by the consumed duration. If the list runs out, the returned array is shortened to what was
     * found.
     */
    private static AudioChunk removeAudio(final LinkedList<AudioChunk> chunks, final AudioType type, final int neededSampleCount,
                                          final long timestamp
    ) {
        final short[] shorts = new short[neededSampleCount];
        int i = 0;
        while (!chunks.isEmpty() && i < neededSampleCount) {
            final int leftSampleCount = neededSampleCount - i;
            final AudioChunk chunk = chunks.remove();
            short[] chunkSamples = chunk.audioShorts;
            if (chunkSamples.length <= leftSampleCount) {
                System.arraycopy(chunkSamples, 0, shorts, i, chunkSamples.length);
                i += chunkSamples.length;
            } else {
                System.arraycopy(chunkSamples, 0, shorts, i, leftSampleCount);
                chunkSamples = new short[chunkSamples.length - leftSampleCount];
                System.arraycopy(chunk.audioShorts, leftSampleCount, chunkSamples, 0, chunk.audioShorts.length - leftSampleCount);
                chunks.addFirst(new AudioChunk(chunk.audioType, chunkSamples, chunk.audioTimestamp
                        + chunk.audioType.getDuration(leftSampleCount)));
                i = neededSampleCount;
            }
        }
        if (i < neededSampleCount) {
            final short[] trimmed = new short[i];
            System.arraycopy(shorts, 0, trimmed, 0, trimmed.length);
            return new AudioChunk(type, trimmed, timestamp);
        }
        return new AudioChunk(type, shorts, timestamp);
    }

    /**
     * Stamps the result with the front chunk's type and timestamp, so the list must not be empty.
     */
    private static AudioChunk removeAudio(final LinkedList<AudioChunk> chunks, final int neededSampleCount) {
        return removeAudio(chunks, chunks.peek().audioType, neededSampleCount, chunks.peek().audioTimestamp);
    }

    /**
     * Copies the first neededSamples samples without removing anything. If fewer are buffered, the
     * tail stays zero. The list must not be empty because of get(0).
     */
    private static AudioChunk peekAudio(final List<AudioChunk> chunks, final int neededSamples) {
        final short[] shorts = new short[neededSamples];
        final Iterator<AudioChunk> iter = chunks.iterator();
        int sampleCount = 0;
        final AudioChunk first = chunks.get(0);
        while (iter.hasNext()) {
            final AudioChunk chunk = iter.next();
            int count = neededSamples - sampleCount;
            if (count > chunk.audioShorts.length) {
                count = chunk.audioShorts.length;
            }
            System.arraycopy(chunk.audioShorts, 0, shorts, sampleCount, count);
            sampleCount += count;
            if (sampleCount >= neededSamples) {
                break;
            }
        }
        return new AudioChunk(first.audioType, shorts, first.audioTimestamp);
    }

    /**
     * Same front consumption and splitting as removeAudio, but the removed samples are not kept.
     * Returns the count removed, which is less than requested only if the list runs out.
     */
    private static int removeAndDiscardAudio(final LinkedList<AudioChunk> chunks, final int neededSampleCount) {
        int removed = 0;
        while (!chunks.isEmpty() && removed < neededSampleCount) {
            final int leftSampleCount = neededSampleCount - removed;
            final AudioChunk chunk = chunks.remove();
            final short[] chunkSamples = chunk.audioShorts;
            if (chunkSamples.length <= leftSampleCount) {
                removed += chunkSamples.length;
            } else {
                final short[] remainder = new short[chunkSamples.length - leftSampleCount];
                System.arraycopy(chunk.audioShorts, leftSampleCount, remainder, 0, chunk.audioShorts.length - leftSampleCount);
                chunks.addFirst(new AudioChunk(chunk.audioType, remainder, chunk.audioTimestamp + chunk.audioType.getDuration(leftSampleCount)));
                return neededSampleCount;
            }
        }
        return removed;
    }

    @Override
    protected void framesDropped(final AudioSource<AudioChunk> source, final AudioSink<AudioChunk> sink) {
    }
}
