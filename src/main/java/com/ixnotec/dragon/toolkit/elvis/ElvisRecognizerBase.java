/*
 * Drives a native speech engine from two threads. Public calls check state on the caller's thread
 * and post engine work to the worker handler, and results come back through the main-thread
 * handler to listeners. Grammar changes run through the inner Rebuild, which sends constraints,
 * then word slots in batches, then transitions, and saves the state file before merging into the
 * shared _grammar. Audio sessions for recognition, wake-up, adaptation and endpointing run through
 * the inner Recognition, an audio sink that feeds pieces of about 20 ms to the engine and reports
 * speech events and results. initialize must come first and release last, and at most one rebuild
 * and one session are current at any time.
 */
package com.ixnotec.dragon.toolkit.elvis;

import android.os.SystemClock;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioEnergyListener;
import com.ixnotec.dragon.toolkit.audio.AudioSink;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.SpeechDetectionListener;
import com.ixnotec.dragon.toolkit.core.Word;
import com.ixnotec.dragon.toolkit.core.WordAction;
import com.ixnotec.dragon.toolkit.language.LanguageEvent;
import com.ixnotec.dragon.toolkit.oem.api.Factory;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import junit.framework.Assert;

/** The base class used to interact with the native Elvis engine. */
abstract class ElvisRecognizerBase extends ElvisRecognizer {
    /**
     * Engine calls go through this instance. Most of them run inside runnables posted to the
     * worker handler. The model listing, verbose logging and misc logging calls run directly on
     * the caller's thread.
     */
    private final NativeElvis _nativeElvis;

    /** Handler for tasks that need to be executed on the main thread. */
    protected final NMTHandler _mainThreadHandler;

    /** Workhorse handler. */
    private final NMTHandler _workerThreadHandler;
    /**
     * Set on the worker thread only after createElvis succeeds in initialize, and cleared there by
     * release. Worker jobs test it before touching the engine, so an engine that failed to build
     * or was destroyed yields NOT_INITIALIZED errors or false results instead of native calls.
     */
    private boolean _isElvisCreated;

    /**
     * Reference grammar as last committed on the main thread. It is replaced by a loaded grammar
     * or by a fresh one after clearGrammar, and it is extended when a Rebuild succeeds. Each new
     * Recognition captures the instance that is current when the session starts and uses it to
     * build results.
     */
    private Grammar _grammar;

    /**
     * Constraint ids used by the three-argument startRecognition. That overload passes a copy, so
     * later setActiveConstraints calls do not change a session that is already running.
     */
    private final ArrayList<String> _activeConstraints;


    /**
     * Default phrases for the two-argument startWakeupMode, which copies this list. It stays empty
     * until setWakeupPhrases is called.
     */
    private final List<String> _wakeupPhrases;
    /**
     * Penalty used only by the two-argument startWakeupMode. It starts at 0, the same value the
     * overloads without a penalty pass.
     */
    private int _wakeUpPenalty;

    /**
     * Base path of the persisted state, set on the worker thread when initialize's job runs.
     * Adaptation, grammar save and load, and wake-up finishing all pass it to the engine,
     * sometimes with a suffix such as ".adp" or ".wuwadp".
     */
    private String _stateFileName;

    /** The current Rebuild operation, or null */
    private Rebuild _currentRebuild;
    /** The current recognition operation, or null */
    private Recognition _currentRecognition;

    // Recognition logging state
    private int _recognitionLoggingStatus;
    /**
     * Passed to endpointingMode when an endpointing session starts. It is null whenever
     * recognition logging is off or enabling it failed.
     */
    private String _fxLoggingFolder;
    /**
     * Destination for copied recognition logs, used with _recognitionLoggingPrefix by
     * updateRecognitionLoggingStatus. A failed copy sets it to null, so later completions report
     * LOGGING_ERROR.
     */
    private String _recognitionLoggingFolder;
    private String _recognitionLoggingPrefix;

    /**
     * Set synchronously by initialize before the engine exists, so methods that require it pass as
     * soon as initialize returns. Their worker jobs still check _isElvisCreated.
     */
    private boolean _isInitialized;
    /**
     * Set at once by release when the instance was never initialized. Otherwise it is set on the
     * worker thread only after the engine is destroyed.
     */
    private boolean _isReleased;

    /**
     * Creates a new base object.
     * 
     * @param nativeElvis The underlying native instance.
     * @param handler The worker thread handler. May be null.
     */
    ElvisRecognizerBase(final NativeElvis nativeElvis, final NMTHandler handler) {
        _nativeElvis = nativeElvis;
        _mainThreadHandler = Factory.createNMTHandler();
        _grammar = new Grammar();
        _activeConstraints = new ArrayList<String>();
        _wakeupPhrases = new ArrayList<String>(0);
        _wakeUpPenalty = 0;

        // A null handler falls back to the subclass's getWorkerThreadHandler. That call is made
        // from this constructor, before any subclass field initializers have run, so the
        // subclass's implementation must not depend on them.
        if (null == handler) {
            _workerThreadHandler = getWorkerThreadHandler();
        } else {
            _workerThreadHandler = handler;
        }
    }

    /**
     * Asks the engine for its models and keeps only those at 8 kHz or 16 kHz whose language name
     * matches an entry in ALL_LANGUAGES; models in any other language are dropped. A failed
     * listing is logged and gives an empty list. Each call builds a new list, which lets the
     * filtering overloads remove entries in place.
     */
    @Override
    public List<ElvisModelInfo> getAvailableModels() {
        final ArrayList<NativeModelInfo> modelInfos = new ArrayList<NativeModelInfo>();
        if (!_nativeElvis.listAvailableModels(modelInfos)) {
            Logger.error(this, "Unable to detect supported Elvis models");
            return new ArrayList<ElvisModelInfo>(0);
        }

        final ArrayList<ElvisModelInfo> matchingModelInfos = new ArrayList<ElvisModelInfo>(modelInfos.size());
        for (final NativeModelInfo modelInfo : modelInfos) {
            // The native info gives the rate in kHz, so 16 becomes 16000 here. That value is
            // compared with the Frequencies constants and stored as ElvisModelInfo.frequencyHz.
            final int frequency = modelInfo.rateKhz * 1000;
            final String quality = modelInfo.quality;
            if (frequency == Frequencies.FREQ_16KHZ || frequency == Frequencies.FREQ_8KHZ) {
                // The language loop does not stop at the first match, so a model is added once for
                // every ALL_LANGUAGES entry that has its name.
                for (final ElvisLanguage language : ElvisRecognizer.Languages.ALL_LANGUAGES) {
                    if (language.name.equals(modelInfo.language)) {
                        matchingModelInfos.add(new ElvisModelInfo(language, quality, frequency));
                    }
                }
            }
        }

        return matchingModelInfos;
    }

    /**
     * Filters the full list in place. The index advances only when an element is kept, because
     * removing at i shifts the next element into slot i. With [en, fr, en] and fr: i=0 removes en,
     * i=0 keeps fr, i=1 removes en, leaving [fr].
     */
    @Override
    public List<ElvisModelInfo> getAvailableModels(final ElvisLanguage language) {
        List<ElvisModelInfo> modelInfos = getAvailableModels();
        for (int i = 0; i < modelInfos.size();) {
            if (!modelInfos.get(i).language.equals(language)) {
                modelInfos.remove(i);
            } else {
                i++;
            }
        }

        return modelInfos;
    }

    /**
     * Uses the same in-place removal as the language overload but compares frequencyHz. For
     * example, 8000 keeps only 8 kHz models, and a value such as 16 matches nothing because
     * frequencies are in Hz.
     */
    @Override
    public List<ElvisModelInfo> getAvailableModels(final int frequencyHz) {
        List<ElvisModelInfo> modelInfos = getAvailableModels();
        for (int i = 0; i < modelInfos.size();) {
            if (modelInfos.get(i).frequencyHz != frequencyHz) {
                modelInfos.remove(i);
            } else {
                i++;
            }
        }

        return modelInfos;
    }

    /**
     * Validates on the caller's thread and marks the instance initialized before the engine
     * exists. The engine is built later on the worker thread, so calls made before the listener
     * fires are queued behind that job and see _isElvisCreated as it leaves them. The listener may
     * be null; otherwise it runs on the main thread with the creation outcome.
     */
    @Override
    public void initialize(final ElvisConfig config, final String stateFileName, final InitializeListener listener) {
        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, !_isInitialized, "Already initialized");
        Checker.checkStringArgForNullOrEmpty("stateFileName", stateFileName);
        Checker.checkArgForNull("config", config);

        // Set before posting, so a second initialize fails its check immediately even though
        // creation is still pending.
        _isInitialized = true;

        _workerThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                _stateFileName = stateFileName;

                String language = config.language;
                int frequency = config.samplingRate;
                String quality = config.quality;
                String binfile = config.binfile;

                // Compute the actual quality.
                if ("unspecified".equals(quality)) {
                    // getQuality compares the rate with each model's frequencyHz, so the rate must
                    // be in Hz here. With no model for the language and rate, getQuality returns
                    // "sigproc".
                    quality = getQuality(language, frequency);
                }

                // Compute the actual binfile
                if (binfile == null && language != null) {
                    // Binfile names take the rate in kHz, so 16000 becomes 16 and 8000 becomes 8.
                    // With a null language, no name is derived and a null binfile goes to
                    // createElvis.
                    final int rate = frequency / 1000;
                    binfile = LangSpecs.getBinfileName(language, quality, rate);
                }

                // Create the engine
                boolean success = _nativeElvis.createElvis(language, frequency, binfile);
                // Both adaptation files are loaded only after a successful create, and their
                // return values are ignored, so the listener's flag reflects only engine creation.
                // The created flag is set last, so later jobs treat the engine as created only
                // once adaptation loading has been attempted.
                if (success) {
                    // Load the adaptation
                    _nativeElvis.loadAdaptation(_stateFileName, ".adp", false);
                    _nativeElvis.loadAdaptation(_stateFileName, ".wuwadp", true);
                    _isElvisCreated = true;
                }

                // Posted even when listener is null. A false result leaves _isElvisCreated unset
                // while _isInitialized stays true, so later operations pass their state checks and
                // fail inside their worker jobs.
                _mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onLoaded(ElvisRecognizerBase.this, success);
                        }
                    }
                });
            }

        });
    }

    /**
     * Initializes the recognizer engine. This method should be called before Elvis can be used.
     * 
     * @param config Configuration for this initialization.
     * @param stateFileName The file name where results are persisted or persisted results are loaded from.
     */
    @Override
    public void initialize(final ElvisConfig config, final String stateFileName) {
        initialize(config, stateFileName, null);
    }

    /**
     * A recognizer that was never initialized is released synchronously, with the listener called
     * on the caller's thread. Otherwise the current session is cancelled, an adaptation finish is
     * queued, and destruction is queued behind them. _isReleased turns true only on the worker
     * thread, so until then other calls still pass the not-released check.
     */
    @Override
    public void release(final ReleaseListener listener) {
        Checker.checkState(this, !_isReleased);

        if (!_isInitialized) {
            _isReleased = true;

            if (listener != null) {
                listener.onReleased(this);
            }

            return;
        }

        // The private terminate helpers are used here because they skip the state checks. The
        // current session's listener gets CANCELED or a failed adaptation step before release
        // continues.
        terminateCurrentRecognition();
        terminateAdaptation();

        // Release the grammar and elvis objects after other queued tasks (which may be using these
        // objects) finish.
        _workerThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (_isElvisCreated) {
                    _nativeElvis.destroyElvis();
                }
                _isElvisCreated = false;
                _isReleased = true;

                if (listener != null) {
                    _mainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onReleased(ElvisRecognizerBase.this);
                        }
                    });
                }
            }
        });
    }

    /**
     * Releases resources consumed by the recognizer engine.
     */
    @Override
    public void release() {
        release(null);
    }

    /**
     * Saves on the worker thread and reports the outcome on the main thread when a listener is
     * given. The grammar saved is the reference grammar current at call time.
     */
    @Override
    public void saveState(final SaveListener listener) {
        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, _isInitialized);

        // Captured on the caller's thread, so the job saves this object even if _grammar is
        // replaced before the job runs.
        final Grammar grammarToSave = _grammar;

        _workerThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                boolean success = _nativeElvis.saveGrammar(_stateFileName, grammarToSave);
                if (listener != null) {
                    _mainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSaved(ElvisRecognizerBase.this, success);
                        }
                    });
                }
            }
        });
    }

    /**
     * Serializes the current grammar state to the state file.
     */
    @Override
    public void saveState() {
        saveState(null);
    }

    @Override
    public void loadState(RebuildListener listener) {
        loadStateAndGrammar(null, listener);
    }

    /**
     * Cancels any rebuild and session, empties the reference grammar, then recreates the engine on
     * the worker thread and loads a grammar from the state file. On the main thread, without gram,
     * it installs the loaded grammar or reports FILE_ERROR. With gram, it starts a Rebuild on top
     * of the loaded grammar: differential if the load worked, full if it did not. loadState passes
     * null for gram.
     */
    @Override
    public void loadStateAndGrammar(final Grammar gram, final RebuildListener rebuildListener) {
        Checker.checkArgForNull("rebuildListener", rebuildListener);
        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, _isInitialized);

        cancelRebuild();
        cancelRecognition();

        _grammar.clearConstraints();
        _grammar.clearWordSlots();

        // This Rebuild is never started and serves only as an identity token for the main-thread
        // checks below, so cancelRebuild on it only clears the field. When gram is null the token
        // is null, and the check passes as long as no other rebuild has been set meanwhile.
        final Rebuild rebuild = gram != null ? new Rebuild(gram, _grammar, rebuildListener) : null;
        _currentRebuild = rebuild;

        _workerThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!_isElvisCreated) {
                    _mainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (rebuild == _currentRebuild) { // if not cancelled
                                Logger.error(ElvisRecognizerBase.this,
                                        "Cannot load Elvis State or Grammar.  Elvis is not initialized. ");
                                rebuildListener.onError(new ElvisError(ElvisError.Reason.NOT_INITIALIZED));
                            }
                        }
                    });
                    return;
                }

                // Snapshot read on the worker thread for the main-thread log messages.
                String stateFileNameSnapshot = _stateFileName;
                // re-create engine
                _nativeElvis.recreateElvis(false);
                final Grammar loadedGrammar = _nativeElvis.loadGrammar(_stateFileName);
                final List<RebuildListener.SkippedWord> skippedWords = new ArrayList<RebuildListener.SkippedWord>();
                _mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (rebuild == _currentRebuild) { // If not cancelled
                            if (loadedGrammar == null && gram == null) {
                                // Load failed and no grammar to rebuild from
                                Logger.error(ElvisRecognizerBase.this, "Error loading Elvis state from: "
                                        + stateFileNameSnapshot);
                                rebuildListener.onError(new ElvisError(ElvisError.Reason.FILE_ERROR));
                                return;
                            } else if (gram != null) {
                                // There is a new grammar we want to rebuild
                                _currentRebuild = new Rebuild(gram, loadedGrammar, rebuildListener);

                                if (loadedGrammar != null) {
                                    // It was loaded successfully, add differential
                                    Logger.debug(ElvisRecognizerBase.this, "Elvis state loaded, now building grammar");
                                    _currentRebuild.start(false);
                                } else {
                                    // It didn't load correctly. We must rebuild everything.
                                    Logger.warn(ElvisRecognizerBase.this,
                                            "Unable to load Elvis state from: " + stateFileNameSnapshot
                                                    + ", doing a full grammar rebuild");
                                    _currentRebuild.start(/* forceFullRebuild= */true);
                                }
                            } else {
                                // if gram is null (and loadedGram is not null)
                                _grammar = loadedGrammar;
                                rebuildListener.onComplete(loadedGrammar, skippedWords);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Starts a differential rebuild of grammar on top of a copy of the current reference grammar.
     * Unlike loadStateAndGrammar, the engine is not recreated and _grammar is not emptied first,
     * so constraints and slots already present may be skipped, depending on their rebuild flags.
     */
    @Override
    public void loadGrammar(Grammar grammar, RebuildListener listener) {
        Checker.checkArgForNull("grammar", grammar);
        Checker.checkArgForNull("listener", listener);
        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, _isInitialized);

        cancelRebuild();
        cancelRecognition();

        _currentRebuild = new Rebuild(grammar, _grammar, listener);
        _currentRebuild.start(/* forceFullRebuild= */false);
    }

    /**
     * State is checked only through cancelRecognition. After the native clear the listener is
     * called with the old grammar, whether the clear succeeded or failed, and only then is
     * _grammar replaced with an empty one. When the engine was never created, the listener gets
     * NOT_INITIALIZED and _grammar is left as it is.
     */
    @Override
    public void clearGrammar(final RebuildListener listener) {
        cancelRebuild();
        cancelRecognition();

        final List<RebuildListener.SkippedWord> skippedWords = new ArrayList<RebuildListener.SkippedWord>();
        _workerThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!_isElvisCreated) {
                    _mainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onError(new ElvisError(ElvisError.Reason.NOT_INITIALIZED));
                            }
                        }
                    });
                    return;
                }

                final boolean success = _nativeElvis.clearGrammar();
                _mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {

                            if (success) {
                                listener.onComplete(_grammar, skippedWords);
                            } else {
                                listener.onError(new ElvisError(ElvisError.Reason.CONSTRAINT_DEF_ERROR));
                            }
                        }
                        _grammar = new Grammar();
                    }
                });
            }
        });
    }

    @Override
    public void clearAdaptation(final AdaptationStepListener adaptationStepListener) {
        clearAdaptation(false, adaptationStepListener);
    }

    /**
     * Clears the ".adp" adaptation data for the state file on the worker thread, passing
     * spContOnly through. A listener that is an AdaptationProgressListener gets an
     * ElvisAdaptationResult through that overload, while a plain step listener gets only the
     * boolean. A missing engine reports false rather than an error.
     */
    @Override
    public void clearAdaptation(final boolean spContOnly, final AdaptationStepListener listener) {
        _workerThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!_isElvisCreated) {
                    _mainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                if (listener instanceof AdaptationProgressListener) {
                                    AdaptationProgressListener progressListener = (AdaptationProgressListener) listener;
                                    progressListener.onComplete(new ElvisAdaptationResult(/* status= */false,
                                            /* miscLogging= */null));
                                } else {
                                    listener.onComplete(false);
                                }
                            }
                        }
                    });
                    return;
                }

                final boolean success = _nativeElvis.clearAdaptation(_stateFileName, ".adp", spContOnly);
                _mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            if (listener instanceof AdaptationProgressListener) {
                                AdaptationProgressListener progressListener = (AdaptationProgressListener) listener;
                                progressListener.onComplete(new ElvisAdaptationResult(success, null));
                            } else {
                                listener.onComplete(success);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Defaults to clearing without the all flag.
     */
    @Override
    public void clearWuWAdaptation(final AdaptationProgressListener listener) {
        clearWuWAdaptation(false, listener);
    }

    /**
     * Clears the ".wuwadp" wake-up adaptation data for the state file, with the all flag passed
     * through. Results always arrive as an ElvisAdaptationResult, with status false when the
     * engine was not created.
     */
    @Override
    public void clearWuWAdaptation(final boolean all, final AdaptationProgressListener listener) {
        _workerThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!_isElvisCreated) {
                    _mainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onComplete(new ElvisAdaptationResult(/* status= */false, /* miscLogging= */
                                        null));
                            }
                        }
                    });
                    return;
                }

                final boolean success = _nativeElvis.clearAdaptation(_stateFileName, ".wuwadp", all);
                _mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onComplete(new ElvisAdaptationResult(success, null));
                        }
                    }
                });
            }
        });
    }

    /**
     * Clears the field even for a rebuild that never started. Rebuild.cancel itself acts only on a
     * started rebuild, which then reports neither completion nor error.
     */
    @Override
    public void cancelRebuild() {
        if (_currentRebuild != null) {
            _currentRebuild.cancel();
            _currentRebuild = null;
        }
    }

    /**
     * Reads the reference grammar on the caller's thread. Constraints from a rebuild in progress
     * appear only after its main-thread completion merges them.
     */
    @Override
    public Constraint findConstraint(final String constraintName) {
        return _grammar.getConstraintByName(constraintName);
    }

    @Override
    public WordSlot findWordSlot(final String classId) {
        return _grammar.getWordSlotByName(classId);
    }

    /**
     * Stores only the constraint ids. A null list, like an empty one, leaves no active
     * constraints.
     */
    @Override
    public void setActiveConstraints(final List<Constraint> constraints) {
        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, _isInitialized);

        _activeConstraints.clear();

        if (constraints != null) {
            _activeConstraints.ensureCapacity(constraints.size());
            for (Constraint constraint : constraints) {
                _activeConstraints.add(constraint.getId());
            }
        }
    }

    /**
     * Names are stored as given, without checking that the grammar contains them. A null list
     * clears the set.
     */
    @Override
    public void setActiveConstraintNames(final List<String> constraintNames) {
        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, _isInitialized);

        _activeConstraints.clear();

        if (constraintNames != null) {
            _activeConstraints.addAll(constraintNames);
        }
    }

    /**
     * Refused while a rebuild is pending. Each word is sent to the engine on the worker thread; a
     * nonzero return is logged and the remaining words are still sent. There is no callback, so
     * failures show only in the log.
     */
    @Override
    public void setCustomPronunciations(final List<Word> words) {
        Checker.checkArgForNull("words", words);
        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, _isInitialized);
        Checker.checkState(this, _currentRebuild == null, "A rebuild is in progress");

        _workerThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (_isElvisCreated) {
                    for (Word w : words) {
                        if (_nativeElvis.addExternalPronunciation(w) != 0) {
                            Logger.error(this, "Unable to set custom pronunciation for " + w.toString());
                        }
                    }
                } else {
                    Logger.error(this, "Unable to set custom pronunciations. Elvis is not created.");
                }
            }
        });
    }

    /**
     * Copies the phrases, so later changes to the caller's list have no effect. Null clears the
     * list.
     */
    @Override
    public void setWakeupPhrases(final List<String> wakeupPhrases) {
        _wakeupPhrases.clear();

        if (wakeupPhrases != null) {
            _wakeupPhrases.addAll(wakeupPhrases);
        }
    }

    @Override
    public void setWakeupPenalty(final int penalty) {
        _wakeUpPenalty = penalty;
    }

    /**
     * Passes a snapshot of the active constraint ids, so later setActiveConstraints calls do not
     * change this session. The speech listener serves both start and end of speech, and no energy
     * listener is used.
     */
    @Override
    public final void startRecognition(final AudioSource<AudioChunk> audioSource, final SpeechDetectionListener speechStartListener,
            final ResultListener resultListener) {
        startRecognition(audioSource, new ArrayList<String>(_activeConstraints), speechStartListener, /* audioEnergyListener= */null,
                resultListener);
    }

    @Override
    public void startRecognition(final AudioSource<AudioChunk> audioSource, final List<String> activeConstraintNames,
            final SpeechDetectionListener endOfSpeechListener, final ResultListener resultListener) {
        startRecognition(audioSource, activeConstraintNames, endOfSpeechListener, /* audioEnergyListener= */null, resultListener);
    }

    /**
     * Any current session is cancelled first, so its listener receives CANCELED before the new
     * Recognition becomes current. The new session captures the reference grammar as it is now and
     * uses it to build results.
     */
    @Override
    public void startRecognition(final AudioSource<AudioChunk> audioSource, final List<String> activeConstraintNames,
            final SpeechDetectionListener endOfSpeechListener, final AudioEnergyListener audioEnergyListener,
            final ResultListener resultListener) {
        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, _isInitialized);
        Checker.checkState(this, _currentRebuild == null, "A rebuild is in progress");
        Checker.checkArgForNull("audioSource", audioSource);
        Checker.checkArgForNull("activeConstraintNames", activeConstraintNames);
        Checker.checkArgForNull("resultListener", resultListener);

        if (_currentRebuild != null) {
            return;
        }

        cancelRecognition();

        _currentRecognition = new Recognition(_grammar, resultListener, endOfSpeechListener, audioEnergyListener, null);
        _currentRecognition.startRecognizing(audioSource, activeConstraintNames);
    }

    @Override
    public void checkAdaptationStatus(final AdaptationCheckListener adaptationCheckListener) {
        Checker.checkArgForNull("adaptationCheckListener", adaptationCheckListener);
        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, _isInitialized);

        _workerThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!_isElvisCreated) {
                    _mainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            adaptationCheckListener.onComplete(false);
                        }
                    });
                    return;
                }

                final boolean adapted = _nativeElvis.checkAdaptationStatus(_stateFileName);
                _mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        adaptationCheckListener.onComplete(adapted);
                    }
                });
            }
        });
    }

    @Override
    public void checkWakeupPhrases(final List<String> wakeupPhrases, final WakeupCheckListener wakeupCheckListener) {
        Checker.checkArgForNull("wakeupPhrases", wakeupPhrases);
        Checker.checkArgForNull("wakeupCheckListener", wakeupCheckListener);
        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, _isInitialized);

        _workerThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!_isElvisCreated) {
                    _mainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            wakeupCheckListener.onError(new ElvisError(ElvisError.Reason.NOT_INITIALIZED));
                        }
                    });
                    return;
                }

                final ArrayList<String> rejectedPhrases = new ArrayList<String>();
                for (String phrase : wakeupPhrases) {
                    if (!_nativeElvis.checkWakeupPhrase(phrase)) {
                        rejectedPhrases.add(phrase);
                    }
                }

                _mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        wakeupCheckListener.onComplete(rejectedPhrases);
                    }
                });
            }
        });
    }

    /**
     * Uses copies of the stored phrases and penalty, with no command start bailout, through the
     * overload that builds a WakeupParam.
     */
    @Override
    public final void startWakeupMode(final AudioSource<AudioChunk> audioSource, final ResultListener resultListener) {
        startWakeupMode(audioSource, new ArrayList<String>(_wakeupPhrases), _wakeUpPenalty, 0, 0, resultListener);
    }

    @Override
    public void startWakeupMode(final AudioSource<AudioChunk> audioSource, final List<String> wakeupPhrases,
            final ResultListener resultListener) {
        startWakeupMode(audioSource, wakeupPhrases, 0, 0, 0, resultListener);
    }

    @Override
    public void startWakeupMode(final AudioSource<AudioChunk> audioSource, final List<String> wakeupPhrases, final int penalty,
            final ResultListener resultListener) {
        startWakeupMode(audioSource, wakeupPhrases, penalty, 0, 0, resultListener);
    }

    /**
     * Passes 1000 as the silence duration, which becomes the command start bailout in
     * milliseconds.
     */
    @Override
    public void startSeamlessWakeupMode(AudioSource<AudioChunk> audioSource, List<String> wakeupPhrases, int penalty,
            ResultListener resultListener) {
        startWakeupMode(audioSource, wakeupPhrases, penalty, 1000, EngineWakeupMode.SEAMLESS, resultListener);
    }

    /**
     * The mode follows the duration: 500 selects SEAMLESS and 0 selects REGULAR. A negative value
     * fails the argument check in the full overload.
     */
    @Override
    public void startWakeupMode(final AudioSource<AudioChunk> audioSource, final List<String> wakeupPhrases, final int penalty,
            final int silenceDuration, final ResultListener resultListener) {
        startWakeupMode(audioSource, wakeupPhrases, penalty, silenceDuration, silenceDuration > 0 ? EngineWakeupMode.SEAMLESS : EngineWakeupMode.REGULAR, resultListener);
    }

    /**
     * Validates the arguments, cancels any session, then builds a WakeupParam from the phrases,
     * the penalty and silenceDuration, which becomes the command start bailout in milliseconds.
     * The Recognition later maps the param's mode to an engine code on the worker thread.
     */
    @Override
    public void startWakeupMode(final AudioSource<AudioChunk> audioSource, final List<String> wakeupPhrases, final int penalty,
            final int silenceDuration, int wakeupMode, final ResultListener resultListener) {
        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, _isInitialized);
        Checker.checkState(this, _currentRebuild == null, "A rebuild is in progress");
        Checker.checkArgForNull("audioSource", audioSource);
        Checker.checkArgForNull("wakeupPhrases", wakeupPhrases);
        Checker.checkArgForCondition("pauseDurationMs", "greater than 0", silenceDuration >= 0);
        // 0 is the regular wake-up mode, 1 the seamless one
        Checker.checkArgForCondition("engineWakeupMode", "REGULAR or SEAMLESS", wakeupMode == EngineWakeupMode.REGULAR
                || wakeupMode == EngineWakeupMode.SEAMLESS);
        Checker.checkArgForNull("resultListener", resultListener);

        if (_currentRebuild != null) {
            return;
        }

        cancelRecognition();

        _currentRecognition = new Recognition(_grammar, resultListener, null, null, null);
        _currentRecognition.startWakeupMode(audioSource,
                (new WakeupParam.Builder(wakeupPhrases)).setPenalty(penalty).setCommandStartBailoutDuration(silenceDuration).build());
    }

    /**
     * Uses the caller's WakeupParam as given and supports an energy listener. No speech listener
     * is attached, so results and errors reach only resultListener.
     */
    @Override
    public void startWakeupMode(final AudioSource<AudioChunk> audioSource, final WakeupParam wakeupParam,
            final AudioEnergyListener audioEnergyListener, final ResultListener resultListener) {
        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, _isInitialized);
        Checker.checkState(this, _currentRebuild == null, "A rebuild is in progress");
        Checker.checkArgForNull("audioSource", audioSource);
        Checker.checkArgForNull("wakeupParam", wakeupParam);
        Checker.checkArgForNull("resultListener", resultListener);

        if (_currentRebuild != null) {
            return;
        }

        cancelRecognition();

        _currentRecognition = new Recognition(_grammar, resultListener, null, audioEnergyListener, null);
        _currentRecognition.startWakeupMode(audioSource, wakeupParam);
    }

    @Override
    public final void startAdaptation(final AudioSource<AudioChunk> audioSource, final String phrase,
            final boolean terminateAdaptationSession, final SpeechDetectionListener endOfSpeechListener,
            final AdaptationStepListener adaptationStepListener) {
        startAdaptation(audioSource, phrase, terminateAdaptationSession, endOfSpeechListener, null, adaptationStepListener);
    }

    /**
     * The session gets no result listener; the step listener receives the outcome instead. When
     * terminateAdaptationSession is true, a successful step also finishes the adaptation session,
     * and a failure to finish turns the reported status to false.
     */
    @Override
    public final void startAdaptation(final AudioSource<AudioChunk> audioSource, final String phrase,
            boolean terminateAdaptationSession, final SpeechDetectionListener endOfSpeechListener,
            final AudioEnergyListener audioEnergyListener, final AdaptationStepListener adaptationStepListener) {
        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, _isInitialized);
        Checker.checkState(this, _currentRebuild == null, "A rebuild is in progress");
        Checker.checkArgForNull("audioSource", audioSource);
        Checker.checkStringArgForNullOrEmpty("phrase", phrase);
        Checker.checkArgForNull("stepListener", adaptationStepListener);

        if (_currentRebuild != null) {
            return;
        }

        cancelRecognition();

        _currentRecognition = new Recognition(_grammar, null, endOfSpeechListener, audioEnergyListener, adaptationStepListener);
        _currentRecognition.startAdapting(audioSource, phrase, terminateAdaptationSession);
    }

    /**
     * Queues a forced finish of the adaptation session behind the worker jobs already posted. It
     * does not stop a running Recognition.
     */
    @Override
    public void abortAdaptation() {
        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, _isInitialized);

        terminateAdaptation();
    }

    /**
     * Stops audio input but lets the engine finish. stop(false) posts finishRecognizing and then
     * delivers a result or a NO_RESULT error on the main thread. Does nothing when no session is
     * current.
     */
    @Override
    public final void stopListening() {
        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, _isInitialized);

        if (_currentRecognition != null) {
            _currentRecognition.stop(false);
        }
    }

    /**
     * The current session's listener receives CANCELED, or a failed adaptation step when the
     * session is an adaptation.
     */
    @Override
    public final void cancelRecognition() {
        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, _isInitialized);

        terminateCurrentRecognition();
    }

    /**
     * Defaults to 1500 ms of silence, no ignored lead-in, channel reset, and no energy listener.
     */
    @Override
    public final void startSpeechDetection(final AudioSource<AudioChunk> audioSource, final SpeechDetectionListener speechDetectionListener) {
        startSpeechDetection(audioSource, 1500, 0, true, speechDetectionListener, null);
    }

    /**
     * A big pause means 1500 ms of silence, otherwise 900 ms.
     */
    @Override
    public final void startSpeechDetection(final AudioSource<AudioChunk> audioSource, final boolean bigPause,
            final SpeechDetectionListener speechDetectionListener) {
        startSpeechDetection(audioSource, bigPause ? 1500 : 900, 0, true, speechDetectionListener, null);
    }

    @Override
    public final void startSpeechDetection(final AudioSource<AudioChunk> audioSource, final int silenceDurationMs,
            final SpeechDetectionListener speechDetectionListener) {
        startSpeechDetection(audioSource, silenceDurationMs, 0, true, speechDetectionListener, null);
    }

    @Override
    public final void startSpeechDetection(final AudioSource<AudioChunk> audioSource, final int silenceDurationMs,
            final SpeechDetectionListener speechDetectionListener, final AudioEnergyListener audioEnergyListener) {
        startSpeechDetection(audioSource, silenceDurationMs, 0, true, speechDetectionListener, audioEnergyListener);
    }

    /**
     * Checks that the silence duration is positive and the ignored lead-in is not negative, then
     * builds an EndpointingParam. startEndpointing converts both durations to sample counts of the
     * source's audio type.
     */
    @Override
    public final void startSpeechDetection(final AudioSource<AudioChunk> audioSource, final int silenceDurationMs,
            final int ignoreLeadingMs, final boolean reset, final SpeechDetectionListener speechDetectionListener,
            final AudioEnergyListener audioEnergyListener) {
        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, _isInitialized);
        Checker.checkState(this, _currentRebuild == null, "A rebuild is in progress");
        Checker.checkArgForNull("audioSource", audioSource);
        Checker.checkArgForCondition("silenceDurationMs", "> 0", silenceDurationMs > 0);
        Checker.checkArgForCondition("ignoreDurationMs", ">= 0", ignoreLeadingMs >= 0);
        Checker.checkArgForNull("speechDetectionListener", speechDetectionListener);

        if (_currentRebuild != null) {
            return;
        }

        cancelRecognition();

        _currentRecognition = new Recognition(_grammar, null, speechDetectionListener, audioEnergyListener, null);
        _currentRecognition
                .startEndpointing(audioSource, (new EndpointingParam.Builder()).setSilenceDuration(silenceDurationMs)
                        .setIgnoreDuration(ignoreLeadingMs).setResetChannel(reset).build());
    }

    /**
     * Starts a speech detection session in the native layer.
     *
     * @param audioSource the source of audio chunks for the Recognizer
     * @param endpointingParam the parameters for endpointing mode
     * @param speechDetectionListener to listen to detection events.
     * @param audioEnergyListener Optional, to listen to audio energy levels.
     */
    @Override
    public void startSpeechDetection(final AudioSource<AudioChunk> audioSource, final EndpointingParam endpointingParam,
            final SpeechDetectionListener speechDetectionListener, final AudioEnergyListener audioEnergyListener) {
        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, _isInitialized);
        Checker.checkState(this, _currentRebuild == null, "A rebuild is in progress");
        Checker.checkArgForNull("audioSource", audioSource);
        Checker.checkArgForNull("endpointingParam", endpointingParam);
        Checker.checkArgForNull("speechDetectionListener", speechDetectionListener);

        if (_currentRebuild != null) {
            return;
        }

        cancelRecognition();

        _currentRecognition = new Recognition(_grammar, null, speechDetectionListener, audioEnergyListener, null);
        _currentRecognition.startEndpointing(audioSource, endpointingParam);
    }

    @Override
    public void enableRecognitionLogging(final String folderPath, final String prefix, final int maxSize) {
        enableRecognitionLogging(folderPath, prefix, maxSize, null);
    }

    /**
     * On the worker thread, a non-null prefix with a positive maxSize enables logging, and the
     * folder and prefix are recorded only if the engine accepts. Anything else, such as maxSize 0,
     * turns logging off and clears all three fields. Only released state is checked, so this can
     * run before initialize.
     */
    @Override
    public void enableRecognitionLogging(final String destinationFolder, final String filenamePrefix, final int maxSize,
            final String assetContextString) {
        Checker.checkState(this, !_isReleased);

        _workerThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (filenamePrefix != null && maxSize > 0) {
                    if (_nativeElvis.enableElvisRecognitionLogging(filenamePrefix, maxSize, assetContextString)) {
                        _fxLoggingFolder = destinationFolder;
                        _recognitionLoggingFolder = destinationFolder;
                        _recognitionLoggingPrefix = filenamePrefix;
                    }
                } else {
                    _nativeElvis.enableElvisRecognitionLogging(null, 0, null);
                    _fxLoggingFolder = null;
                    _recognitionLoggingFolder = null;
                    _recognitionLoggingPrefix = null;
                }
                // Refreshes the cached status right away, which may trigger a log copy if the
                // engine already reports completion.
                ElvisRecognizerBase.this.updateRecognitionLoggingStatus();
            }
        });
    }

    /**
     * On the worker thread, sets the target CPU when one is given, then asks the engine for a
     * blob. A null id array is reported as failure with null; otherwise success is reported with
     * the ids, on the main thread.
     */
    @Override
    public void createBlob(final BlobActionListener blobActionListener, final List<String> phrases, final String preferredCPU,
            final int numCPUs, final int decoyPenalty, final boolean useMagic, final int maxDuration) {

        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, _isInitialized);
        Checker.checkArgForNull("blobActionListener", blobActionListener);

        _workerThreadHandler.post(new Runnable() {
            @Override
            public void run() {

                if (preferredCPU != null) {
                    _nativeElvis.setTargetCPU(preferredCPU);
                }

                final int[] blobUniqueID = _nativeElvis.createBlob(phrases, numCPUs, decoyPenalty, useMagic, maxDuration);
                _mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (blobUniqueID == null) {
                            blobActionListener.onBlobCreate(false, null);
                        } else {
                            blobActionListener.onBlobCreate(true, blobUniqueID);
                        }
                    }
                });

            }
        });
    }

    /**
     * A native status of 0 is reported as success; any other value is reported as failure.
     */
    @Override
    public void forgetBlob(final BlobActionListener blobActionListener) {
        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, _isInitialized);
        Checker.checkArgForNull("blobActionListener", blobActionListener);

        _workerThreadHandler.post(new Runnable() {

            @Override
            public void run() {
                final int status = _nativeElvis.forgetBlob();

                _mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (status == 0) {
                            blobActionListener.onBlobForget(true);
                        } else {
                            blobActionListener.onBlobForget(false);
                        }
                    }
                });
            }
        });
    }

    /**
     * The listener always receives true together with the raw native status; any meaning of the
     * status is left to the listener.
     */
    @Override
    public void evaluateWakeupPhrase(final EvaluatePhraseListener evaluationListener, final String phrase) {
        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, _isInitialized);
        Checker.checkArgForNull("evaluationListener", evaluationListener);

        _workerThreadHandler.post(new Runnable() {

            @Override
            public void run() {
                final int status = _nativeElvis.evaluateWakeupPhrase(phrase);

                _mainThreadHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        evaluationListener.onPhraseEvaluation(true, status);
                    }
                });
            }
        });
    }

    /**
     * Called directly on the caller's thread, without state checks.
     */
    @Override
    public void enableVerboseAndroidLogging(boolean enable) {
        _nativeElvis.enableElvisVerboseLogging(enable);
    }

    /**
     * Returns the cached value, which is refreshed only when updateRecognitionLoggingStatus runs
     * on the worker thread.
     */
    @Override
    public int getRecognitionLoggingStatus() {
        return _recognitionLoggingStatus;
    }

    @Override
    public boolean logMiscInfo(String tag, String message) {
        return _nativeElvis.logMiscInfo(tag, message);
    }

    /**
     * Clears the grammar and maps its outcome to a boolean: onComplete gives true and onError
     * gives false. A null listener is allowed.
     */
    @Override
    public void onApplicationLanguageChange(final Object sender, final LanguageEvent.Listener listener) {
        clearGrammar(new RebuildListener() {
            @Override
            public void onComplete(Grammar unusedLoadedState, List<RebuildListener.SkippedWord> unusedSkippedWords) {
                if (listener != null) {
                    listener.onComplete(true);
                }
            }

            @Override
            public void onError(ElvisError elvisError) {
                if (listener != null) {
                    listener.onComplete(false);
                }
            }
        });
    }

    /** Called when it may have changed. */
    private void updateRecognitionLoggingStatus() {
        // Acts only when the native status differs from the cached one. A move to LOGGING_COMPLETE
        // copies the logs to the recorded folder and caches COMPLETE if the copy works. A failed
        // copy or a missing folder caches LOGGING_ERROR, and a failed copy also forgets the
        // folder, so the next call sees the difference again and stays at ERROR.
        int previousStatus = _recognitionLoggingStatus;
        int updatedStatus = _nativeElvis.getElvisRecognitionLoggingStatus();
        if (previousStatus != updatedStatus) {
            if (updatedStatus == Logging.LOGGING_COMPLETE) {
                if (_recognitionLoggingFolder != null) {
                    if (_nativeElvis.copyElvisRecognitionLogs(_recognitionLoggingFolder, _recognitionLoggingPrefix)) {
                        _recognitionLoggingStatus = updatedStatus;
                    } else {
                        _recognitionLoggingFolder = null;
                        _recognitionLoggingStatus = Logging.LOGGING_ERROR;
                    }
                } else {
                    _recognitionLoggingStatus = Logging.LOGGING_ERROR;
                }
            } else {
                _recognitionLoggingStatus = updatedStatus;
            }
        }
    }

    /**
     * Client calls this to abort a recognition or adaptation session.
     */
    private void terminateCurrentRecognition() {
        // cancel() may itself clear _currentRecognition through its error or adaptation handler. r
        // is kept so the field is cleared only if it still refers to the cancelled session.
        if (_currentRecognition != null) {
            final Recognition r = _currentRecognition;
            _currentRecognition.cancel();
            if (r == _currentRecognition) {
                _currentRecognition = null;
            }
        }
    }

    /**
     * Terminates the current adaptation session, if any.
     */
    private void terminateAdaptation() {
        // Finish the adaptation session after other queued tasks finish.
        _workerThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // Both release and abortAdaptation end here with true. A successful step with
                // terminateAdaptationSession instead passes false from inside Recognition.
                if (_isElvisCreated) {
                    _nativeElvis.finishAdapting(_stateFileName, true);
                }
            }
        });
    }

    /** A rebuild of _grammar, run in steps on the worker thread. */
    private class Rebuild {
        /**
         * Written under the instance lock on start and cancel, and read under it by the constraint
         * and word jobs. The main-thread completion and error paths also read and clear it, so a
         * cancelled rebuild never calls its listener.
         */
        private boolean _started;
        /**
         * A new grammar object in which the rebuilt structure will exist when the rebuild is complete. Each added
         * constraint is first added to this grammar.
         */
        private final Grammar _newGrammar;
        /** The grammar passed in to a rebuild. The user might cancel the rebuild in the middle. */
        private final Grammar _rebuildGrammar;
        /** WordIterators which should be marked finished if rebuild is cancelled */
        private final ArrayList<WordSlot.WordIterator> _savedWordSlots;
        /**
         * Receives exactly one onComplete or onError for a rebuild that is not cancelled. Either
         * call comes from the main thread.
         */
        private final RebuildListener _listener;
        /**
         * Words the engine answered with WORD_NO_PRONUNCIATION, paired with their slot id and
         * passed to onComplete.
         */
        private final List<RebuildListener.SkippedWord> _skippedWords;

        /**
         * The parameter names cross the field names. The grammar to apply becomes _rebuildGrammar,
         * while the base grammar, which is current or loaded, is copied into a fresh _newGrammar,
         * so the reference grammar changes only on success. A null base leaves _newGrammar empty,
         * so every constraint and slot is treated as new.
         */
        Rebuild(final Grammar rebuildGrammar, final Grammar newGrammar, final RebuildListener listener) {
            _newGrammar = new Grammar();
            if (newGrammar != null) {
                _newGrammar.addConstraints(newGrammar.getConstraints(), true);
                _newGrammar.addWordSlots(newGrammar.getSlots(), true);
            }
            _rebuildGrammar = rebuildGrammar;
            _savedWordSlots = new ArrayList<WordSlot.WordIterator>();
            _listener = listener;
            _skippedWords = new ArrayList<RebuildListener.SkippedWord>();
        }

        /**
         * Only a started rebuild needs work. The flag is cleared under the lock that the jobs
         * read, then a worker job finishes each saved iterator with false after the step that is
         * running.
         */
        void cancel() {
            if (_started) {
                synchronized (this) {
                    _started = false;
                }
                // The worker may still be reading the last iterator, so they are finished there
                // after its current step. finished() needs a drained iterator.
                _workerThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (WordSlot.WordIterator it : _savedWordSlots) {
                            while (it.hasNext()) {
                                it.getNext();
                            }
                            it.finished(false);
                        }
                        _savedWordSlots.clear();
                    }
                });
            }
        }

        /**
         * Starts this rebuild.
         * 
         * @param forceFullRebuild true if we are doing a full rebuild. Else, false if this is a differential
         *            add operation.
         */
        void start(final boolean forceFullRebuild) {
            // Runs three chained worker jobs. constraintsJob adds constraints, wordsJob walks the
            // slots and sends words in batches, re-posting itself, and transitionsJob adds
            // transitions and saves. On success a main-thread step finishes the iterators, merges
            // _newGrammar into _grammar and calls the listener. Any failure goes through
            // handleError. Each instance may be started only once.
            Assert.assertFalse(_started);

            synchronized (this) {
                _started = true;
            }

            // Filled by constraintsJob with the constraints the engine newly added, and read later
            // by transitionsJob. Both jobs run on the worker thread, one after the other.
            final ArrayList<Constraint> transitionsToAdd = new ArrayList<Constraint>();

            final Runnable transitionsJob = new Runnable() {
                @Override
                public void run() {
                    // Only constraints the engine reported as newly added get their transitions
                    // sent. At the first transition that fails, that whole constraint is deleted
                    // and the rebuild fails; constraints handled earlier stay in the engine.
                    for (Constraint transitionConstraint : transitionsToAdd) {
                        final String transitionConstraintId = transitionConstraint.getId();

                        for (final Constraint.Transition transition : transitionConstraint.getTransitions()) {
                            if (_nativeElvis.addTransition(transitionConstraintId, transition.from, transition.to,
                                    transition.penalty) != 0) {
                                // If we couldn't add the transition
                                Logger.error(ElvisRecognizerBase.this, "Error adding transition to native Elvis: "
                                        + transitionConstraintId + " from: " + transition.from + " to: "
                                        + transition.to + " penalty: " + transition.penalty);

                                // We have an error. Remove the constraint
                                _nativeElvis.deleteConstraint(transitionConstraintId);

                                // Fail the op
                                handleError(new ElvisError(ElvisError.Reason.TRANSITION_DEF_ERROR));
                                // Get out
                                return;
                            }
                        }
                    }

                    // Save grammar to disk, but do it on the worker thread.
                    if (!_nativeElvis.saveGrammar(_stateFileName, _newGrammar)) {
                        // The save writes _newGrammar, which holds the base plus everything
                        // accepted by this rebuild. On failure the merge is skipped, so _grammar
                        // keeps its old contents.
                        Logger.error(ElvisRecognizerBase.this, "Error saving Elvis state to: " + _stateFileName);

                        handleError(new ElvisError(ElvisError.Reason.FILE_ERROR));
                        return;
                    }

                    // Success
                    _mainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Checked on the main thread, so a cancel that lands after the worker
                            // finished still suppresses the merge and the callback.
                            if (_started) {
                                _started = false;

                                // Iterators are finished with true only here, after the save
                                // succeeded.
                                for (WordSlot.WordIterator it : _savedWordSlots) {
                                    it.finished(true);
                                }
                                _savedWordSlots.clear();

                                // Add the new grammar contents into the reference grammar.
                                _grammar.addConstraints(_newGrammar.getConstraints(), true);
                                _grammar.addWordSlots(_newGrammar.getSlots(), true);

                                // The field is cleared only when it still refers to this rebuild;
                                // a newer rebuild set meanwhile is kept.
                                if (_currentRebuild == Rebuild.this) {
                                    _currentRebuild = null;
                                }

                                // The listener receives the grammar that was passed in, not the
                                // merged reference grammar.
                                _listener.onComplete(_rebuildGrammar, _skippedWords);
                            }
                        }
                    });
                }
            };

            // A state machine that re-posts itself. While the current slot's iterator has words,
            // it sends up to WORDCLASS_BATCH_SIZE actions and re-posts; otherwise it moves to the
            // next slot, and when the slots run out it posts transitionsJob. For example, a slot
            // with 250 words takes one slot step and three batch runs of 100, 100 and 50. Other
            // queued worker tasks can run between posts.
            final Runnable wordsJob = new Runnable() {
                private Iterator<WordSlot> _slots;
                private String _slotName;
                private WordSlot.WordIterator _words;

                {
                    initSlots();
                }

                // Copies the slot collection when start builds this job, on the caller's thread,
                // so later changes to the passed grammar do not disturb the walk.
                private void initSlots() {
                    // Add words. Work on the worker thread
                    ArrayList<WordSlot> slots = new ArrayList<WordSlot>(_rebuildGrammar.getSlots().size());
                    slots.addAll(_rebuildGrammar.getSlots());
                    _slots = slots.iterator();
                }

                @Override
                public void run() {
                    synchronized (Rebuild.this) {
                        if (!_started) {
                            return;
                        }
                    }
                    // Checked on every step, so the engine being destroyed between steps fails the
                    // rebuild with NOT_INITIALIZED.
                    if (!_isElvisCreated) {
                        handleError(new ElvisError(ElvisError.Reason.NOT_INITIALIZED));
                        return;
                    }
                    if (_words != null && _words.hasNext()) {
                        // Add a batch of words
                        // Find preexisting wordSlot if one exists
                        WordSlot preexisting = _newGrammar.getWordSlotByName(_slotName);
                        // True if the word slot being rebuilt uses variants (derived
                        // words). If so, the native add word classes call must use a
                        // third, boolean parameter.
                        boolean usesVariantWords = (preexisting != null) && (preexisting.useVariants());

                        for (int i = 0; i < WORDCLASS_BATCH_SIZE && _words.hasNext(); i++) {
                            WordAction action = _words.getNext();
                            int result = 0;

                            // Removals do not set result, so a failed removal is only logged and
                            // never fails the rebuild or adds a skipped word.
                            if (action.isAdded()) {
                                // Add word class. If this wordslot has variants, call with extra flag
                                result = _nativeElvis
                                        .addWordClassMember(_slotName, action.getWord(), usesVariantWords);
                            } else {
                                if (_nativeElvis.removeWordClassMember(_slotName, action.getWord())) {
                                    Logger.debug(this,
                                        "Success removing word class member: " + action.getWord().getSurfaceForm());
                                } else {
                                    Logger.error(this,
                                        "Failed removing word class member: " + action.getWord().getSurfaceForm());
                                }
                            }

                            // WORD_ERROR stops the batch and fails the rebuild; the words sent so
                            // far stay in the engine.
                            if (result == NativeElvis.WORD_ERROR) {
                                // this is a hard error!
                                handleError(new ElvisError(ElvisError.Reason.WORDSLOT_DEF_ERROR));
                                return;
                            } else if (result == NativeElvis.WORD_NO_PRONUNCIATION) {
                                // The word was skipped by the engine
                                _skippedWords.add(new RebuildListener.SkippedWord(action.getWord(), _slotName));
                            }
                        }
                        _workerThreadHandler.post(this);
                    } else if (_slots.hasNext()) {
                        // _slotName is read by the batch runs that follow, so it must stay set
                        // until this slot's iterator is exhausted.
                        WordSlot wordSlot = _slots.next();
                        _slotName = wordSlot.getId();
                        // Find preexisting wordSlot if one exists
                        WordSlot existingWordSlot = _newGrammar.getWordSlotByName(_slotName);

                        // Bail if a mandatory word list is not yet attached.
                        if (wordSlot.getWordListRequired()) {
                            if (!wordSlot.hasWordList()) {
                                Logger.error(ElvisRecognizerBase.this, "WordSlot " + wordSlot.getId()
                                    + " requires an attached wordlist.");
                                handleError(new ElvisError(ElvisError.Reason.MISSING_WORDLIST));
                                return;
                            }
                        }

                        // Double check that word list types match (for clarity)
                        if (existingWordSlot != null && wordSlot.getRebuildType() != WordSlot.RebuildModes.WORDSLOT_REBUILD_FULL) {
                            // A slot that already exists in the base grammar and is not a full
                            // rebuild must keep its type, though WORDSLOT_DEFAULT on the new slot
                            // matches any old type. Full-rebuild slots and slots new to the base
                            // grammar skip this check and instead have a copy recorded in
                            // _newGrammar.
                            if (existingWordSlot.getType() != wordSlot.getType() && wordSlot.getType()
                                != WordSlot.Types.WORDSLOT_DEFAULT) {
                                Logger.error(ElvisRecognizerBase.this, "WordSlot types do not match:" + _slotName
                                    + ". Old: " + existingWordSlot.getType() + " New: " + wordSlot.getType());
                                handleError(new ElvisError(ElvisError.Reason.WORDSLOT_DEF_ERROR));
                                return;
                            }
                        } else {
                            // No need to do this if word slot is marked as never rebuild AND preexisting word slot
                            // exists.
                            _newGrammar.addWordSlot(wordSlot.copy(), true);
                        }

                        // The engine's answer decides which words are sent. WORDCLASS_ADDED or a
                        // forced full rebuild sends every word through getWords(true). Otherwise
                        // only WORDSLOT_REBUILD_UPDATE slots send their changed words through
                        // getWords(false). Other slots send none, and _words keeps the previous
                        // iterator, which was already exhausted, so the next run moves to the next
                        // slot.
                        int result = _nativeElvis.addWordClass(wordSlot);
                        if (result == NativeElvis.WORDCLASS_ERROR) {
                            // hard error
                            handleError(new ElvisError(ElvisError.Reason.WORDSLOT_DEF_ERROR));
                            return;
                        } else if (result == NativeElvis.WORDCLASS_ADDED || forceFullRebuild) {
                            // Add all the words of the slot
                            _words = wordSlot.getWords(true);
                            // Kept so that success, error or cancel can call finished on it.
                            _savedWordSlots.add(_words);
                        } else {
                            // Only differential slots get their changed words added
                            if (wordSlot.getRebuildType() == WordSlot.RebuildModes.WORDSLOT_REBUILD_UPDATE) {
                                _words = wordSlot.getWords(false);
                                _savedWordSlots.add(_words);
                            }
                        }
                        _workerThreadHandler.post(this);
                    } else {
                        _workerThreadHandler.post(transitionsJob);
                    }
                }
            };

            // Copies the constraint list, then skips constraints already in the base grammar
            // unless they are always-rebuild. Valid ones go to the engine: 0 records the
            // constraint for transitions and in _newGrammar, 1 is only logged, and anything else,
            // including an invalid constraint that keeps the default, fails the rebuild.
            // Constraints added before a failure remain in the engine.
            final Runnable constraintsJob = new Runnable() {
                @Override
                public void run() {
                    synchronized (Rebuild.this) {
                        if (!_started) {
                            return;
                        }
                    }

                    ArrayList<Constraint> constraints = new ArrayList<Constraint>(_rebuildGrammar.getConstraints().size());
                    constraints.addAll(_rebuildGrammar.getConstraints());
                    for (Constraint constraint : constraints) {
                        final String constraintId = constraint.getId();
                        Constraint ex = _newGrammar.getConstraintByName(constraintId);

                        // Skip processing if this constraint doesn't allow rebuild
                        // and it already exists. Any differential update is not
                        // cumulative.
                        if (!constraint.getAlwaysRebuild() && ex != null) {
                            continue;
                        }
                        // Instantiate constraint in Native Elvis
                        int result = 2; // an error by default

                        if (constraint.isValid()) {
                            result = _nativeElvis.addConstraint(constraintId, constraint.getClassCount(),
                                    constraint.getTransitionCount(), constraint.hasPenalties(),
                                    constraint.getAlwaysRebuild());
                        } else {
                            Logger.error(this, "Constraint not valid: " + constraint.getId() + ".  Skipping.");
                        }
                        // A constraint the engine already had is not added to _newGrammar, so the
                        // merge carries it only if the base grammar held it.
                        if (result == 0) {
                            // successfully added
                            transitionsToAdd.add(constraint);
                            _newGrammar.addConstraint(constraint, true);
                        } else if (result == 1) {
                            // constraint already exists
                            Logger.debug(ElvisRecognizerBase.this,
                                    "Constraint already exists in native Elvis: " + constraintId);
                        } else {
                            Logger.error(ElvisRecognizerBase.this,
                                    "Error adding constraint to native Elvis: " + constraintId);
                            handleError(new ElvisError(ElvisError.Reason.CONSTRAINT_DEF_ERROR));
                            return;
                        }
                    }

                    // Words are sent only after all constraints were handled without error.
                    _workerThreadHandler.post(wordsJob);
                }
            };

            // Run on worker thread
            _workerThreadHandler.post(constraintsJob);
        }

        /**
         * Posted to the main thread and acts only while the rebuild is still started, so the first
         * error wins and a cancelled rebuild stays silent. The field is cleared after onError and
         * only if it still points here, so a listener that starts a new rebuild from onError keeps
         * it.
         */
        private void handleError(final ElvisError error) {
            _mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (_started) {
                        _started = false;

                        for (WordSlot.WordIterator it : _savedWordSlots) {
                            it.finished(false);
                        }
                        _savedWordSlots.clear();

                        _listener.onError(error);

                        if (_currentRebuild == Rebuild.this) {
                            _currentRebuild = null;
                        }
                    }
                }
            });
        }
    }

    /**
     * One audio session that registers as a sink on an AudioSource. Each delivery is split into
     * pieces of about 20 ms, each processed in its own worker job whose outcome is posted to the
     * main thread. Main-thread deliveries are guarded by a check that _currentRecognition is still
     * this object, and the handle methods clear that field, so a session gives its final result or
     * error at most once.
     */
    private class Recognition extends AudioSink<AudioChunk> {
        private ResultListener _resultListener;
        /**
         * The constructor gives the same listener to both start and end fields. Each is nulled
         * after its first use or by stop, so each event fires at most once.
         */
        private SpeechDetectionListener _speechStartListener;
        private SpeechDetectionListener _speechEndListener;
        private AudioEnergyListener _audioEnergyListener;
        private AdaptationStepListener _adaptationStepListener; // used for all adaptation events
        /**
         * Set on the caller's thread when a start method runs. It is cleared by stop, by a start
         * failure, or by the main-thread step that ends the session; once cleared, stop no longer
         * posts an engine finish.
         */
        private boolean _started;
        /**
         * Set on the worker thread. Once true, later audio jobs and stop's job return early, so
         * the engine is finished only once.
         */
        private boolean _speechEnded;

        private final Grammar _recogGrammar;

        private RecognitionMode _mode;
        /**
         * Starts at 0. A wake-up result is fetched only when the native status differs from this
         * value.
         */
        private int _lastWakeupStatus;
        // Set for the command wake-up mode only.
        private boolean _seamlessWakeup;
        private boolean _terminateAdaptationSession;

        /**
         * A leftover piece shorter than 20 ms, held with its timestamp in _prevAudioTimestamp and
         * prepended to the next piece.
         */
        private short[] _prevAudio;
        private long _prevAudioTimestamp;

        Recognition(final Grammar recogGrammar, final ResultListener resultListener,
                final SpeechDetectionListener speechListener, final AudioEnergyListener audioEnergyListener,
                final AdaptationStepListener adaptationStepListener) {
            super(null);

            _recogGrammar = recogGrammar;
            _resultListener = resultListener;
            _speechStartListener = speechListener;
            _speechEndListener = speechListener;
            _audioEnergyListener = audioEnergyListener;
            _adaptationStepListener = adaptationStepListener;
        }

        /**
         * The engine call is queued before the audio source is connected, so any audio job posted
         * later runs after recognize. A false return leads to handleStartError.
         */
        void startRecognizing(final AudioSource<AudioChunk> audioSource, final List<String> activeConstraintNames) {
            Assert.assertFalse(_started);

            if (!_started) {
                _started = true;
                _prevAudio = null;
                _workerThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // _mode is set on the worker thread but is also read on the main thread by
                        // stop's callbacks and the handlers.
                        _mode = RecognitionMode.RECOGNITION;
                        boolean ok = _nativeElvis.recognize(activeConstraintNames, true);
                        updateRecognitionLoggingStatus();
                        if (!ok) {
                            handleStartError();
                        }
                    }
                });
                connectAudioSource(audioSource);
            }
        }

        void startWakeupMode(final AudioSource<AudioChunk> audioSource, final WakeupParam wakeupParam) {
            Assert.assertFalse(_started);

            if (!_started) {
                _started = true;
                _prevAudio = null;

                _workerThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        _mode = RecognitionMode.WAKEUP;

                        final int engineWakeupMode;

                        // Maps the param's mode to the integer code the engine expects. Only the
                        // command mode sets _seamlessWakeup, which is passed to getWakeupResult
                        // and makes a detected wake-up an interim result instead of the end of the
                        // session.
                        switch (wakeupParam.getMode()) {
                            case WAKEUP_COMMAND:
                                _seamlessWakeup = true;
                                engineWakeupMode = 6;
                                break;
                            case WAKEUP_SHORT:
                                _seamlessWakeup = false;
                                engineWakeupMode = 1;
                                break;
                            case WAKEUP_SNAP:
                                _seamlessWakeup = false;
                                engineWakeupMode = 7;
                                break;
                            default:
                                _seamlessWakeup = false;
                                engineWakeupMode = 0;
                        }

                        boolean ok = _nativeElvis.wakeupMode(wakeupParam.getPhrases(), wakeupParam.getPenalty(), engineWakeupMode,
                                wakeupParam.getCommandStartBailoutMs(), wakeupParam.getCommandEndBailoutMs(),
                                wakeupParam.getCommandMinSpeechMs(), wakeupParam.isAutoAdapt());
                        updateRecognitionLoggingStatus();
                        if (!ok) {
                            handleStartError();
                        }
                    }
                });
                connectAudioSource(audioSource);
            }
        }

        void startAdapting(final AudioSource<AudioChunk> audioSource, final String phrase, final boolean terminateAdaptSession) {
            Assert.assertFalse(_started);

            if (!_started) {
                _started = true;
                _prevAudio = null;
                _workerThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        _mode = RecognitionMode.ADAPTATION;
                        // Stored for use by stop and by the audio jobs after adaptation
                        // processing.
                        _terminateAdaptationSession = terminateAdaptSession;
                        boolean ok = _nativeElvis.adapt(phrase);
                        updateRecognitionLoggingStatus();
                        if (!ok) {
                            handleStartError();
                        }
                    }
                });
                connectAudioSource(audioSource);
            }
        }

        void startEndpointing(final AudioSource<AudioChunk> audioSource, final EndpointingParam endpointingParam) {
            Assert.assertFalse(_started);

            if (!_started) {
                _started = true;
                _prevAudio = null;
                final int ignoreEndpointing;
                final int duration;
                // Both durations are converted to sample counts of this source's audio type on the
                // caller's thread, before the worker job runs.
                ignoreEndpointing = audioSource.getAudioType().getSampleCount(endpointingParam.getIgnoreDurationMs());
                duration = audioSource.getAudioType().getSampleCount(endpointingParam.getSilenceDurationMs());

                _workerThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        _mode = RecognitionMode.ENDPOINTING;
                        boolean ok = _nativeElvis.endpointingMode(duration, ignoreEndpointing,
                                endpointingParam.getResetChannel(), _fxLoggingFolder);
                        updateRecognitionLoggingStatus();
                        if (!ok) {
                            handleStartError();
                        }
                    }
                });
                connectAudioSource(audioSource);
            }
        }

        /**
         * Detaches the listeners and the audio first, so no further speech events fire. If still
         * started, a worker job finishes the engine mode unless speech end was already handled.
         * Only an uncancelled recognition fetches a result and only an uncancelled adaptation is
         * processed. For uncancelled stops the outcome goes to the main thread, where wake-up and
         * endpointing, having no result, report NO_RESULT.
         */
        void stop(final boolean cancelled) {
            _speechStartListener = null;
            _speechEndListener = null;
            disconnectAudioSource();
            if (_started) {
                _started = false;

                _workerThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (_speechEnded) {
                            // already handled speech end
                            return;
                        }

                        boolean valid = true;
                        if (_mode == RecognitionMode.RECOGNITION || _mode == RecognitionMode.ADAPTATION) {
                            valid = _nativeElvis.finishRecognizing(cancelled);
                        } else if (_mode == RecognitionMode.ENDPOINTING) {
                            valid = _nativeElvis.finishEndpointing();
                        }
                        _speechEnded = true;

                        final ElvisResult elvisResult = !cancelled && valid && _mode == RecognitionMode.RECOGNITION
                                ? _nativeElvis.getResult(_recogGrammar) : null;
                        ElvisAdaptationResult aResult = null;

                        // Wake-up finishing uses the state file and skips releaseUnusedMemory,
                        // which every other mode runs.
                        if (_mode == RecognitionMode.WAKEUP) {
                            _nativeElvis.finishWakeupMode(_stateFileName);
                        } else {
                            if (!cancelled && valid && _mode == RecognitionMode.ADAPTATION) {
                                aResult = _nativeElvis.processAdaptation();
                                // With terminateAdaptationSession, a successful step becomes a
                                // failure if finishing the session fails; the misc logging is
                                // kept.
                                if (aResult.getStatus() && _terminateAdaptationSession
                                        && !_nativeElvis.finishAdapting(_stateFileName, false)) {
                                    aResult = new ElvisAdaptationResult(false, aResult.getMiscLogging());
                                }
                            }
                            _nativeElvis.releaseUnusedMemory();
                        }
                        updateRecognitionLoggingStatus();

                        // Cancelled stops post nothing here, because cancel and the other callers
                        // report the outcome themselves.
                        if (!cancelled) {
                            final ElvisAdaptationResult adaptationResult = aResult;
                            _mainThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (_mode == RecognitionMode.ADAPTATION) {
                                        handleAdaptationStep(adaptationResult);
                                    } else {
                                        if (elvisResult == null) {
                                            handleError(new ElvisError(ElvisError.Reason.NO_RESULT));
                                        } else {
                                            handleResult(elvisResult);
                                        }
                                    }
                                }
                            });
                        }
                    }
                });
            }
        }

        /**
         * Calls stop(true), then reports on the calling thread: a failed adaptation step or
         * CANCELED. Both handlers act only while this session is current, so one that has already
         * finished reports nothing more.
         */
        void cancel() {
            stop(/* cancelled= */true);

            if (_mode == RecognitionMode.ADAPTATION) {
                // handleAdaptationStep will check if _currentRecognition == this
                handleAdaptationStep(new ElvisAdaptationResult(/* status= */false, /* miscLogging= */null));
            } else {
                // handleError will check if _currentRecognition == this
                handleError(new ElvisError(ElvisError.Reason.CANCELED));
            }
        }

        /**
         * Splits any chunk longer than maxSizeMs into pieces of maxSizeMs worth of samples plus a
         * shorter remainder; shorter chunks pass through unchanged. For example, with 320 samples
         * per 20 ms, a 700-sample chunk becomes 320, 320 and 60. Split pieces are new AudioChunks
         * built from the type and samples alone.
         */
        private List<AudioChunk> resizeAudioChunks(final List<AudioChunk> audioChunks, int maxSizeMs) {
            List<AudioChunk> returnChunks = new ArrayList<AudioChunk>();
            for (final AudioChunk chunk : audioChunks) {
                if (chunk.audioDuration <= maxSizeMs) {
                    returnChunks.add(chunk);
                } else {
                    final int maxSizeSamples = chunk.audioType.getSampleCount(maxSizeMs);
                    int index = 0;
                    while (index < chunk.audioShorts.length) {
                        final short[] snip;
                        if (chunk.audioShorts.length - index >= maxSizeSamples) {
                            snip = new short[maxSizeSamples];
                        } else {
                            snip = new short[chunk.audioShorts.length - index];
                        }
                        System.arraycopy(chunk.audioShorts, index, snip, 0, snip.length);
                        index += snip.length;
                        returnChunks.add(new AudioChunk(chunk.audioType, snip));
                    }
                }
            }

            return returnChunks;
        }

        /**
         * Converts the engine's level to decibels as 20·log10(value), clamped to 0..90. A value
         * below 1 gives 0, 1000 gives 60, and anything above about 31623 is capped at 90.
         */
        private float getSoundLevel() {
            int chunkVal = _nativeElvis.getSoundLevel();
            if (chunkVal < 1) {
                return 0.0f;
            } else {
                float v = (float) (20.0 * Math.log10(chunkVal));
                return v > 90.0f ? 90.0f : v;
            }
        }

        /**
         * Runs on the thread that delivers audio. Pieces shorter than 20 ms are held in _prevAudio
         * and prepended to the next piece, keeping the earlier timestamp. Each piece of at least
         * 20 ms gets its own worker job; for example, a 12 ms tail waits and then joins the next
         * 20 ms piece as a 32 ms job.
         */
        private void handleNewAudio(final AudioSource<AudioChunk> audioSource) {
            // for low latency need to break down chunks into 20ms pieces
            List<AudioChunk> chunks = resizeAudioChunks(audioSource.getAllAudioChunksForSink(this), 20);
            for (int i = 0; i < chunks.size(); i++) {
                final AudioChunk chunk = chunks.get(i);
                final long timestamp;
                final short[] chunkShorts;
                // overwrite chunk here if prevAudio isn't null
                if (_prevAudio != null) {
                    // create a new chunk
                    chunkShorts = new short[_prevAudio.length + chunk.audioShorts.length];
                    timestamp = _prevAudioTimestamp;
                    System.arraycopy(_prevAudio, 0, chunkShorts, 0, _prevAudio.length);
                    System.arraycopy(chunk.audioShorts, 0, chunkShorts, _prevAudio.length, chunk.audioShorts.length);
                    _prevAudio = null;
                } else {
                    // Just use the current chunk
                    chunkShorts = chunk.audioShorts;
                    timestamp = chunk.audioTimestamp;
                }

                // A merged piece can still be short, for example two short tails, and is then held
                // again until enough samples have arrived.
                if (chunkShorts.length < chunk.audioType.getSampleCount(20)) {
                    _prevAudio = chunkShorts;
                    _prevAudioTimestamp = timestamp;
                } else {
                    _workerThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (_speechEnded) {
                                return; // already handled end of speech
                            }

                            // status: 0 no event, 1 start of speech, 2 end of speech, 3 error
                            int status;
                            ElvisResult result = null;
                            ElvisAdaptationResult adaptationResult = null;
                            boolean finishWakeup = false;
                            if (_mode == RecognitionMode.ENDPOINTING) {
                                status = _nativeElvis.processEndpointingAudio(chunkShorts);
                                _speechEnded = status == NativeElvis.SPEECH_ENDED;
                            } else if (_mode == RecognitionMode.WAKEUP) {
                                // Wake-up statuses are translated into the speech codes used
                                // below. A result is fetched only when the status changes; an
                                // unchanged status maps to SPEECH while a command is under way and
                                // to SILENCE otherwise.
                                final int wakeupStatus = _nativeElvis.processWakeupAudio(chunkShorts, timestamp);
                                status = NativeElvis.SPEECH_ERROR;
                                if (_lastWakeupStatus != wakeupStatus) {
                                    final ElvisResult wakeupResult = _nativeElvis.getWakeupResult(_seamlessWakeup);
                                    result = wakeupResult;
                                    switch (wakeupStatus) {
                                        case NativeElvis.WUW_NO_WAKEUP:
                                        case NativeElvis.WUW_PENDING_WAKEUP:
                                            status = NativeElvis.SILENCE;
                                            break;
                                        case NativeElvis.WUW_WAKEUP:
                                            if (wakeupResult == null) {
                                                Logger.error(this, "No wake-up result.");
                                                finishWakeup = true;
                                                break;
                                            }
                                            // In seamless command mode the wake-up is delivered at
                                            // once through onResult without clearing the listener,
                                            // and the session keeps listening for the command.
                                            if (_seamlessWakeup) {
                                                _mainThreadHandler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (_currentRecognition != Recognition.this) return;
                                                        if (_resultListener != null) {
                                                            _resultListener.onResult(wakeupResult);
                                                        }
                                                    }
                                                });
                                                status = NativeElvis.SILENCE;
                                            } else {
                                                finishWakeup = true;
                                                status = NativeElvis.SPEECH_ENDED;
                                            }
                                            break;
                                        // Delivers the wake-up result as the command begins and
                                        // reports SPEECH, so energy updates mark speech from here
                                        // on.
                                        case NativeElvis.WUW_COMMAND_STARTED: {
                                            _mainThreadHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (_currentRecognition != Recognition.this) return;
                                                    if (_resultListener != null) {
                                                        _resultListener.onResult(wakeupResult);
                                                    }
                                                }
                                            });
                                            status = NativeElvis.SPEECH;
                                            break;
                                        }
                                        case NativeElvis.WUW_COMMAND_ENDED: // fall-through
                                        case NativeElvis.WUW_COMMAND_TIMEOUT:
                                            finishWakeup = true;
                                            status = NativeElvis.SPEECH_ENDED;
                                            break;
                                        default: {
                                            Logger.error(this, "Unexpected wake-up loop status: " + wakeupStatus);
                                            finishWakeup = true;
                                        }
                                    }
                                } else {
                                    status = wakeupStatus == NativeElvis.WUW_COMMAND_STARTED ? NativeElvis.SPEECH : NativeElvis.SILENCE;
                                }
                                _lastWakeupStatus = wakeupStatus;
                            } else {
                                // Recognition and adaptation both use processAudio. At the end of
                                // speech a result is fetched from the engine with the session's
                                // grammar.
                                status = _nativeElvis.processAudio(chunkShorts);
                                _speechEnded = status == NativeElvis.SPEECH_ENDED;
                                if (_speechEnded) {
                                    result = _nativeElvis.getResult(_recogGrammar);
                                }
                            }

                            // Energy is posted for every piece, including silent ones. hasSpeech
                            // is true for SPEECH and SPEECH_ENDED.
                            final float soundLevel = getSoundLevel();
                            final boolean hasSpeech = status == NativeElvis.SPEECH || status == NativeElvis.SPEECH_ENDED;

                            _mainThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (_currentRecognition != Recognition.this) {
                                        return;
                                    }

                                    if (_audioEnergyListener != null) {
                                        _audioEnergyListener.onEnergyLevelAvailable(soundLevel, hasSpeech);
                                    }
                                }
                            });


                            // Any path that sets finishWakeup ends the session as SPEECH_ENDED, so
                            // a null result then surfaces as NO_RESULT.
                            if (_mode == RecognitionMode.WAKEUP && finishWakeup) {
                                // WakeupMode is over--clear internal buffers.
                                _nativeElvis.finishWakeupMode(_stateFileName);
                                _speechEnded = true;
                                status = NativeElvis.SPEECH_ENDED;
                            }
                            // The adaptation is processed on the worker thread as soon as speech
                            // ends, before the main thread is told.
                            if (_mode == RecognitionMode.ADAPTATION) {
                                if (_speechEnded) {
                                    adaptationResult = _nativeElvis.processAdaptation();
                                    if (adaptationResult.getStatus() && _terminateAdaptationSession) {
                                        if (!_nativeElvis.finishAdapting(_stateFileName, false)) {
                                            adaptationResult = new ElvisAdaptationResult(false, adaptationResult.getMiscLogging());
                                        }
                                    }
                                }
                            }
                            updateRecognitionLoggingStatus();

                            // SILENCE pieces only report energy. SPEECH fires the start listener
                            // once. Any other status ends the session on the main thread: the
                            // audio is disconnected, the end listener fires on SPEECH_ENDED, then
                            // the result, NO_RESULT or adaptation step is delivered, and _started
                            // is cleared so a later stop posts no engine finish.
                            if (status != NativeElvis.SILENCE) {
                                final int finalStatus = status;
                                final ElvisAdaptationResult finalAdaptResult = adaptationResult;
                                final ElvisResult finalResult = result;
                                _mainThreadHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (_currentRecognition != Recognition.this) { // previously cancelled
                                            return;
                                        } else if (finalStatus == NativeElvis.SPEECH) {
                                            if (_speechStartListener != null) {
                                                Logger.debug(ElvisRecognizerBase.this, "Elvis detected start of speech");
                                                _speechStartListener.onStartOfSpeech();
                                                _speechStartListener = null;
                                            }
                                        } else {
                                            disconnectAudioSource();
                                            if (finalStatus == NativeElvis.SPEECH_ENDED) {
                                                Logger.debug(ElvisRecognizerBase.this, "Elvis detected end of speech.");
                                                if (_speechEndListener != null) {
                                                    _speechEndListener.onEndOfSpeech();
                                                    _speechEndListener = null;
                                                }
                                            } else {
                                                // Error detecting end of speech or wake up
                                                Logger.debug(ElvisRecognizerBase.this, "Elvis speech error.");
                                            }
                                            if (_mode == RecognitionMode.ADAPTATION) {
                                                handleAdaptationStep(finalAdaptResult);
                                            } else {
                                                if (finalResult == null) {
                                                    handleError(new ElvisError(ElvisError.Reason.NO_RESULT));
                                                } else {
                                                    handleResult(finalResult);
                                                }
                                            }
                                            _started = false;
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }
        }

        /**
         * Posted from a start job whose engine call failed. _started is cleared before stop, so
         * stop only detaches the listeners and audio and posts no finish. The error then goes out
         * through the guarded handlers.
         */
        private void handleStartError() {
            _mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Failed to start recognize. We are no longer processing
                    _started = false;
                    // stop the audio source
                    stop(/* cancelled= */true);
                    // Invoke the error callbacks
                    if (_mode == RecognitionMode.ADAPTATION) {
                        handleAdaptationStep(new ElvisAdaptationResult(/* status= */false, /* miscLogging= */null));
                    } else {
                        handleError(new ElvisError(ElvisError.Reason.CANT_START));
                    }
                }
            });
        }

        /**
         * Logs latency as uptimeMillis minus the result's wake-up end timestamp; for example, 1500
         * and 1320 log 180 ms. The field is cleared before the listener runs, so the listener can
         * start a new session without this one being cancelled.
         */
        private void handleResult(final ElvisResult elvisResult) {
            if (_currentRecognition == this) {
                long endTimestamp = elvisResult.getWakeupEndTimestamp();
                long now = SystemClock.uptimeMillis();
                Logger.verbose(this, "[LATCHK] Engine combo wake-up latency: "
                + (now - endTimestamp)
                + " ms.");
                _currentRecognition = null;
                if (_resultListener != null) {
                    _resultListener.onResult(elvisResult);
                    _resultListener = null;
                }
            }
        }

        /**
         * Clears the field before the callback for the same reason as handleResult, and drops the
         * listener so later errors cannot reach it.
         */
        private void handleError(final ElvisError elvisError) {
            if (_currentRecognition == this) {
                _currentRecognition = null;
                if (_resultListener != null) {
                    _resultListener.onError(elvisError);
                    _resultListener = null;
                }
            }
        }

        /**
         * A progress listener gets the full result, including misc logging; a plain step listener
         * gets only the status. The result must not be null.
         */
        private void handleAdaptationStep(final ElvisAdaptationResult result) {
            if (_currentRecognition == this) {
                _currentRecognition = null;
                if (_adaptationStepListener != null) {
                    if (_adaptationStepListener instanceof AdaptationProgressListener) {
                        ((AdaptationProgressListener) _adaptationStepListener).onComplete(result);
                    } else {
                        _adaptationStepListener.onComplete(result.getStatus());
                    }
                    _adaptationStepListener = null;
                }
            }
        }

        /**
         * Processes the delivered audio, then stops without cancelling if the source has become
         * inactive, so the engine is finished and its outcome delivered.
         */
        @Override
        public void chunksAvailable(final AudioSource<AudioChunk> audioSource) {
            if (_currentRecognition != this) {
                return; // already cancelled
            }
            handleNewAudio(audioSource);
            if (!audioSource.isActive()) {
                stop(/* cancelled= */false);
            }
        }

        /**
         * Dropped frames end the session as cancelled, reporting AUDIO_FRAMES_DROPPED, or a failed
         * step in adaptation mode.
         */
        @Override
        public void framesDropped(final AudioSource<AudioChunk> audioSource) {
            if (_currentRecognition != this) {
                return; // Already cancelled
            }
            stop(/* cancelled= */true);
            if (_mode == RecognitionMode.ADAPTATION) {
                handleAdaptationStep(new ElvisAdaptationResult(/* status= */false, /* miscLogging= */null));
            } else {
                handleError(new ElvisError(ElvisError.Reason.AUDIO_FRAMES_DROPPED));
            }
        }

        /**
         * A closed source ends the session as stopListening does, letting the engine finish and
         * report.
         */
        @Override
        public void sourceClosed(final AudioSource<AudioChunk> audioSource) {
            if (_currentRecognition != this) {
                return; // Already cancelled
            }
            stop(/* cancelled= */false);
        }
    }

    /**
     * @return A handler to post tasks to the worker thread.
     */
    protected abstract NMTHandler getWorkerThreadHandler();

    /**
     * Picks the highest-ranked quality among the models matching the language and the rate in Hz,
     * using the fixed order below. Unknown quality strings and no match count as rank 0, so the
     * fallback is "sigproc". For example, models offering vs4uc and vs45prem give rank 3,
     * vs45prem.
     */
    private String getQuality(String language, int rate) {
        // We try to instantiate the best quality that we can.
        // Quality are not sorted by rank so we have to write the order explicitly.
        final String[] qualityRanks = new String[4];
        {
            int i = 0;
            qualityRanks[i++] = "sigproc";
            qualityRanks[i++] = "vs4uc";
            qualityRanks[i++] = "vs45std";
            qualityRanks[i++] = "vs45prem";
        }

        int bestQualityRank = 0;
        for (ElvisModelInfo modelInfo : getAvailableModels()) {
            if (modelInfo.language.name.equals(language) && rate == modelInfo.frequencyHz) {
                int qualityRank = 0;
                for (int i = 0; i < qualityRanks.length; ++i) {
                    if (qualityRanks[i].equals(modelInfo.quality)) {
                        qualityRank = i;
                    }
                }

                if (qualityRank > bestQualityRank) {
                    bestQualityRank = qualityRank;
                }
            }
        }

        return qualityRanks[bestQualityRank];
    }

    /**
     * Set on the worker thread by each start job, and read both there and on the main thread to
     * route results and engine finish calls.
     */
    private enum RecognitionMode {
        RECOGNITION, WAKEUP, ADAPTATION, ENDPOINTING
    }

    /**
     * Maximum number of word actions one wordsJob run sends before re-posting itself.
     */
    private static final int WORDCLASS_BATCH_SIZE = 100;
}
