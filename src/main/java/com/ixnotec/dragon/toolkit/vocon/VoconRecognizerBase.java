/*
 * Implements the recognizer API on top of the native engine wrapper _nativeVocon. Engine work runs
 * in runnables posted to a worker handler, and the outcome is posted back through a main-thread
 * handler. Most public methods first check the _isInitialized and _isReleased flags on the caller
 * thread and cancel the current rebuild, compilation or recognition before posting new work. Three
 * inner classes carry the long jobs: Rebuild feeds grammar contexts and dynamic-slot words to the
 * engine in batches, Compilation builds a fuzzy-match table row by row, and Recognition is an
 * audio sink that queues incoming chunks until the engine pulls them. The fields
 * _currentRecognition, _currentRebuild and _currentCompilation name the one operation of each kind
 * that may still report. Late callbacks compare themselves against these fields and drop out when
 * they no longer match.
 */
package com.ixnotec.dragon.toolkit.vocon;

import android.os.SystemClock;

import com.ixnotec.dragon.toolkit.Build;
import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSink;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.SpeechDetectionListener;
import com.ixnotec.dragon.toolkit.core.Word;
import com.ixnotec.dragon.toolkit.core.WordAction;
import com.ixnotec.dragon.toolkit.language.LanguageEvent;
import com.ixnotec.dragon.toolkit.oem.api.Factory;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;
import com.ixnotec.dragon.toolkit.util.internal.ThreadUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

import junit.framework.Assert;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/* Implementation of the external VoCon Hybrid interface. */
abstract class VoconRecognizerBase extends VoconRecognizer
{
    /**
     * Base confidence that a wake-up result must reach. startWakeupMode subtracts the caller's
     * confidencePenalty from it, so a penalty of 200 gives an accept level of 4500 and a negative
     * penalty raises the bar.
     */
    private static final int WAKEUP_CONFIDENCE_THRESHOLD = 4700;

    /**
     * Largest number of word actions the rebuild's words job handles in one worker run before it
     * reposts itself. A slot with 1200 changes is handled in runs of 500, 500 and 200, and
     * cancellation checks and other posted jobs can run in between.
     */
    private static final int WORDCLASS_BATCH_SIZE = 500;

    /**
     * Most engine calls go through runnables on the worker handler. The model listing,
     * verbose-logging, cancelAsr, resetCancelAsr and stopRecognitionResults calls run on whichever
     * thread invokes them.
     */
    private final NativeVocon _nativeVocon;
    /**
     * The grammar this class believes the engine holds. A finished Rebuild merges its working
     * grammar into this object, clearGrammar swaps in an empty Grammar, and a state-only load
     * replaces it with the grammar read from the state file.
     */
    private Grammar _grammar;

    /**
     * Set on the worker only when createVocon succeeds. Later worker jobs test it before touching
     * the engine, and they report NOT_INITIALIZED or skip their work when it is false.
     */
    private boolean _isVoconCreated;
    /**
     * Set on the caller thread as soon as initialize is called, before the engine is loaded. It
     * therefore means that initialize ran, not that loading succeeded, which _isVoconCreated
     * tracks.
     */
    private boolean _isInitialized;
    /**
     * When true, every state-checked call fails. release sets it at once when the object was never
     * initialized. Otherwise it is set only on the worker after the engine is destroyed, so calls
     * made in the meantime still pass the check.
     */
    private boolean _isReleased;

    /**
     * The recognition allowed to deliver callbacks. Stale Recognition objects compare themselves
     * against this field, and each start cancels the previous one before replacing it.
     */
    private Recognition _currentRecognition;
    /**
     * Non-null while a grammar rebuild runs. The start methods and resource methods refuse to run
     * while it is set, and loadStateAndGrammar also places an unstarted Rebuild here as an
     * identity token.
     */
    private Rebuild _currentRebuild;
    /**
     * The fuzzy-match compilation in progress, if any. Starting a new one cancels the old one
     * first.
     */
    private Compilation _currentCompilation;
    /**
     * Path given to initialize, stored on the worker. saveState, loadStateAndGrammar and the last
     * step of a rebuild read and write the engine state there.
     */
    private String _stateFileName;

    /**
     * Created by Factory in the constructor. Work that finishes on the worker posts its listener
     * callbacks through this handler.
     */
    private final NMTHandler _mainThreadHandler;
    /**
     * Either the handler passed to the constructor or the one the subclass supplies. All runnables
     * for one recognizer go through this single handler.
     */
    private final NMTHandler _workerThreadHandler;

    /**
     * Uses the worker handler it is given when one is passed, and otherwise calls the subclass's
     * getWorkerThreadHandler. That abstract call runs during superclass construction, so a
     * subclass implementation cannot rely on its own fields being initialized yet.
     */
    VoconRecognizerBase(NativeVocon nativeVocon, NMTHandler workerHandler)
    {
        _nativeVocon = nativeVocon;
        _grammar = new Grammar();

        _mainThreadHandler = Factory.createNMTHandler();

        if (workerHandler == null) {
            _workerThreadHandler = getWorkerThreadHandler();
        }
        else {
            _workerThreadHandler = workerHandler;
        }
    }

    /**
     * Supplies the worker handler when the constructor receives none. It is called once, from the
     * constructor.
     */
    protected abstract NMTHandler getWorkerThreadHandler();

    @Override
    public void enableVerboseAndroidLogging(boolean enable)
    {
        _nativeVocon.enableVoconVerboseLogging(enable);
    }

    /*
     * (non-Javadoc)
     * @see com.ixnotec.dragon.toolkit.vocon.VoconRecognizer#getAvailableModels()
     */
    @Override
    public List<VoconModelInfo> getAvailableModels()
    {
        // Asks the engine to fill availableModels, then maps each entry to a VoconModelInfo by
        // comparing its language string with the name of every entry in LangSpecs.ALL_LANGUAGES.
        // An entry whose language matches no known name is dropped. If the engine listing fails,
        // an empty list is returned instead of null.
        List<VoconModelInfo> modelInfoList;
        ArrayList<NativeModelInfo> availableModels = new ArrayList<NativeModelInfo>();

        if (_nativeVocon.listAvailableModels(availableModels)) {
            modelInfoList = new ArrayList<VoconModelInfo>(availableModels.size());

            for (NativeModelInfo entry : availableModels) {
                int sizeInKb = entry.sizeKb;

                for (VoconLanguage knowLang : LangSpecs.ALL_LANGUAGES) {
                    if (knowLang.name.equals(entry.language)) {
                        VoconModelInfo vmi = new VoconModelInfo(knowLang, sizeInKb);
                        modelInfoList.add(vmi);
                	}
                }
            }
        }
        else {
            Logger.error(this, "Unable to detect supported VoCon models");
            modelInfoList = new ArrayList<VoconModelInfo>(0); // empty list
        }

        return modelInfoList;
    }

    /*
     * (non-Javadoc)
     * @see com.ixnotec.dragon.toolkit.vocon.VoconRecognizer#getAvailableModels(com.ixnotec.dragon.toolkit.vocon.VoconLanguage)
     */
    @Override
    public List<VoconModelInfo> getAvailableModels(VoconLanguage voconLanguage)
    {
        // Filters the fresh list in place by index. After a removal, i steps back so that the
        // element shifted into position i is tested next. For example, filtering [en, fr, en] for
        // en removes index 1, i goes back to 1, and the second en is kept.
        List<VoconModelInfo> list = getAvailableModels();
        for (int i=0;i<list.size();i++) {
            VoconModelInfo mi = list.get(i);
            if (!mi.language.equals(voconLanguage)) {
                list.remove(i);
                i--;
            }
        }
        return list;
    }

    /*
     * (non-Javadoc)
     * @see com.ixnotec.dragon.toolkit.vocon.VoconRecognizer#initialize(com.ixnotec.dragon.toolkit.vocon.VoconConfig,
     * java.lang.String)
     */
    @Override
    public void initialize(final VoconConfig config, final String stateFileName, final InitializeListener listener)
    {
        // The state checks and the flag change happen on the caller thread, so a second initialize
        // fails at once even while the first load is still pending. The actual engine creation
        // happens on the worker.
        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, !_isInitialized, "Already initialized");
        Checker.checkArgForNull("config", config);

        _isInitialized = true;

        _workerThreadHandler.post(new Runnable() {
            @Override
            public void run()
            {
                // Stored on the worker, where the state save and load jobs read it.
                _stateFileName = stateFileName;

                String language = config.language;

                String acmodFileName = config.acmodfile;
                String clcFileName = config.clcfile;
                int size = config.size;

                // A size of -1 asks for the largest installed model for the language. getSize
                // compares model names against language, so this path expects config.language to
                // be set, and it yields 0 when no model matches.
                if (size == -1) {
                    size = getSize(language);
                }

                // An acmod file given in the config always wins. Only when none is given is a file
                // name pattern built from the language and size and matched against the files the
                // engine can find.
                if (acmodFileName == null && language != null) {
                    // attempt to determine acmod file from lang and size
                    String acmodFileNameRegEx = LangSpecs.getAcmodFileNameRegEx(language, size);
                    acmodFileName = _nativeVocon.getMatchedFileName(acmodFileNameRegEx);
                }

                String domain = config.domain;

                // The literal "unspecified" makes getDomain choose among the CLC domains installed
                // for the language. Any other value, including null, is used as given.
                if ("unspecified".equals(domain)) {
                    domain = getDomain(language);
                }

                // As with the acmod file, an explicit CLC file wins. Otherwise the name is found
                // from the language and the resolved domain.
                if (clcFileName == null && language != null) {
                    // attempt to determine CLC file from lang and domain
                    String clcFileNameRegEx = LangSpecs.getClcFileNameRegEx(language, domain);
                    clcFileName = _nativeVocon.getMatchedFileName(clcFileNameRegEx);
                }

                // The listener receives the outcome on the main thread whether or not creation
                // succeeds. On failure _isVoconCreated stays false, and later worker jobs report
                // NOT_INITIALIZED.
                final boolean success = _nativeVocon.createVocon(acmodFileName, clcFileName);

                if (success) {
                    _isVoconCreated = true;
                }

                _mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run()
                    {
                        if (listener != null) {
                            listener.onLoaded(VoconRecognizerBase.this, success);
                        }
                    }
                });
            }
        });
    }

    /**
     * Returns the largest sizeKb among the available models whose language name equals the
     * argument, or 0 when none matches. For example, models of 20000 and 35000 KB for the same
     * language give 35000.
     */
    private int getSize(String language)
    {
        List<VoconModelInfo> modelInfoList = getAvailableModels();
        int modelSize = 0;
        for (VoconModelInfo mi : modelInfoList) {
            if (language.equals(mi.language.name)) {
                if (mi.sizeKb > modelSize) {
                    modelSize = mi.sizeKb;
                }
            }
        }
        return modelSize;
    }

    /**
     * Ranks domains by their position in the array and returns the highest-ranked one offered by
     * some CLC for the language, defaulting to the first entry. Only an exact match raises
     * currentIndex above 0, so an entry with domain "cfg3" lifts bestIndex to 2, and a later
     * "cfg1" at index 1 cannot lower it. A domain that is not in the array never changes the
     * result.
     */
    private String getDomain(String language)
    {
        String bestDomain = "vadvde"; // Peferred default choice
        String[] domains = { "vadvde", "cfg1", "cfg3", "mpthree", "mpthreevad", "mpthreevadml" };
        ArrayList<NativeClcInfo> clcList = new ArrayList<NativeClcInfo>();
        int bestIndex = 0;

        // When the engine cannot list its CLC files, the default domain is returned unchanged.
        if (_nativeVocon.listAvailableClcs(clcList)) {
            for (NativeClcInfo entry : clcList) {
                if (language.equals(entry.language)) {
                    for (int i=0; i<domains.length; i++) {
                        int currentIndex = 0;

                        if (domains[i].equals(entry.domain)) {
                            currentIndex = i;
                        }

                        if (currentIndex > bestIndex) {
                            bestIndex = currentIndex;
                            bestDomain = domains[bestIndex];
                        }
                    }
                }
            }
        }

        return bestDomain;
    }

    /*
     * (non-Javadoc)
     * @see com.ixnotec.dragon.toolkit.vocon.VoconRecognizer#initialize(com.ixnotec.dragon.toolkit.vocon.VoconConfig,
     * java.lang.String)
     */
    @Override
    public void initialize(VoconConfig config, String stateFileName)
    {
        // Same as the three-argument form with no listener, so the outcome of loading is not
        // reported.
        initialize(config, stateFileName, null);
    }

    /*
     * (non-Javadoc)
     * @see com.ixnotec.dragon.toolkit.vocon.VoconRecognizer#release()
     */
    @Override
    public void release()
    {
        // Releases without notification.
        release(null);
    }

    /*
     * (non-Javadoc)
     * @see com.ixnotec.dragon.toolkit.vocon.VoconRecognizer#release(com.ixnotec.dragon.toolkit.vocon.VoconRecognizer
     * .ReleaseListener)
     */
    @Override
    public void release(final ReleaseListener listener)
    {
        // An object that was never initialized is released at once, and its listener is called on
        // the caller thread. Otherwise the current recognition is cancelled and a grammar clear is
        // queued ahead of the destroy job, so the worker removes the word classes before
        // destroyVocon runs.
        Checker.checkState(this, !_isReleased);

        if (!_isInitialized) {
            _isReleased = true;

            if (listener != null) {
                listener.onReleased(this);
            }

            return;
        }

        terminateCurrentRecognition();

        // clearGrammar posts its worker runnable before the one below, so the clear still sees
        // _isVoconCreated as true. Its main-thread part later resets _grammar to an empty Grammar.
        clearGrammar(null);

        _workerThreadHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // _isReleased becomes true here on the worker. Until this runs, calls from the
                // main thread still pass the !_isReleased check.
                if (_isVoconCreated) {
                    _nativeVocon.destroyVocon();
                }

                _isVoconCreated = false;
                _isReleased = true;

                if (listener != null) {
                    _mainThreadHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            listener.onReleased(VoconRecognizerBase.this);
                        }
                    });
                }
            }
        });
    }

    /* (non-Javadoc)
     * @see com.ixnotec.dragon.toolkit.vocon.VoconRecognizer#checkWakeupPhrases(java.util.List,
     * com.ixnotec.dragon.toolkit.vocon.VoconRecognizer.WakeupCheckListener)
     */
    @Override
    public void checkWakeupPhrases(final List<String> wakeupPhrases, final WakeupCheckListener wakeupCheckListener)
    {
        // Scores each phrase by creating a temporary wake-up context, reading the quality value
        // the engine writes into value[0], and destroying the context before the next phrase. If
        // the engine was never created the listener gets NOT_INITIALIZED. Otherwise it gets one
        // WakeupCheckResult with a quality value for every phrase.
        Checker.checkArgForNull("wakeupPhrases", wakeupPhrases);
        Checker.checkArgForNull("wakeupCheckListener", wakeupCheckListener);
        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, _isInitialized);

        _workerThreadHandler.post(new Runnable() {
            @Override
            public void run()
            {
                if (!_isVoconCreated) {
                    _mainThreadHandler.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            wakeupCheckListener.onError(new VoconError(VoconError.Reason.NOT_INITIALIZED));
                        }
                    });
                    return;
                }

                final WakeupCheckResult wakeupCheckResult = new WakeupCheckResult();
                // A one-slot out parameter reused for every phrase. Each value is read right after
                // its own createWuwContext call, before the next phrase overwrites it.
                long value[] = new long[1];
                for (String phrase : wakeupPhrases) {
                    VoconContext context = new VoconContext("wakeupcheck", phrase, 0);
                    _nativeVocon.createWuwContext(context, value);
                    // The engine writes a long, which is narrowed to int for the result.
                    wakeupCheckResult.AddPhraseQuality(phrase, (int)value[0]);
                    _nativeVocon.destroyContext(context);
                }

                _mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run()
                    {
                        wakeupCheckListener.onComplete(wakeupCheckResult);
                    }
                });
            }
        });
    }

    /**
     * Both maps are stored by reference, exactly as the setters receive them. Only the
     * startRecognition overload without explicit parameters reads them, and _fxParams stays null
     * until setFxParams is called.
     */
    private Map<VoconParam, Integer> _fxParams;
    private Map<VoconParam, Integer> _ctxParams;

    /*
     * (non-Javadoc)
     * @see com.ixnotec.dragon.toolkit.vocon.VoconRecognizer#setFxParams(java.util.Map)
     */
    @Override
    public void setFxParams(Map<VoconParam, Integer> fxParams)
    {
        _fxParams = fxParams;
    }

    /*
     * (non-Javadoc)
     * @see com.ixnotec.dragon.toolkit.vocon.VoconRecognizer#setCtxParams(java.util.Map)
     */
    @Override
    public void setCtxParams(Map<VoconParam, Integer> ctxParams)
    {
        _ctxParams = ctxParams;
    }

    /*
     * (non-Javadoc)
     * @see com.ixnotec.dragon.toolkit.vocon.VoconRecognizer#startSpeechDetection(com.ixnotec.dragon.toolkit.audio.
     * AudioSource , com.ixnotec.dragon.toolkit.audio.SpeechDetectionListener)
     */
    @Override
    public void startSpeechDetection(AudioSource<AudioChunk> audioSource, SpeechDetectionListener speechDetectionListener)
    {
        // Defaults to 1500 ms of trailing silence and to starting after a reset, with no signal
        // listener.
        startSpeechDetection(audioSource, 1500, true, speechDetectionListener, null);
    }


    /*
     * (non-Javadoc)
     * @see com.ixnotec.dragon.toolkit.vocon.VoconRecognizer#startSpeechDetection(com.ixnotec.dragon.toolkit.audio.
     * AudioSource , boolean, com.ixnotec.dragon.toolkit.audio.SpeechDetectionListener)
     */
    @Override
    public void startSpeechDetection(final AudioSource<AudioChunk> audioSource, boolean largePause, SpeechDetectionListener listener)
    {
        // largePause selects 1500 ms of trailing silence to end speech, otherwise 900 ms.
        int pause = largePause ? 1500 : 900;
        startSpeechDetection(audioSource, pause, true, listener, null);
    }

    /* (non-Javadoc)
     * @see com.ixnotec.dragon.toolkit.vocon.VoconRecognizer#startSpeechDetection(com.ixnotec.dragon.toolkit.audio.
     * AudioSource, int, com.ixnotec.dragon.toolkit.audio.SpeechDetectionListener)
     */
    @Override
    public void startSpeechDetection(final AudioSource<AudioChunk> audioSource, final int timeInMillis, SpeechDetectionListener listener)
    {
        startSpeechDetection(audioSource, timeInMillis, true, listener, null);
    }

    /*
     * (non-Javadoc)
     * @see com.ixnotec.dragon.toolkit.vocon.VoconRecognizer#startSpeechDetection(com.ixnotec.dragon.toolkit.audio.
     * AudioSource , int, com.ixnotec.dragon.toolkit.audio.SpeechDetectionListener,
     * com.ixnotec.dragon.toolkit.vocon.VoconRecognizer.SignalListener)
     */
    @Override
    public void startSpeechDetection(final AudioSource<AudioChunk> audioSource, final int timeInMillis, SpeechDetectionListener listener, SignalListener signalListener)
    {
        startSpeechDetection(audioSource, timeInMillis, true, listener, signalListener);
    }

    /* (non-Javadoc)
     * @see com.ixnotec.dragon.toolkit.vocon.VoconRecognizer#startSpeechDetection(com.ixnotec.dragon.toolkit.audio.
     * AudioSource, int, boolean, com.ixnotec.dragon.toolkit.audio.SpeechDetectionListener,
     * com.ixnotec.dragon.toolkit.vocon.VoconRecognizer.SignalListener)
     */
    @Override
    public void startSpeechDetection(final AudioSource<AudioChunk> audioSource, final int silencePeriodInMillis,
            final boolean startAfterReset, final SpeechDetectionListener speechDetectionListener,
            final SignalListener signalListener)
    {
        // Runs endpointing only: the Recognition has no result listener and reports just start and
        // end of speech plus signal updates. silencePeriodInMillis must be positive and becomes
        // the TSILENCE value. A rebuild in progress makes the state check fail instead of queueing
        // the request.
        Checker.checkArgForNull("audioSource", audioSource);
        Checker.checkArgForCondition("silenceDurationMs", "> 0", silencePeriodInMillis > 0);
        Checker.checkArgForNull("speechDetectionListener", speechDetectionListener);
        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, _isInitialized);
        Checker.checkState(this, _currentRebuild == null, "A rebuild is in progress");

        // A fixed front-end parameter set for endpointing. Only TSILENCE depends on the caller,
        // and the stored _fxParams are not used here.
        Map<VoconParam, Integer> fxParams = new HashMap<VoconParam, Integer>();
        fxParams.put(ParamSpecs.Fx.START_ENABLE, 1);
        fxParams.put(ParamSpecs.Fx.MINSPEECH, 60);  // 60ms
        fxParams.put(ParamSpecs.Fx.TIMEOUT_LSILENCE, 0);
        fxParams.put(ParamSpecs.Fx.TIMEOUT_SPEECH, 10000); // 10sec
        fxParams.put(ParamSpecs.Fx.TSILENCE, silencePeriodInMillis);
        fxParams.put(ParamSpecs.Fx.EVENT_TIMER, 100);
        fxParams.put(ParamSpecs.Fx.KNOWN_SPEAKER_CHANGES, 0);
        fxParams.put(ParamSpecs.Fx.FARTALK, 1);
        fxParams.put(ParamSpecs.Fx.SPEAKER_ADAPTATION, 3);

        // Cancelling first means the previous recognition's result listener, if it had one, gets
        // CANCELED before the new Recognition is installed.
        cancelRecognition();

        _currentRecognition = new Recognition(null, speechDetectionListener, signalListener);
        _currentRecognition.startEndpointing(audioSource, fxParams, startAfterReset);
    }

    /*
     * (non-Javadoc)
     * @see com.ixnotec.dragon.toolkit.vocon.VoconRecognizer#startTimedRecognitionMode(com.ixnotec.dragon.toolkit.audio.
     * AudioSource, com.ixnotec.dragon.toolkit.vocon.VoconContext,
     * com.ixnotec.dragon.toolkit.audio.SpeechDetectionListener,
     * com.ixnotec.dragon.toolkit.vocon.VoconRecognizer.SignalListener,
     * com.ixnotec.dragon.toolkit.vocon.VoconRecognizer.ResultListener)
     */
    @Override
    public void startTimedRecognitionMode(final AudioSource<AudioChunk> audioSource, final VoconContext activeContext,
            final SpeechDetectionListener speechDetectionListener, final SignalListener signalListener,
            final ResultListener resultListener)
    {
        // Builds its own front-end map and applies fixed context timings (TSILENCE 600,
        // TSILENCE_FX 300) to the caller's context object through setParams before delegating. The
        // stored _fxParams and _ctxParams are not used in this mode.
        Checker.checkArgForNull("activeContext", activeContext);

        Map<VoconParam, Integer> fxParams = new HashMap<VoconParam, Integer>();
        fxParams.put(ParamSpecs.Fx.START_ENABLE, 1);
        fxParams.put(ParamSpecs.Fx.MINSPEECH, 60);  // 60ms
        fxParams.put(ParamSpecs.Fx.TIMEOUT_LSILENCE, 10000);
        fxParams.put(ParamSpecs.Fx.TIMEOUT_SPEECH, 10000); // 10sec
        fxParams.put(ParamSpecs.Fx.EVENT_TIMER, 100);
        fxParams.put(ParamSpecs.Fx.KNOWN_SPEAKER_CHANGES, 0);
        fxParams.put(ParamSpecs.Fx.FARTALK, 0);

        Map<VoconParam, Integer> ctxParams = new HashMap<VoconParam, Integer>();
        ctxParams.put(ParamSpecs.Ctx.TSILENCE, 600);
        ctxParams.put(ParamSpecs.Ctx.TSILENCE_FX, 300);

        List<VoconContext> list = new ArrayList<VoconContext>(1);

        activeContext.setParams(ctxParams);
        list.add(activeContext);

        startRecognition(audioSource, fxParams, list, speechDetectionListener, signalListener, resultListener);
    }

    /*
     * (non-Javadoc)
     * @see com.ixnotec.dragon.toolkit.vocon.VoconRecognizer#startFuzzyMatchRecognition(com.ixnotec.dragon.toolkit.audio.
     * AudioSource, com.ixnotec.dragon.toolkit.vocon.VoconContext,
     * com.ixnotec.dragon.toolkit.audio.SpeechDetectionListener,
     * com.ixnotec.dragon.toolkit.vocon.VoconRecognizer.SignalListener,
     * com.ixnotec.dragon.toolkit.vocon.VoconRecognizer.ResultListener)
     */
    @Override
    public void startFuzzyMatchRecognition(final AudioSource<AudioChunk> audioSource,
            final VoconContext activeContext, final SpeechDetectionListener speechDetectionListener,
            final SignalListener signalListener, final ResultListener resultListener)
    {
        // Like the timed mode, but the context gets TSILENCE 0, TSILENCE_FX 600, an ACCURACY value
        // of 5000 and list-size limits of 10. These are applied to the caller's context object
        // itself.
        Checker.checkArgForNull("activeContext", activeContext);

        Map<VoconParam, Integer> fxParams = new HashMap<VoconParam, Integer>();
        fxParams.put(ParamSpecs.Fx.START_ENABLE, 1);
        fxParams.put(ParamSpecs.Fx.MINSPEECH, 60);  // 60ms
        fxParams.put(ParamSpecs.Fx.TIMEOUT_LSILENCE, 10000);
        fxParams.put(ParamSpecs.Fx.TIMEOUT_SPEECH, 10000); // 10sec
        fxParams.put(ParamSpecs.Fx.EVENT_TIMER, 100);
        fxParams.put(ParamSpecs.Fx.KNOWN_SPEAKER_CHANGES, 0);
        fxParams.put(ParamSpecs.Fx.FARTALK, 0);

        Map<VoconParam, Integer> ctxParams = new HashMap<VoconParam, Integer>();
        ctxParams.put(ParamSpecs.Ctx.TSILENCE, 0);
        ctxParams.put(ParamSpecs.Ctx.TSILENCE_FX, 600);
        ctxParams.put(ParamSpecs.Ctx.ACCURACY, 5000);
        ctxParams.put(ParamSpecs.Ctx.MAX_COLLAPSED_LISTSIZE, 10);
        ctxParams.put(ParamSpecs.Ctx.MAX_NBR_UNCOLLAPSED_ENTRIES, 10);

        List<VoconContext> list = new ArrayList<VoconContext>(1);

        activeContext.setParams(ctxParams);
        list.add(activeContext);

        startRecognition(audioSource, fxParams, list, speechDetectionListener, signalListener, resultListener);
    }

    /*
     * (non-Javadoc)
     * @see com.ixnotec.dragon.toolkit.vocon.VoconRecognizer#startRecognition(com.ixnotec.dragon.toolkit.audio.
     * AudioSource, java.util.List, com.ixnotec.dragon.toolkit.audio.SpeechDetectionListener,
     * com.ixnotec.dragon.toolkit.vocon.VoconRecognizer.SignalListener,
     * com.ixnotec.dragon.toolkit.vocon.VoconRecognizer.ResultListener)
     */
    @Override
    public void startRecognition(AudioSource<AudioChunk> audioSource, List<VoconContext> activeContexts,
            SpeechDetectionListener speechDetectionListener, SignalListener signalListener,
            ResultListener resultListener)
    {
        // Applies the stored _ctxParams to every active context only when that map is non-null and
        // non-empty. The stored _fxParams are passed to RecognitionParam.Builder even when they
        // are null.
        Checker.checkArgForNull("activeContexts", activeContexts);

        if (_ctxParams != null && _ctxParams.size() > 0) {
            for (VoconContext context:activeContexts) {
                context.setParams(_ctxParams);
            }
        }

        startRecognition(audioSource, _fxParams, activeContexts, speechDetectionListener, signalListener, resultListener);
    }

    /*
     * (non-Javadoc)
     * @see com.ixnotec.dragon.toolkit.vocon.VoconRecognizer#startRecognition(com.ixnotec.dragon.toolkit.audio.
     * AudioSource, java.util.Map, java.util.List, com.ixnotec.dragon.toolkit.audio.SpeechDetectionListener,
     * com.ixnotec.dragon.toolkit.vocon.VoconRecognizer.SignalListener,
     * com.ixnotec.dragon.toolkit.vocon.VoconRecognizer.ResultListener)
     */
    @Override
    public void startRecognition(final AudioSource<AudioChunk> audioSource, final Map<VoconParam, Integer> fxParams,
            List<VoconContext> activeContexts, SpeechDetectionListener speechDetectionListener,
            SignalListener signalListener, ResultListener resultListener)
    {
        // Wraps the front-end map in a RecognitionParam, leaving every other RecognitionParam
        // setting at the builder's defaults.
        startRecognition(audioSource, activeContexts, new RecognitionParam.Builder(fxParams).build(), speechDetectionListener, signalListener, resultListener);
    }

    /* (non-Javadoc)
     * @see com.ixnotec.dragon.toolkit.vocon.VoconRecognizer#startRecognition(com.ixnotec.dragon.toolkit.audio.AudioSource, java.util.List, com.ixnotec.dragon.toolkit.vocon.RecognitionParam, com.ixnotec.dragon.toolkit.audio.SpeechDetectionListener, com.ixnotec.dragon.toolkit.vocon.VoconRecognizer.SignalListener, com.ixnotec.dragon.toolkit.vocon.VoconRecognizer.ResultListener)
     */
    @Override
    public void startRecognition(final AudioSource<AudioChunk> audioSource, List<VoconContext> activeContexts, final RecognitionParam recogParam,
            SpeechDetectionListener speechDetectionListener, SignalListener signalListener,
            final ResultListener resultListener)
    {
        // Main entry for context-based recognition. The speech and signal listeners may be null,
        // but the result listener may not. Cancelling before installing the new Recognition keeps
        // a single recognition current.
        Checker.checkArgForNull("audioSource", audioSource);
        Checker.checkArgForNull("activeContexts", activeContexts);
        Checker.checkArgForNull("resultListener", resultListener);
        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, _isInitialized);
        Checker.checkState(this, _currentRebuild == null, "A rebuild is in progress");

        cancelRecognition();

        _currentRecognition = new Recognition(resultListener, speechDetectionListener, signalListener);
        _currentRecognition.startRecognizing(audioSource, activeContexts, recogParam);
    }

    /*
     * (non-Javadoc)
     * @see
     * com.ixnotec.dragon.toolkit.vocon.VoconRecognizer#startWakeupMode(com.ixnotec.dragon.toolkit.audio.AudioSource,
     * java.util.List, int, com.ixnotec.dragon.toolkit.vocon.VoconRecognizer.ResultListener)
     */
    @Override
    public void startWakeupMode(AudioSource<AudioChunk> audioSource, List<String> wakeupPhrases, int confidencePenalty,
            ResultListener resultListener)
    {
        // Non-seamless wake-up. A pauseDurationMs of 0 creates one default context per phrase and
        // expects one result per phrase.
        startWakeupMode(audioSource, wakeupPhrases, confidencePenalty, 0, resultListener);
    }

    /*
     * (non-Javadoc)
     * @see
     * com.ixnotec.dragon.toolkit.vocon.VoconRecognizer#startWakeupMode(com.ixnotec.dragon.toolkit.audio.AudioSource,
     * java.util.Map, java.util.List, int, com.ixnotec.dragon.toolkit.vocon.VoconRecognizer.ResultListener)
     */
    @Override
    public void startWakeupMode(final AudioSource<AudioChunk> audioSource, Map<VoconParam, Integer> fxParams,
            final List<String> wakeupPhrases, final int confidencePenalty, final ResultListener resultListener)
    {
        // Caller-supplied front-end map, non-seamless. The map is modified later, when the restart
        // keys are written into it.
        startWakeupMode(audioSource, fxParams, wakeupPhrases, confidencePenalty, 0, resultListener);
    }

    /* (non-Javadoc)
     * @see com.ixnotec.dragon.toolkit.vocon.VoconRecognizer#startSeamlessWakeupMode(com.ixnotec.dragon.toolkit.audio
     * .AudioSource, java.util.List, int, com.ixnotec.dragon.toolkit.vocon.VoconRecognizer.ResultListener)
     */
    @Override
    public void startSeamlessWakeupMode(AudioSource<AudioChunk> audioSource, List<String> wakeupPhrases,
            int confidencePenalty, ResultListener resultListener)
    {
        // The seamless variant passes a 1000 ms pause. Each phrase then gets a second "seamless"
        // context with TSILENCE_FX 1000 and TSILENCE 2000, and the open speech after the phrase
        // must last more than 1200 ms for validateGCResult to accept it.
        startWakeupMode(audioSource, wakeupPhrases, confidencePenalty, 1000, resultListener);
    }

    /* (non-Javadoc)
     * @see com.ixnotec.dragon.toolkit.vocon.VoconRecognizer#startSeamlessWakeupMode(com.ixnotec.dragon.toolkit.audio
     * .AudioSource, java.util.Map, java.util.List, int, com.ixnotec.dragon.toolkit.vocon.VoconRecognizer.ResultListener)
     */
    @Override
    public void startSeamlessWakeupMode(AudioSource<AudioChunk> audioSource, Map<VoconParam, Integer> fxParams,
            List<String> wakeupPhrases, int confidencePenalty, ResultListener resultListener)
    {
        startWakeupMode(audioSource, fxParams, wakeupPhrases, confidencePenalty, 1000, resultListener);
    }

    @Override
    public void startWakeupMode(final AudioSource<AudioChunk> audioSource, final List<String> wakeupPhrases, final int confidencePenalty, final int pauseDurationMs,
            final ResultListener resultListener)
    {
        // Default wake-up front end: a minimum speech length of 150 ms and a speech timeout of
        // 3000 ms, against 60 ms and 10000 ms in the other modes.
        Map<VoconParam, Integer> fxParams = new HashMap<VoconParam, Integer>();
        fxParams.put(ParamSpecs.Fx.START_ENABLE, 1);
        fxParams.put(ParamSpecs.Fx.MINSPEECH, 150);
        fxParams.put(ParamSpecs.Fx.TIMEOUT_LSILENCE, 0);
        fxParams.put(ParamSpecs.Fx.TIMEOUT_SPEECH, 3000);
        fxParams.put(ParamSpecs.Fx.EVENT_TIMER, 100);
        fxParams.put(ParamSpecs.Fx.KNOWN_SPEAKER_CHANGES, 0);
        fxParams.put(ParamSpecs.Fx.FARTALK, 1);
        fxParams.put(ParamSpecs.Fx.SPEAKER_ADAPTATION, 3);

        startWakeupMode(audioSource, fxParams, wakeupPhrases, confidencePenalty, pauseDurationMs, resultListener);
    }

    /*
     * (non-Javadoc)
     * @see
     * com.ixnotec.dragon.toolkit.vocon.VoconRecognizer#startWakeupMode(com.ixnotec.dragon.toolkit.audio.AudioSource,
     * java.util.Map, java.util.List, int, int, com.ixnotec.dragon.toolkit.vocon.VoconRecognizer.ResultListener)
     */
    @Override
    public void startWakeupMode(final AudioSource<AudioChunk> audioSource, final Map<VoconParam, Integer> fxParams,
            final List<String> wakeupPhrases, final int confidencePenalty, final int pauseDurationMs,
            final ResultListener resultListener)
    {
        // pauseDurationMs may be 0 for non-seamless mode but not negative. Both fxParams and
        // wakeupPhrases must be non-empty.
        Checker.checkArgForNull("audioSource", audioSource);
        Checker.checkArgForNull("fxParams", fxParams);
        Checker.checkArgForCondition("fxParams", "not empty", fxParams.size() > 0);
        Checker.checkArgForNull("wakeupPhrases", wakeupPhrases);
        Checker.checkArgForCondition("wakeupPhrases", "not empty", wakeupPhrases.size() > 0);
        Checker.checkArgForCondition("pauseDurationMs", "greater than 0", pauseDurationMs >= 0);
        Checker.checkArgForNull("resultListener", resultListener);
        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, _isInitialized);
        Checker.checkState(this, _currentRebuild == null, "A rebuild is in progress");

        // Both restart keys are forced on for every wake-up start, whatever the caller passed. The
        // caller's map is written to directly, so it must be mutable.
        fxParams.put(ParamSpecs.Fx.AUTOMATIC_RESTART, 1);
        fxParams.put(ParamSpecs.Fx.THREAD_AUTOMATIC_RESTART, 1);

        cancelRecognition();

        // Wake-up mode has no speech or signal listeners and reports only through resultListener.
        _currentRecognition = new Recognition(resultListener, null, null);
        _currentRecognition.startWakeupMode(audioSource, fxParams, wakeupPhrases, confidencePenalty, pauseDurationMs);
    }

    /*
     * (non-Javadoc)
     * @see com.ixnotec.dragon.toolkit.vocon.VoconRecognizer#stopListening()
     */
    @Override
    public void stopListening()
    {
        // stop(false) marks the audio as done without cancelling the engine. poll keeps handing
        // out the queued audio, so a result can still arrive, and it returns false once the queue
        // is drained.
        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, _isInitialized);

        if (_currentRecognition != null) {
            _currentRecognition.stop(false);
        }
    }

    /* (non-Javadoc)
     * @see com.ixnotec.dragon.toolkit.vocon.VoconRecognizer#cancelRecognition()
     */
    @Override
    public void cancelRecognition()
    {
        // Cancelling a Recognition sends CANCELED to its result listener, but only while it is
        // still current.
        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, _isInitialized);

        terminateCurrentRecognition();
    }

    /*
     * (non-Javadoc)
     * @see
     * com.ixnotec.dragon.toolkit.vocon.VoconRecognizer#loadGrammar(com.ixnotec.dragon.toolkit.vocon.Grammar,
     * com.ixnotec.dragon.toolkit.vocon.VoconRecognizer.RebuildListener)
     */
    @Override
    public void loadGrammar(final Grammar grammar, final RebuildListener listener)
    {
        // Uses default load parameters.
        loadGrammar(grammar, new GrammarLoadParam.Builder().build(), listener);
    }

    /* (non-Javadoc)
     * @see com.ixnotec.dragon.toolkit.vocon.VoconRecognizer#loadGrammar(com.ixnotec.dragon.toolkit.vocon.Grammar, boolean, com.ixnotec.dragon.toolkit.vocon.VoconRecognizer.RebuildListener)
     */
    @Override
    public void loadGrammar(final Grammar grammar, final boolean onlineCompile, final RebuildListener listener)
    {
        // Only the online-compile flag differs from the defaults.
        loadGrammar(grammar, new GrammarLoadParam.Builder().setOnlineCompile(onlineCompile).build(), listener);
    }

    /* (non-Javadoc)
     * @see com.ixnotec.dragon.toolkit.vocon.VoconRecognizer#loadGrammar(com.ixnotec.dragon.toolkit.vocon.Grammar, com.ixnotec.dragon.toolkit.vocon.GrammarLoadParam, com.ixnotec.dragon.toolkit.vocon.VoconRecognizer.RebuildListener)
     */
    @Override
    public void loadGrammar(final Grammar grammar, final GrammarLoadParam loadingParam, final RebuildListener listener)
    {
        // Any rebuild and recognition are cancelled first. The new Rebuild works against a copy of
        // the current _grammar and starts incrementally. start only posts the first job, so
        // _currentRebuild stays set until the rebuild completes or fails, and recognition cannot
        // start in the meantime.
        Checker.checkArgForNull("grammar", grammar);
        Checker.checkArgForNull("loadingParam", loadingParam);
        Checker.checkArgForNull("listener", listener);
        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, _isInitialized);

        cancelRebuild();
        cancelRecognition();

        _currentRebuild = new Rebuild(grammar, _grammar, loadingParam, listener);
        _currentRebuild.start(false);
    }

    /*
     * (non-Javadoc)
     * @see com.ixnotec.dragon.toolkit.vocon.VoconRecognizer#clearGrammar(com.ixnotec.dragon.toolkit.vocon.VoconRecognizer
     * .RebuildListener)
     */
    @Override
    public void clearGrammar(final RebuildListener listener)
    {
        // For every slot id used by any context of the current grammar, removes the engine's word
        // class when it exists and always removes the dynamic word context. Success depends only
        // on having a grammar and a created engine. The main-thread part then always replaces
        // _grammar with an empty Grammar, even after an error.
        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, _isInitialized);

        cancelRebuild();
        cancelRecognition();

        _workerThreadHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                boolean success = false;
                if (_grammar != null && _isVoconCreated) {
                    for (VoconContext context:_grammar.getContexts()) {
                        for (String wordClass:context.getSlotIds()) {
                            if (_nativeVocon.hasWordClass(wordClass)) {
                                _nativeVocon.destroyWordClass(wordClass);
                            }
                            _nativeVocon.destroyDynamicWordContext(wordClass);
                        }
                    }
                    success = true;
                }

                final boolean success_final = success;

                _mainThreadHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (listener != null) {
                            if (success_final) {
                                // onComplete receives the grammar as it was before the reset that
                                // follows.
                                listener.onComplete(_grammar, null);
                            }
                            else {
                                listener.onError(new VoconError(VoconError.Reason.CLEAR_GRAMMAR_ERROR));
                            }
                        }
                        _grammar = new Grammar();
                    }
                });
            }
        });
    }

    /*
     * (non-Javadoc)
     * @see com.ixnotec.dragon.toolkit.vocon.VoconRecognizer#cancelRebuild()
     */
    @Override
    public void cancelRebuild()
    {
        // Clears the rebuild's _started flag. Its queued worker jobs return at their next check,
        // and its main-thread completion and error paths also test the flag, so its listener
        // receives nothing after this.
        if (_currentRebuild != null) {
            _currentRebuild.cancel();
            _currentRebuild = null;
        }
    }


    /*
     * (non-Javadoc)
     * @see com.ixnotec.dragon.toolkit.vocon.VoconRecognizer#saveState(com.ixnotec.dragon.toolkit.vocon.VoconRecognizer
     * .SaveListener)
     */
    @Override
    public void saveState(final SaveListener listener)
    {
        // _grammar is captured on the caller thread, so the state file is written with the grammar
        // as it stood at this call. The null check below reads the field again on the worker.
        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, _isInitialized);

        cancelRebuild();
        cancelRecognition();

        final Grammar grammar = _grammar;

        _workerThreadHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (_grammar == null) {
                    Logger.error(this, "Error: grammar is not loaded.");

                    _mainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onSaved(VoconRecognizerBase.this, false);
                            }
                        }
                    });

                    return;
                }
                // Save VoCon hybrid model to _stateFileName
                final boolean success = _nativeVocon.saveVocon(_stateFileName, grammar);

                _mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run()
                    {
                        if (listener != null) {
                            listener.onSaved(VoconRecognizerBase.this, success);
                        }
                    }
                });
            }
        });
    }

    /*
     * (non-Javadoc)
     * @see com.ixnotec.dragon.toolkit.vocon.VoconRecognizer#saveState()
     */
    @Override
    public void saveState()
    {
        // Saves without notification.
        saveState(null);
    }

    /*
     * (non-Javadoc)
     * @see com.ixnotec.dragon.toolkit.vocon.VoconRecognizer#loadState(com.ixnotec.dragon.toolkit.vocon.VoconRecognizer
     * .RebuildListener)
     */
    @Override
    public void loadState(final RebuildListener listener)
    {
        // A null grammar means only the saved state is loaded. It then becomes _grammar and no
        // rebuild follows.
        loadStateAndGrammar(null, listener);
    }

    /*
     * (non-Javadoc)
     * @see com.ixnotec.dragon.toolkit.vocon.VoconRecognizer#loadStateAndGrammar(com.ixnotec.dragon.toolkit.vocon.Grammar,
     * com.ixnotec.dragon.toolkit.vocon.VoconRecognizer.RebuildListener)
     */
    @Override
    public void loadStateAndGrammar(final Grammar grammar, final RebuildListener listener)
    {
        loadStateAndGrammar(grammar, new GrammarLoadParam.Builder().build(), listener);
    }

    /* (non-Javadoc)
     * @see com.ixnotec.dragon.toolkit.vocon.VoconRecognizer#loadStateAndGrammar(com.ixnotec.dragon.toolkit.vocon.Grammar, boolean, com.ixnotec.dragon.toolkit.vocon.VoconRecognizer.RebuildListener)
     */
    @Override
    public void loadStateAndGrammar(final Grammar grammar, final boolean onlineCompile, final RebuildListener listener)
    {
        loadStateAndGrammar(grammar, new GrammarLoadParam.Builder().setOnlineCompile(onlineCompile).build(), listener);
    }

    /*
     * (non-Javadoc)
     * @see com.ixnotec.dragon.toolkit.vocon.VoconRecognizer#loadStateAndGrammar(com.ixnotec.dragon.toolkit.vocon.Grammar,
     * com.ixnotec.dragon.toolkit.vocon.VoconRecognizer.RebuildListener)
     */
    @Override
    public void loadStateAndGrammar(final Grammar grammar, final GrammarLoadParam loadingParam, final RebuildListener rebuildListener)
    {
        // Empties the contexts and dynamic slots of the current _grammar object in place before
        // loading. When a grammar is given, a Rebuild is installed at once as an identity token,
        // so recognition is blocked and a later cancel can be detected. With a null grammar the
        // token is null and matches a null _currentRebuild.
        Checker.checkArgForNull("loadingParam", loadingParam);
        Checker.checkArgForNull("rebuildListener", rebuildListener);
        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, _isInitialized);

        cancelRebuild();
        cancelRecognition();

        _grammar.clearContexts();
        _grammar.clearDynamicSlots();

        // This Rebuild is never started. After the state loads it is replaced by a new Rebuild
        // whose old grammar is the one read from the state file.
        final Rebuild rebuild = _currentRebuild = (grammar != null) ? new Rebuild(grammar, _grammar, loadingParam, rebuildListener) : null;

        _workerThreadHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Reported only while the token is still current, so a cancelled load stays
                // silent.
                if (!_isVoconCreated) {
                    _mainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (_currentRebuild == rebuild) {
                                Logger.error(VoconRecognizerBase.this, "Cannot load VoCon State or Grammar.  VoCon is not initialized. ");
                                rebuildListener.onError(new VoconError(VoconError.Reason.NOT_INITIALIZED));
                            }
                        }
                    });

                    return;
                }

                // Copied for the log messages built later on the main thread.
                final String stateFileName = _stateFileName;

                // Load the VoCon hybrid model from _stateFileName
                final Grammar loadedGrammar = _nativeVocon.loadVocon(_stateFileName);

                // Continue grammar loading in the main thread
                _mainThreadHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Any cancelRebuild or new load since the post replaces or clears
                        // _currentRebuild, so this comparison drops stale completions.
                        if (_currentRebuild != rebuild) {
                            // Just got canceled, ignore
                            return;
                        }

                        // There are three outcomes. Nothing loaded and no grammar given ends with
                        // FILE_ERROR. A given grammar triggers a rebuild against the loaded state,
                        // a full one when the state failed to load and an incremental one
                        // otherwise. A loaded state with no grammar replaces _grammar and
                        // completes with no skipped-word list.
                        if (loadedGrammar == null && grammar == null) {
                            Logger.error(VoconRecognizerBase.this, "VoCon loading VoCon state from: " + stateFileName);
                            rebuildListener.onError(new VoconError(VoconError.Reason.FILE_ERROR));
                        }
                        else if (grammar != null) {
                            // Becomes the current rebuild in place of the token. A null
                            // loadedGrammar is allowed, because the Rebuild constructor then
                            // starts from an empty grammar.
                            _currentRebuild = new Rebuild(grammar, loadedGrammar, loadingParam, rebuildListener);

                            if (loadedGrammar == null) {
                                Logger.warn(VoconRecognizerBase.this, "Unable to load VoCon state from: " + stateFileName
                                        + ", doing a full grammar rebuild");
                                _currentRebuild.start(true);
                            }
                            else {
                                Logger.debug(VoconRecognizerBase.this, "VoCon state loaded, now building grammar");
                                _currentRebuild.start(false);
                            }
                        }
                        else {
                            // "Just" load state, no need for subsequent rebuild
                            Logger.debug(VoconRecognizerBase.this, "VoCon grammar loaded, now building grammar");
                            _grammar = loadedGrammar;
                            rebuildListener.onComplete(loadedGrammar, null);
                        }
                    }
                });
            }
        });
    }

    /*
     * (non-Javadoc)
     * @see com.ixnotec.dragon.toolkit.vocon.VoconRecognizer#loadResource(java.lang.String,
     * com.ixnotec.dragon.toolkit.vocon.VoconRecognizer.ResourceLoadListener)
     */
    @Override
    public void loadResource(final String fileName, final ResourceLoadListener listener)
    {
        // Requires only that the object is not released and no rebuild is running; initialization
        // is not checked. The engine's success flag reaches the listener on the main thread.
        Checker.checkState(this, !_isReleased);
        Checker.checkStringArgForNullOrEmpty("fileName", fileName);
        Checker.checkState(this, _currentRebuild == null, "A rebuild is in progress");

        _workerThreadHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                final boolean success = _nativeVocon.loadResource(fileName);
                _mainThreadHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (listener != null) {
                            listener.onLoaded(VoconRecognizerBase.this, success);
                        }
                    }
                });
            }
        });
    }

    /*
     * (non-Javadoc)
     * @see com.ixnotec.dragon.toolkit.vocon.VoconRecognizer#releaseResource(java.lang.String,
     * com.ixnotec.dragon.toolkit.vocon.VoconRecognizer.ResourceReleaseListener)
     */
    @Override
    public void releaseResource(final String fileName, final ResourceReleaseListener listener)
    {
        // The same preconditions as loadResource apply. The listener is told only that the request
        // has run.
        Checker.checkState(this, !_isReleased);
        Checker.checkStringArgForNullOrEmpty("fileName", fileName);
        Checker.checkState(this, _currentRebuild == null, "A rebuild is in progress");
        _workerThreadHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                _nativeVocon.releaseResource(fileName);
                _mainThreadHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (listener != null) {
                            listener.onReleased(VoconRecognizerBase.this);
                        }
                    }
                });
            }
        });
    }

    /*
     * (non-Javadoc)
     * @see
     * com.ixnotec.dragon.toolkit.vocon.VoconRecognizer#preloadContext(com.ixnotec.dragon.toolkit.vocon.VoconContext,
     * com.ixnotec.dragon.toolkit.vocon.VoconRecognizer.PreloadContextListener)
     */
    @Override
    public void preloadContext(final VoconContext context,
            final PreloadContextListener listener)
    {
        // Has no state checks, and the listener is called without a null check, so it must be
        // non-null. An already preloaded context is reported as a success without touching the
        // engine. After a FATAL error the partial context is destroyed. Any other creation result
        // counts as success and marks the context preloaded.
        Checker.checkArgForNull("context", context);

        _workerThreadHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                boolean bExecutedWithoutError = true;

                if (!context.getPreloaded()) {
                    if (NativeVocon.ContextError.FATAL == _nativeVocon.createAsrContext(context)) {
                        Logger.error(this, "Unable to create context: " + context.getId());
                        _nativeVocon.destroyContext(context);
                        context.setPreloaded(false);
                        bExecutedWithoutError = false;
                    }
                    else {
                        // Pushes the accuracy parameter id down to the leaf subcontexts that have
                        // slots; see updateComputedParam.
                        updateComputedParam(context, ParamSpecs.Ctx.ACCURACY.id.intValue());
                        context.setPreloaded(true);
                    }
                }

                final boolean success = bExecutedWithoutError;
                _mainThreadHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        listener.onPreloaded(context, success);
                    }
                });
            }
        });
    }

    /*
     * (non-Javadoc)
     * @see com.ixnotec.dragon.toolkit.vocon.VoconRecognizer#unloadContext(com.ixnotec.dragon.toolkit.vocon.VoconContext)
     */
    @Override
    public void unloadContext(final VoconContext context)
    {
        // Destroys only contexts marked as preloaded, so unloading twice, or unloading a context
        // that was never preloaded, does nothing. No callback follows.
        Checker.checkArgForNull("context", context);

        _workerThreadHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (context.getPreloaded()) {
                    _nativeVocon.destroyContext(context);
                    context.setPreloaded(false);
                }
            }
        });
    }

    /*
     * (non-Javadoc)
     * @see
     * com.ixnotec.dragon.toolkit.vocon.VoconRecognizer#compileContext(java.util.List, java.lang.String,
     * com.ixnotec.dragon.toolkit.vocon.VoconRecognizer.CompileListener)
     */
    @Override
    public void compileContext(List<FuzzyMatchData> entries, String fileName, CompileListener listener)
    {
        // Cancels any rebuild, compilation and recognition, then starts one Compilation that
        // writes the entries as a fuzzy-match table to fileName. The list must be non-empty. Its
        // entries are copied into a working list, so changing the caller's list afterwards does
        // not affect the run.
        Checker.checkArgForNull("entries", entries);
        Checker.checkArgForCondition("entries", "not empty", entries.size() > 0);
        Checker.checkStringArgForEmpty("fileName", fileName);
        Checker.checkArgForNull("listener", listener);
        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, _isInitialized);
        cancelRebuild();
        cancelCompilation();
        cancelRecognition();

        _currentCompilation = new Compilation(listener);
        _currentCompilation.start(entries, fileName);
    }

    /*
     * (non-Javadoc)
     * @seecom.nuance.dragon.toolkit.vocon.VoconRecognizer#compileFuzzyMatchContext(java.util.List, java.lang.String,
     * com.ixnotec.dragon.toolkit.vocon.VoconRecognizer.CompileListener)
     */
    @Override
    public void compileFuzzyMatchContext(List<FuzzyMatchData> entries, String fileName, CompileListener listener)
    {
        // Runs the same checks and the same Compilation as compileContext.
        Checker.checkArgForNull("entries", entries);
        Checker.checkArgForCondition("entries", "not empty", entries.size() > 0);
        Checker.checkStringArgForEmpty("fileName", fileName);
        Checker.checkArgForNull("listener", listener);
        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, _isInitialized);
        cancelRebuild();
        cancelCompilation();
        cancelRecognition();

        _currentCompilation = new Compilation(listener);
        _currentCompilation.start(entries, fileName);
    }

    /*
     * (non-Javadoc)
     * @see com.ixnotec.dragon.toolkit.vocon.VoconRecognizer#clean(java.lang.String,
     * com.ixnotec.dragon.toolkit.vocon.VoconRecognizer.CleanListener)
     */
    @Override
    public void clean(String fileName, final CleanListener listener)
    {
        // Wraps the name in a one-element list, built as an anonymous ArrayList subclass, and
        // delegates.
        Checker.checkStringArgForNullOrEmpty("fileName", fileName);
        final String finalFileName = fileName;

        clean(new ArrayList<String>() {{add(finalFileName);}}, listener);
    }

    /*
     * (non-Javadoc)
     * @see com.ixnotec.dragon.toolkit.vocon.VoconRecognizer#clean(java.util.List,
     * com.ixnotec.dragon.toolkit.vocon.VoconRecognizer.CleanListener)
     */
    @Override
    public void clean(final List<String> fileNames, final CleanListener listener)
    {
        // Deletes each compiled file on the worker and posts one onCleaned per name. A listener
        // therefore gets as many callbacks as there are names, and none for an empty list.
        Checker.checkArgForNull("fileNames", fileNames);

        _workerThreadHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                for (String fileName: fileNames) {
                    _nativeVocon.deleteCompiledContext(fileName);

                    _mainThreadHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (listener != null) {
                                listener.onCleaned();
                            }
                        }
                    });
                }
            }
        });
    }

    /*
     * (non-Javadoc)
     * @see com.ixnotec.dragon.toolkit.vocon.VoconRecognizer#cancelCompilation()
     */
    @Override
    public void cancelCompilation()
    {
        // Clears the run's _started flag and forgets it. The next worker step stops adding rows
        // and runs the completion step, and that step's failure path still cleans the file and
        // delivers CONTEXT_COMPILATION_ERROR to the cancelled run's listener.
        if (_currentCompilation != null) {
            _currentCompilation.cancel();
            _currentCompilation = null;
        }
    }

    /*
     * (non-Javadoc)
     * @see com.ixnotec.dragon.toolkit.vocon.VoconRecognizer#cancelFuzzyMatchCompilation()
     */
    @Override
    public void cancelFuzzyMatchCompilation()
    {
        // Behaves exactly like cancelCompilation.
        if (_currentCompilation != null) {
            _currentCompilation.cancel();
            _currentCompilation = null;
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * com.ixnotec.dragon.toolkit.vocon.VoconRecognizer#compileBnfContext(java.lang.String,
     * com.ixnotec.dragon.toolkit.vocon.VoconRecognizer.CompileListener)
     */
    @Override
    public void compileBnfContext(final String fileName, final CompileListener listener)
    {
        // Has no state checks. On failure the output file is deleted before onError is delivered.
        // With a null listener the compile still runs, but neither the report nor the cleanup
        // happens.
        Checker.checkArgForNull("fileName", fileName);

        _workerThreadHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                final boolean result = _nativeVocon.compileFileToContext(fileName);

                _mainThreadHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (listener != null) {
                            if (result) {
                                listener.onComplete(fileName);
                            }
                            else {
                                clean(fileName, new CleanListener() {
                                    @Override
                                    public void onCleaned()
                                    {
                                        listener.onError(new VoconError(VoconError.Reason.CONTEXT_COMPILATION_ERROR));
                                    }
                                });
                            }
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onApplicationLanguageChange(Object processId, final LanguageEvent.Listener listener)
    {
        // A language change clears the loaded grammar. The listener gets true or false according
        // to the outcome of the clear.
        clearGrammar(new VoconRecognizer.RebuildListener()
        {
            @Override
            public void onComplete(Grammar grammar, List<SkippedWord> errors)
            {
                if (listener != null) {
                    listener.onComplete(true);
                }
            }

            @Override
            public void onError(VoconError error)
            {
                if (listener != null) {
                    listener.onComplete(false);
                }
            }
        });
    }

    /*
     * (non-Javadoc)
     * @see com.ixnotec.dragon.toolkit.vocon.VoconRecognizer#stopRecognitionResults()
     */
    @Override
    public void stopRecognitionResults() {

        // Sets the flag that the result runnable reads, so the next delivered result ends the run
        // even if not every context has reported. The engine is also told to stop producing
        // results.
        if (_currentRecognition != null) {
            _currentRecognition._isNoMoreResults = true;
            _nativeVocon.stopRecognitionResults();
         }
    }

    // This method only updates the incoming context and its subcontexts that determined only by contexts.
    private void updateComputedParam(VoconContext context, long id)
    {
        // Recurses through subcontexts and calls the engine only for leaf contexts with at least
        // one slot id. A context that has subcontexts is never updated itself, and a leaf without
        // slots is skipped.
        Map<String, VoconContext> subContexts = context.getSubContexts();

        if (subContexts.size() == 0) {
            if (context.getSlotIds().size() != 0) {
                // update incoming context
                _nativeVocon.updateComputedParam(context, id);
            }
        }
        else {
            for (String name : subContexts.keySet()) {
                updateComputedParam(subContexts.get(name), id);
            }
        }
    }

    private void terminateCurrentRecognition()
    {
        if (_currentRecognition != null) {
            // cancel goes through handleError, which clears _currentRecognition and runs the
            // result listener synchronously. That listener may start a new recognition, which is
            // why the saved reference is compared before the field is cleared.
            Recognition recognition = _currentRecognition;
            _currentRecognition.cancel();

            // Cancelling may already have cleared or replaced the current recognition
            if (recognition == _currentRecognition) {
                _currentRecognition = null;
            }
        }
    }

    /**
     * Compiles fuzzy-match entries through three worker runnables. createTableRunnable creates the
     * table and one column per distinct key. addRunnable adds one entry per run and reposts
     * itself. completionRunnable destroys the table handle and reports to the listener. _started
     * is the cancellation flag shared with the main thread.
     */
    private class Compilation
    {
        private final CompileListener _listener;
        private boolean _started;

        Compilation(CompileListener listener)
        {
            _listener = listener;
        }

        /**
         * Only a started compilation changes state, so cancelling twice is harmless.
         */
        void cancel()
        {
            if (_started) {
                synchronized(Compilation.this) {
                    _started = false;
                }
            }
        }

        void start(final List<FuzzyMatchData> entries, final String fileName)
        {
            // A Compilation object runs at most once.
            Checker.checkState(this, !_started);

            synchronized(Compilation.this) {
                _started = true;
            }

            // A random UUID identifies this run's native table, so concurrent or successive runs
            // never share a table handle.
            final String tableUid = UUID.randomUUID().toString();
            // Filled by createTableRunnable with the engine's id for each column name. addRunnable
            // looks each value's column up here.
            final HashMap<String, Integer> columnNameToIdMap = new HashMap<String, Integer>();
            final List<FuzzyMatchData> allEntries = new ArrayList<FuzzyMatchData>(entries.size());
            allEntries.addAll(entries);

            final Runnable completionRunnable = new Runnable() {
                @Override
                public void run()
                {
                    // Runs last, after success, error or cancellation alike. The reported outcome
                    // depends only on _started still being true and on the table handle being
                    // destroyed successfully.
                    final boolean success = _nativeVocon.destroyFuzzyMatchTable(tableUid);

                    _mainThreadHandler.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            // On success, _started and _currentCompilation are cleared before the
                            // listener is called. Otherwise the output file is deleted first, and
                            // the listener gets CONTEXT_COMPILATION_ERROR from the clean callback,
                            // which also clears _currentCompilation.
                            if (_started && success) {
                                _started = false;
                                _currentCompilation = null;
                                _listener.onComplete(fileName);
                            }
                            else {
                                clean(fileName,
                                        new CleanListener() {
                                            @Override
                                            public void onCleaned()
                                            {
                                                _started = false;
                                                _currentCompilation = null;
                                                _listener.onError(new VoconError(VoconError.Reason.CONTEXT_COMPILATION_ERROR));
                                            }
                                        });
                            }
                        }
                    });
                }
            };

            final Runnable addRunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    // A cancellation seen here skips the remaining entries and goes straight to
                    // completion.
                    synchronized(Compilation.this) {
                        if (!_started) {
                            _workerThreadHandler.post(completionRunnable);
                            return;
                        }
                    }

                    boolean success = true;

                    // Entries are consumed from the front, one per run, and each becomes one row.
                    // The list is non-empty here because the compile methods require an entry and
                    // the job reposts itself only while entries remain.
                    FuzzyMatchData entry = allEntries.remove(0);

                    // Each key/value pair is added to the column created for that key. Every key
                    // already has a column, because the table step scanned all entries. The first
                    // failed add stops the row.
                    for (Map.Entry<String, FuzzyMatchData.Value> member : entry.data.entrySet()) {
                        String columnName = member.getKey();
                        FuzzyMatchData.Value value = member.getValue();

                        if (value.type == FuzzyMatchData.Type.INTEGER) {
                            success = _nativeVocon.addIntegerToColumn(tableUid, columnNameToIdMap.get(columnName), (Integer)value.object);
                        }
                        else if (value.type == FuzzyMatchData.Type.STRING) {
                            success = _nativeVocon.addStringToColumn(tableUid, columnNameToIdMap.get(columnName), (String)value.object);
                        }
                        else if (value.type == FuzzyMatchData.Type.SPEAKABLE) {
                            success = _nativeVocon.addSpeakableToColumn(tableUid, columnNameToIdMap.get(columnName), (String)value.object);
                        }
                        else {
                            // An unknown value type throws JUnit's assertion error on the worker
                            // thread.
                            Assert.assertTrue("Invalid FuzzyMatchData type.", false);
                        }

                        if (!success) {
                            // error exit
                            break;
                        }
                    }

                    // A row is committed only if all its values were added, and the next entry is
                    // scheduled only after a successful commit, so any failure ends the adding.
                    if (success) {
                        success = _nativeVocon.commitFuzzyMatchRow(tableUid);
                        if (allEntries.size() > 0 && success) {
                            // add next fuzzy match row
                            _workerThreadHandler.post(this);
                            return;
                        }
                    }

                    // all rows added or an error occurred
                    _workerThreadHandler.post(completionRunnable);
                }
            };

            final Runnable createTableRunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    synchronized(Compilation.this) {
                        if (!_started) {
                            _workerThreadHandler.post(completionRunnable);
                            return;
                        }
                    }

                    boolean success = true;

                    // Creates the table for fileName, then walks every entry so that a key first
                    // seen in a later entry still gets a column. Columns are created in first-seen
                    // order with the flags of the first value for that key. An id of -1 from the
                    // engine means the column could not be created.
                    if (!_nativeVocon.createFuzzyMatchTable(fileName, tableUid)) {
                        success = false;
                    }
                    else {
                        for (FuzzyMatchData entry: allEntries) {
                            for (Map.Entry<String, FuzzyMatchData.Value> member: entry.data.entrySet()) {
                                // create columns in table
                                String columnName = member.getKey();
                                FuzzyMatchData.Value value = member.getValue();

                                if (columnNameToIdMap.containsKey(columnName)) {
                                    // already added previously
                                    continue;
                                }

                                int id = _nativeVocon.createFuzzyMatchColumn(tableUid, columnName, value.flags);
                                if (id == -1) {
                                    // error exit
                                    success = false;
                                    break;
                                }
                                columnNameToIdMap.put(columnName, id);
                            }

                            if (!success) {
                                // error exit
                                break;
                            }
                        }
                    }

                    if (success) {
                        // One commit follows column creation, before any entry is added.
                        success = _nativeVocon.commitFuzzyMatchRow(tableUid);
                    }
                    // Adding starts only if table setup succeeded; otherwise control goes straight
                    // to completion.
                    _workerThreadHandler.post(success ? addRunnable : completionRunnable);
                }
            };

            // Only the first step is posted here, so start returns at once and the steps run on
            // the worker.
            _workerThreadHandler.post(createTableRunnable);
        }
    }

    /**
     * Applies a requested grammar to the engine in worker steps. contextsJob merges the requested
     * contexts into the working grammar. wordsJob then visits each dynamic slot: it creates the
     * word class if needed, feeds word additions and removals in batches, and commits the class.
     * Finally it saves the engine state with the working grammar. On success the main thread
     * merges the working grammar into _grammar and clears _currentRebuild.
     */
    private class Rebuild
    {
        /**
         * A working copy: the constructor copies the old grammar's contexts and slots into a new
         * Grammar. The rebuild keeps adding to it, and it is what gets saved and merged.
         */
        private final Grammar _oldGrammar;
        /**
         * The requested grammar. Its contexts and dynamic slots decide what the jobs do.
         */
        private final Grammar _currentGrammar;
        /**
         * When set, slots in the "name" domain are not batch-added. Their words are compiled into
         * a context when the slot is committed, and every existing word class gets its full word
         * list.
         */
        private final boolean _onlineCompile;
        /**
         * Passed to the engine with every word addition and removal.
         */
        private final String _delimiters;
        private final RebuildListener _listener;
        /**
         * Every word iterator handed out during this rebuild. After a successful save each one
         * gets finished(true); after an error or a cancel they are left untouched.
         */
        private final ArrayList<DynamicSlot.WordIterator> _savedWordSlots;

        private boolean _started;

        Rebuild(Grammar grammar, Grammar oldGrammar, GrammarLoadParam loadingParam, RebuildListener listener)
        {
            _currentGrammar = grammar;
            _oldGrammar = new Grammar();
            // A null old grammar leaves the working copy empty, as in a first build.
            if (oldGrammar != null) {
                _oldGrammar.addContexts(oldGrammar.getContexts(), true);
                _oldGrammar.addWordSlots(oldGrammar.getDynamicSlots(), true);
            }
            _onlineCompile = loadingParam.isOnlineCompile();
            _delimiters = loadingParam.getDelimiters();
            _listener = listener;
            _savedWordSlots = new ArrayList<DynamicSlot.WordIterator>();
        }

        void cancel()
        {
            if (_started) {
                synchronized(Rebuild.this) {
                    _started = false;
                }
            }
        }

        /**
         * fullBuild true gives every existing word class its full word list instead of only the
         * changes. It is used when saved state could not be loaded.
         */
        void start(final boolean fullBuild)
        {
            Checker.checkState(this, !_started);

            synchronized(Rebuild.this)
            {
                _started = true;
            }

            // A state machine that reposts itself. While _words has items it processes one batch.
            // When the iterator is exhausted it commits the current slot if anything changed and
            // moves to the next slot. When no slots remain it saves state and completes.
            final Runnable wordsJob = new Runnable()
            {
                private String _slotName;
                private DynamicSlot.WordIterator _words;
                private Iterator<DynamicSlot> _slots;
                private boolean isUpdated;
                List<String> _addedWords;
                List<Integer> _userIDs;

                {
                    // Runs when start creates this job, before contextsJob executes. The slot list
                    // is therefore a snapshot of the grammar at start time, and slots added later
                    // are not visited.
                    _slots = initSlots();
                    isUpdated = false;
                    _addedWords = new ArrayList<String>();
                    _userIDs = new ArrayList<Integer>();
                }

                private Iterator<DynamicSlot> initSlots()
                {
                    List<DynamicSlot> slots = new ArrayList<DynamicSlot>(_currentGrammar.getDynamicSlots().size());
                    slots.addAll(_currentGrammar.getDynamicSlots());
                    return slots.iterator();
                }

                @Override
                public void run()
                {
                    // Cancellation is checked at the top of every step, so a cancelled rebuild
                    // stops after at most one more batch.
                    synchronized(Rebuild.this) {
                        if (!_started) {
                            return;
                        }
                    }

                    // Checked on every step, so an engine that was never created fails the first
                    // step with NOT_INITIALIZED.
                    if (!_isVoconCreated) {
                        handleError(new VoconError(VoconError.Reason.NOT_INITIALIZED));
                        return;
                    }

                    if (_currentGrammar == null) {
                        handleError(new VoconError(VoconError.Reason.LOAD_GRAMMAR_ERROR));
                        return;
                    }

                    if (_words != null && _words.hasNext()) {
                        // Still some words, add/remove then move on.
                        int addedWordCount = 0;
                        // remanenceCount counts every action in the batch, additions and removals
                        // alike, and caps the batch at WORDCLASS_BATCH_SIZE. addedWordCount counts
                        // only additions and sizes the arrays below.
                        int remanenceCount = 0;
                        boolean success = true;

                        // The slot is found in the working grammar, which the slot-selection step
                        // has made sure contains it. It supplies the domain used for adding and
                        // compiling.
                        DynamicSlot slot = _oldGrammar.getDynamicSlotByName(_slotName);
                        int batchSize = WORDCLASS_BATCH_SIZE;

                        while (remanenceCount < batchSize && _words.hasNext()) {
                            WordAction wordAction = _words.getNext();

                            // Additions are buffered for one batch call, while removals are sent
                            // to the engine one at a time.
                            if (wordAction.isAdded()) {
                                addedWordCount++;

                                Word addedWord = wordAction.getWord();
                                String word = addedWord.getSurfaceForm();
                                if (word != null) {
                                    _addedWords.add(word);
                                }

                                int userId = addedWord.getUserId();
                                _userIDs.add(userId);
                                isUpdated = true;
                            }
                            else {
                                // TODO add batch method
                                Word word = wordAction.getWord();
                                String surfaceForm = word.getSurfaceForm();

                                // A removal without a surface form sends nothing to the engine,
                                // and success keeps its earlier true value.
                                if (surfaceForm != null) {
                                    success = _nativeVocon.removeWordClassMemeberInUTF8(_slotName, word.getUserId(),
                                            surfaceForm, 1, _delimiters);
                                }

                                if (!success) {
                                    Logger.error(this, "Failed removing word class member: " + wordAction.getWord().getSurfaceForm());
                                    handleError(new VoconError(VoconError.Reason.REMOVE_WORD_ERROR));
                                    return;
                                }

                                isUpdated = true;
                            }
                            remanenceCount++;
                        }

                        // For a "name" slot under online compile the batch add is skipped, and
                        // additions keep accumulating in _addedWords across batches until the slot
                        // is committed. In all other cases each batch's additions are sent, and
                        // the buffers are cleared afterwards.
                        if (!_addedWords.isEmpty() && !(_onlineCompile && (slot.getDomain().equals("name")))) {
                            int[] userIds = new int[addedWordCount];
                            String[] words = new String[addedWordCount];

                            // The user-id list and the word list stay the same length only while
                            // every added word has a surface form. userIds is sized by the number
                            // of additions.
                            for (int i = 0; i < _userIDs.size(); i++) {
                                userIds[i] = _userIDs.get(i);
                            }

                            // The slot's domain and the rebuild delimiters go with the batch. A
                            // failure aborts the rebuild with ADD_WORD_ERROR.
                            success = _nativeVocon.addWordClassBatchMembers(_slotName, userIds,
                                    _addedWords.toArray(words), slot.getDomain(), _delimiters);

                            if (!success) {
                                handleError(new VoconError(VoconError.Reason.ADD_WORD_ERROR));
                                return;
                            }

                            _addedWords.clear();
                            _userIDs.clear();
                        }
                        // Reposts itself for the next batch, letting other queued jobs and the
                        // cancellation check run in between.
                        _workerThreadHandler.post(this);
                    }
                    else {
                        // No more words, commit these and move on...
                        if (_slotName != null && isUpdated) {
                            // A slot is committed only if it was just created or had words added
                            // or removed. An unchanged slot is passed over without a commit.
                            DynamicSlot slot = _oldGrammar.getDynamicSlotByName(_slotName);
                            if (_onlineCompile && slot.getDomain().equals("name")) {
                                boolean success = _nativeVocon.compileWordsToContext(_addedWords, _slotName);
                                if (!success) {
                                    Logger.error(this, "Failed online compiling dynamic words: " + _slotName);
                                    handleError(new VoconError(9));
                                    return;
                                }
                            }

                            // Under online compile, "name" slots are compiled from all their
                            // accumulated additions before the commit.
                            boolean success = _nativeVocon.commitWordClass(_slotName);
                            if (!success) {
                                handleError(new VoconError(VoconError.Reason.CREATE_WORDCLASS));
                                return;
                            }
                        }
                        if (_slots.hasNext()) {
                            // Still some slots left, initialize (or delete) them.
                            isUpdated = false;
                            DynamicSlot slot = _slots.next();
                            _slotName = slot.getId();
                            DynamicSlot oldSlot = _oldGrammar.getDynamicSlotByName(_slotName);

                            // Every dynamic slot of the requested grammar must have a word list.
                            // The first one without one stops the rebuild with MISSING_WORDLIST.
                            if (!slot.hasWordList()) {
                                Logger.error(VoconRecognizerBase.this, "DynamicSlot " + slot.getId() + " requires an attached wordlist.");
                                handleError(new VoconError(VoconError.Reason.MISSING_WORDLIST));
                                return;
                            }

                            int rebuildType = slot.getRebuildType();

                            // The working grammar takes a copy of the slot when the slot is new or
                            // fully rebuilt, so the saved state describes it as it is now. For
                            // other rebuild types the earlier entry is kept.
                            if (oldSlot == null || rebuildType == DynamicSlot.RebuildModes.DYNAMICSLOT_REBUILD_FULL) {
                                _oldGrammar.addWordSlot(slot.copy(), true);
                            }

                            String wordClassId = slot.getId();
                            // A word class the engine lacks is created and given the list from
                            // getWords(true). An existing class gets getWords(true) for a full
                            // build, a FULL rebuild type or online compile, and getWords(false)
                            // for the UPDATE type. For any other type _words keeps the previous,
                            // exhausted iterator, so the next step moves on without a commit.
                            if (!_nativeVocon.hasWordClass(wordClassId)) {
                                // This is a new word class
                                if (!_nativeVocon.createWordClass(wordClassId)) {
                                    handleError(new VoconError(VoconError.Reason.WORDSLOT_DEF_ERROR));
                                    return;
                                }

                                _words = slot.getWords(true);
                                _savedWordSlots.add(_words);
                                isUpdated = true;
                            }
                            else {
                                if (fullBuild || rebuildType == DynamicSlot.RebuildModes.DYNAMICSLOT_REBUILD_FULL || _onlineCompile) {
                                    _words = slot.getWords(true);
                                    _savedWordSlots.add(_words);
                                }
                                else {
                                    switch(rebuildType) {
                                    case DynamicSlot.RebuildModes.DYNAMICSLOT_REBUILD_UPDATE:
                                        _words = slot.getWords(false);
                                        _savedWordSlots.add(_words);
                                        break;
                                    }
                                }
                            }
                            // The next run starts feeding this slot's words, or commits it right
                            // away if the iterator is empty.
                            _workerThreadHandler.post(this);
                        }
                        else {
                            // No more slots, save state...
                            final boolean success = _nativeVocon.saveVocon(_stateFileName, _oldGrammar);

                            if (!success) {
                                Logger.error(VoconRecognizerBase.this, "Error saving Vocon state to: " + _stateFileName);
                                handleError(new VoconError(VoconError.Reason.FILE_ERROR));
                                return;
                            }

                            // ...and wrap up
                            _mainThreadHandler.post(new Runnable() {
                                @Override
                                public void run()
                                {
                                    // Checked again on the main thread, so a cancel that arrives
                                    // after the save still suppresses completion and leaves
                                    // _grammar unmerged.
                                    if (_started) {
                                        _started = false;
                                        for (DynamicSlot.WordIterator word:_savedWordSlots) {
                                            word.finished(true);
                                        }
                                        _savedWordSlots.clear();
                                        // Merges into the existing _grammar object instead of
                                        // replacing it, so whatever it already held stays unless
                                        // it is replaced by these additions.
                                        _grammar.addContexts(_oldGrammar.getContexts(), true);
                                        _grammar.addWordSlots(_oldGrammar.getDynamicSlots(), true);

                                        // The field may already name a newer rebuild, which must
                                        // not be cleared.
                                        if (_currentRebuild == Rebuild.this) {
                                            _currentRebuild = null;
                                        }

                                        // The listener gets the requested grammar and no
                                        // skipped-word list.
                                        _listener.onComplete(_currentGrammar, null);
                                    }
                                }
                            });
                        }
                    }
                }
            };

            // Merges contexts. A context that is new to the working grammar is added as it is. For
            // one already present, each slot id of the new context is added to the old one, and
            // duplicates are logged and ignored. Then control passes to wordsJob.
            Runnable contextsJob = new Runnable()
            {
                @Override
                public void run()
                {
                    synchronized(Rebuild.this) {
                        if (!_started) {
                            return;
                        }
                    }

                    List<VoconContext> currContexts = new ArrayList<VoconContext>(_currentGrammar.getContexts().size());

                    currContexts.addAll(_currentGrammar.getContexts());

                    for (VoconContext context:currContexts) {
                        String contextId = context.getId();

                        VoconContext oldContext = _oldGrammar.getContextByName(contextId);

                        if (oldContext == null) {
                            _oldGrammar.addContext(context, true);
                        }
                        else {
                            for (String slotId:context.getSlotIds()) {
                                if (!oldContext.addSlotId(slotId)) {
                                    Logger.debug(VoconRecognizerBase.this, "slot:" + slotId + " already exists in context: " +
                                            oldContext.getId());
                                }
                            }
                        }
                    }
                    // Enqueue words job
                    _workerThreadHandler.post(wordsJob);
                }
            };

            // Enqueue contexts job
            _workerThreadHandler.post(contextsJob);
        }

        /**
         * Errors are reported at most once, on the main thread, and only while the rebuild is
         * still started, so a cancelled rebuild reports nothing.
         */
        private void handleError(final VoconError error)
        {
            _mainThreadHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (_started) {
                        _started = false;
                        _listener.onError(error);

                        // Done processing, clear the reference so that a new rebuild can be started.
                        // A cancel or subsequent completion will never come since we are in an error state
                        if (_currentRebuild == Rebuild.this) {
                            _currentRebuild = null;
                        }
                    }
                }
            });
        }
    }

    /**
     * Audio sink for one recognition run. The sink callbacks append the source's chunks to
     * _audioQueue. The worker, inside the engine's start call, pulls them through onGetAudioChunk,
     * waiting in poll and slicing chunks in getNextAudioChunk. The _started and _audioDone flags,
     * shared by these threads, end the pull.
     */
    private class Recognition extends AudioSink<AudioChunk>
    {
        private ResultListener _resultListener;
        /**
         * Both fields start as the same listener, and each is cleared after its first use, so
         * start and end of speech are reported at most once per run.
         */
        private SpeechDetectionListener _speechStartListener;
        private SpeechDetectionListener _speechEndListener;
        private final SignalListener _signalListener;
        private boolean _started;
        private boolean _audioDone;
        /**
         * A thread-safe queue: sink callbacks add to it and the worker removes from it.
         */
        private final LinkedBlockingQueue<AudioChunk> _audioQueue;
        /**
         * The chunk now being sliced for the engine; _currentAudioChunkOffset is the next unread
         * sample in it.
         */
        private AudioChunk _currentAudioChunk;
        private int _currentAudioChunkOffset;
        private final Object _sync;
        /**
         * Set by the worker before it posts a result when blocking delivery is requested. The main
         * thread clears it and notifies _sync once the result listener has returned.
         */
        private boolean isResultsBlocked;
        /**
         * Set by stopRecognitionResults, which makes the next delivered result the last.
         */
        private boolean _isNoMoreResults;

        /**
         * Timestamp of the first audio chunk pulled in wake-up mode. It is stamped into every
         * result and reset when the wake-up job starts.
         */
        private long _refWakeupTimestamp;

        Recognition(ResultListener resultListener,
                SpeechDetectionListener speechDetectionListener,
                SignalListener signalListener)
        {
            super(null);
            _resultListener = resultListener;
            _speechStartListener = _speechEndListener = speechDetectionListener;
            _signalListener = signalListener;
            _audioQueue = new LinkedBlockingQueue<AudioChunk>();
            _sync = new Object();
            isResultsBlocked = false;
            _isNoMoreResults  = false;
        }

        /**
         * On the worker, creates every active context that is not preloaded, then calls the
         * engine's startRecognizing with a listener that forwards its callbacks to the main
         * thread. Contexts created here are destroyed after that call returns, while preloaded
         * ones are kept. The audio source is connected on the caller thread right away, so chunks
         * queue up before the engine starts pulling.
         */
        void startRecognizing(final AudioSource<AudioChunk> source, final List<VoconContext> activeContexts, final RecognitionParam recogParam)
        {
            final AudioType audioType = source.getAudioType();
            _started = true;

            // Clears any cancel request left from an earlier run. This happens on the caller
            // thread before the worker job runs.
            _nativeVocon.resetCancelAsr();

            _workerThreadHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    for (int i = 0; i < activeContexts.size(); i++) {
                        // create context on worker thread
                        if (!activeContexts.get(i).getPreloaded()) {
                            if (NativeVocon.ContextError.FATAL == _nativeVocon.createAsrContext(activeContexts.get(i))) {
                                Logger.error(this, "Unable to create context: " + activeContexts.get(i).getId());

                                // A FATAL error destroys every active context, preloaded ones
                                // included, and the start then fails with CANT_START.
                                for (VoconContext context : activeContexts) {
                                    _nativeVocon.destroyContext(context);
                                }

                                handleStartError();
                                return;
                            }

                            updateComputedParam(activeContexts.get(i), ParamSpecs.Ctx.ACCURACY.id.intValue());
                        }
                    }

                    boolean bExecutedWithoutError = _nativeVocon.startRecognizing(recogParam.getFxParams(), activeContexts, audioType, false, new NativeVocon.RecognitionListener()
                    {
                        // Results are counted against the number of active contexts, and the run
                        // ends once that many have arrived; two contexts need two results.
                        private int _currentResultCount = 0;
                        private final int _totalResultCount = activeContexts.size();

                        @Override
                        public void onStopAudioPull()
                        {
                            _mainThreadHandler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    disconnectAudioSource();
                                }
                            });
                        }

                        @Override
                        public void onSignalUpdate(final int eventSnr, final int eventEnergy)
                        {
                            _mainThreadHandler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (_signalListener != null) {
                                        VoconAudioInfo event = new VoconAudioInfo();
                                        // The engine reports hundredths of a dB, so 1250 becomes
                                        // 12.5 dB.
                                        event.snrDb = eventSnr * 0.01f;
                                        event.energyDb = eventEnergy * 0.01f;
                                        _signalListener.onUpdate(event);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onSignalWarning(final int warningCode)
                        {
                            _mainThreadHandler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (_signalListener != null) {
                                        _signalListener.onWarning(new VoconWarning(warningCode));
                                    }
                                }
                            });
                        }

                        @Override
                        public boolean onHasAudioChunk()
                        {
                            // Counts only a partly consumed chunk. Chunks that are queued but
                            // untouched do not count.
                            return _currentAudioChunk != null;
                        }

                        @Override
                        public AudioChunk onGetAudioChunk(int peek)
                        {
                            AudioChunk result;

                            // poll blocks this worker thread until audio is queued, the audio is
                            // marked done, or the run stops.
                            if (poll()) {
                                result = getNextAudioChunk(peek);
                            }
                            else {
                                // No more audio
                                result = null;
                            }

                            return result;
                        }

                        @Override
                        public void onCanceled()
                        {
                            // Reported as CANCELED, but handleError does nothing if this run is no
                            // longer current.
                            _mainThreadHandler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    disconnectAudioSource();
                                    handleError(new VoconError(VoconError.Reason.CANCELED));
                                }
                            });
                        }

                        @Override
                        public void onStartOfSpeech()
                        {
                           _mainThreadHandler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (_speechStartListener != null) {
                                        _speechStartListener.onStartOfSpeech();
                                        _speechStartListener = null;
                                    }
                                }
                            });
                        }

                        @Override
                        public void onEndOfSpeech()
                        {
                            _mainThreadHandler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (_speechEndListener != null) {
                                        _speechEndListener.onEndOfSpeech();
                                        _speechEndListener = null;
                                    }
                                }
                            });
                        }

                        @Override
                        public void onRecognitionResult(final String data)
                        {
                            // The worker holds _sync from posting until wait releases it. The
                            // main-thread runnable therefore cannot clear the flag and notify
                            // before the worker is waiting.
                            isResultsBlocked = recogParam.isBlockingIssueResults();
                            final VoconResult result = new VoconResult(data, VoconResult.REF_WAKEUP_TIMESTAMP_UNAVAILABLE);

                            final Runnable resultRunnable = new Runnable() {
                                @Override
                                public void run()
                                {
                                    _currentResultCount++;

                                    // Results of a replaced or cancelled run are not delivered,
                                    // but the count still rises and the worker is still released
                                    // below.
                                    if (_currentRecognition == Recognition.this) {
                                        ResultListener resultListener = _resultListener;
                                        if (resultListener != null) {
                                            resultListener.onResult(result);
                                        }

                                        // After the last expected result, or the first one once
                                        // stopRecognitionResults was called, the run ends: audio
                                        // is disconnected and this Recognition stops being
                                        // current.
                                        if ((_currentResultCount >= _totalResultCount) || _isNoMoreResults) {
                                            _started = false;
                                            disconnectAudioSource();
                                            _currentRecognition = null;
                                            _resultListener = null;
                                        }
                                    }

                                    // Releases the worker waiting in onRecognitionResult, so the
                                    // engine continues only after the application has handled the
                                    // result.
                                    if (recogParam.isBlockingIssueResults()) {
                                        synchronized(_sync) {
                                            isResultsBlocked = false;
                                            _sync.notifyAll();
                                        }
                                    }
                                }
                            };

                            if (recogParam.isBlockingIssueResults()) {
                                synchronized(_sync) {
                                    _mainThreadHandler.post(resultRunnable);

                                    // The loop guards against spurious wakeups. An interrupt is
                                    // logged and the wait continues.
                                    while (isResultsBlocked) {
                                        try {
                                            _sync.wait();
                                        }
                                        catch (InterruptedException e) {
                                            Logger.error(Recognition.this, "Cannot block on workerthread: " + e);
                                        }
                                    }
                                }
                            }
                            else {
                                _mainThreadHandler.post(resultRunnable);
                            }
                        }

                        @Override
                        public void onStartAudioPull()
                        {
                        }
                    });

                    // Preloaded contexts stay alive for reuse, while the ones created for this run
                    // are destroyed.
                    for (VoconContext context : activeContexts) {
                        if (!context.getPreloaded()) {
                            _nativeVocon.destroyContext(context);
                        }
                    }

                    // Let's propagate error only if an error happened during engine start
                    if (!bExecutedWithoutError) {
                        Logger.error(this, "Unable to start recognizer.");
                        handleStartError();
                    }
                }
            });

            connectAudioSource(source);
        }

        /**
         * Uses the same pull mechanism as startRecognizing, but without contexts. The engine only
         * detects speech, results are ignored, and the run ends normally when the engine stops
         * pulling audio. startAfterReset is passed through to the engine.
         */
        void startEndpointing(final AudioSource<AudioChunk> source, final Map<VoconParam, Integer> fxParams, final boolean startAfterReset)
        {
            final AudioType audioType = source.getAudioType();
            _started = true;
            _nativeVocon.resetCancelAsr();

            _workerThreadHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    boolean bExecutedWithoutError = _nativeVocon.startEndpointing(fxParams, audioType, startAfterReset, new NativeVocon.RecognitionListener()
                    {
                        @Override
                        public void onStopAudioPull()
                        {
                            _mainThreadHandler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // Ends the run only if it is still current. In this mode, the
                                    // end of the audio pull is the normal completion, and no
                                    // result listener is involved.
                                    if (_currentRecognition == Recognition.this) {
                                        _started = false;
                                        disconnectAudioSource();
                                        _currentRecognition = null;
                                    }
                                }
                            });
                        }

                        @Override
                        public void onSignalUpdate(final int event_snr_0_01dB, final int event_energy_0_01dBFS)
                        {
                            _mainThreadHandler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (_signalListener != null) {
                                        VoconAudioInfo event = new VoconAudioInfo();
                                        // The parameter names give the units: hundredths of a dB
                                        // for SNR and hundredths of a dBFS for energy.
                                        event.snrDb = event_snr_0_01dB * 0.01f;
                                        event.energyDb = event_energy_0_01dBFS * 0.01f;
                                        _signalListener.onUpdate(event);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onSignalWarning(final int warningCode)
                        {
                            _mainThreadHandler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (_signalListener != null) {
                                        _signalListener.onWarning(new VoconWarning(warningCode));
                                    }
                                }
                            });
                        }

                        @Override
                        public boolean onHasAudioChunk()
                        {
                            return _currentAudioChunk != null;
                        }

                        @Override
                        public AudioChunk onGetAudioChunk(int peek)
                        {
                            AudioChunk result;

                            if (poll()) {
                                result = getNextAudioChunk(peek);
                            }
                            else {
                                result = null;  // No more audio
                            }

                            return result;
                        }

                        @Override
                        public void onCanceled()
                        {
                            _mainThreadHandler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    disconnectAudioSource();
                                    handleError(new VoconError(VoconError.Reason.CANCELED));
                                }
                            });
                        }

                        @Override
                        public void onStartOfSpeech()
                        {
                            _mainThreadHandler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (_speechStartListener != null) {
                                        _speechStartListener.onStartOfSpeech();
                                        _speechStartListener = null;
                                    }
                                }
                            });
                        }

                        @Override
                        public void onEndOfSpeech()
                        {
                            _mainThreadHandler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (_speechEndListener != null) {
                                        _speechEndListener.onEndOfSpeech();
                                        _speechEndListener = null;
                                    }
                                }
                            });
                        }

                        // Endpointing has no result listener, so the engine's results are dropped
                        // here.
                        @Override
                        public void onRecognitionResult(String data)
                        {
                        }

                        @Override
                        public void onStartAudioPull()
                        {
                        }
                    });

                    // Let's propagate error only if an error happened during engine start
                    if (!bExecutedWithoutError) {
                        Logger.error(this, "Unable to start recognizer.");
                        handleStartError();
                        return;
                    }
                }
            });

            connectAudioSource(source);
        }

        /**
         * Wraps the caller's result listener in an inner listener that collects the engine's
         * per-context results and picks a winner. With no pause there is one context per phrase,
         * and the best result is judged once all have arrived. In seamless mode each phrase has a
         * default and a seamless context: the first half of the results to arrive yields an
         * intermediate R1 candidate, and the second half yields a validated final one.
         */
        void startWakeupMode(AudioSource<AudioChunk> source, final Map<VoconParam, Integer> fxParams, final List<String> wakeupPhrases, final int confidencePenalty, final int pauseDurationMs)
        {
            // For example, three phrases give 6 expected results in seamless mode and 3 without a
            // pause.
            final int totalEventCount = (pauseDurationMs > 0) ? wakeupPhrases.size() * 2
                    : wakeupPhrases.size();
            final List<VoconResult> results = new ArrayList<VoconResult>(totalEventCount);

            _started = true;
            _nativeVocon.resetCancelAsr();

            startWakeupModeInternal(source, fxParams, wakeupPhrases, pauseDurationMs, true,
                    new ResultListener() {
                private VoconResult _intermediateBestResult = null; // will only be used when GC is present
                private VoconResult _finalBestResult = null;
                // For example, a penalty of 300 gives an accept level of 4400.
                private final int _acceptConfidence = WAKEUP_CONFIDENCE_THRESHOLD - confidencePenalty;
                private boolean _matchFoundAndCommunicated = false; // indicate that internal cancel is triggered

                @Override
                public void onResult(VoconResult result) {
                    // handle possibly obsolete recognition engine triggered actions
                    if (Recognition.this != _currentRecognition) {
                        return;
                    }

                    // While started, every result is collected. A result arriving after _started
                    // was cleared ends the run with NO_RESULT.
                    if (_started) {
                        results.add(result);

                        if (pauseDurationMs > 0) {
                            VoconResult bestResult = null;

                            // Evaluated once, when exactly half of the results have arrived, for
                            // example at the third of six. NOSPEECH results are skipped. Because
                            // ties use >=, the last result with the highest confidence wins.
                            if (results.size() == totalEventCount / 2) {
                                // Seamless GC intermediate results
                                for (VoconResult r : results) {
                                    if (!r.isSpeech()) {
                                        // Ignore any NOSPEECH WuW results even though such results
                                        // cannot pass validity test
                                    }
                                    else {
                                        int bestConfidence = (bestResult != null) ? bestResult.getConfidence() : 0;
                                        int currentConfidence = r.getConfidence();
                                        Logger.debug(this, "Current partial confidence: " + currentConfidence
                                                + ", last best confidence: " + bestConfidence);
                                        if (currentConfidence >= bestConfidence) {
                                            r.setRecognizedWakeupPhrase(wakeupPhrases);
                                            bestResult = r;
                                        }
                                    }
                                }

                                // An R1 candidate at or above the accept level goes to the
                                // application at once, and the run continues. _resultListener is
                                // not cleared here, so a final result can still follow.
                                if (bestResult != null && bestResult.getConfidence() >= _acceptConfidence) {
                                    _intermediateBestResult = bestResult;
                                    // Fire the best R1 result
                                    if (_resultListener != null) {
                                        _resultListener.onResult(_intermediateBestResult);
                                    }
                                }
                            }

                            // Only the second half of the results is considered, and each must
                            // pass validateGCResult. This stage requires confidence strictly above
                            // the accept level, while the R1 stage also accepts a value equal to
                            // it.
                            if (results.size() >= totalEventCount) {
                                // The best R2 result
                                bestResult = null;
                                for (int i = totalEventCount / 2; i < totalEventCount; i++) {
                                    VoconResult r = results.get(i);

                                    int bestConfidence = (bestResult != null) ? bestResult.getConfidence()
                                            : 0;
                                    int currentConfidence = r.getConfidence();
                                    Logger.debug(this, "Current GC confidence: " + currentConfidence
                                            + ", last best GC confidence: " + bestConfidence);

                                    if (validateGCResult(r, pauseDurationMs) && currentConfidence >= bestConfidence) {
                                        r.setRecognizedWakeupPhrase(wakeupPhrases);
                                        r.setRecognizedWakeupType();
                                        bestResult = r;
                                    }
                                }

                                if (bestResult != null && bestResult.getConfidence() > _acceptConfidence) {
                                    _finalBestResult = bestResult;
                                }

                                Logger.debug(this, "seamless GC final result: "
                                        + (_finalBestResult != null ? _finalBestResult.toJSON()
                                                : null));

                                // If no second-half result qualifies, the R1 candidate becomes the
                                // final one and is marked with its wake-up type.
                                if (_finalBestResult == null && _intermediateBestResult != null) {
                                    // Recover best R1 result and fire it
                                    _finalBestResult = _intermediateBestResult;
                                    _finalBestResult.setRecognizedWakeupType();
                                }

                                // Cleared so that, if the run continues, the next round is
                                // evaluated from scratch.
                                results.clear();
                                handleFinalResult();
                            }
                        }
                        else if (results.size() >= totalEventCount) {
                            // Non-seamless mode: _intermediateBestResult is set only in seamless
                            // mode, so the search starts from null and keeps the last result with
                            // the highest confidence. For example, 4200, 4800 and 4800 pick the
                            // second 4800.
                            _finalBestResult = _intermediateBestResult;

                            // Default threshold test mode
                            for (VoconResult r : results) {
                                int bestConfidence = (_finalBestResult != null) ? _finalBestResult.getConfidence()
                                        : 0;
                                int currentConfidence = r.getConfidence();
                                Logger.debug(this, "Current confidence: " + currentConfidence
                                        + ", last best confidence: " + bestConfidence);
                                if (currentConfidence >= bestConfidence) {
                                    _finalBestResult = r;
                                    _finalBestResult.setRecognizedWakeupPhrase(wakeupPhrases);
                                    _finalBestResult.setRecognizedWakeupType();
                                }
                            }

                            results.clear();
                            handleFinalResult();
                        }
                    }
                    else {
                        // Abort these early final results
                        handleError(new VoconError(VoconError.Reason.NO_RESULT));
                    }
                }

                @Override
                public void onError(VoconError error) {
                    // handle possibly obsolete recognition engine triggered actions
                    if (Recognition.this != _currentRecognition) {
                        return;
                    }

                    if (error.getReasonCode() == 0 && _matchFoundAndCommunicated) {
                        // This is a self imposed cancellation due to wakeup phrase
                        // detected. No need to notify application.
                        Logger.debug(this, "Internally triggered cancellation, since WuW is detected.");
                    }
                    else if (_started) {
                        // Any other error while started ends the run and is passed on. After the
                        // run has stopped, NO_RESULT is reported instead of the engine's error.
                        _started = false;
                        disconnectAudioSource();
                        handleError(error);
                    }
                    else {
                        // Abort these early final results
                        handleError(new VoconError(VoconError.Reason.NO_RESULT));
                    }
                }

                // A candidate that meets the accept level stops and cancels the engine,
                // disconnects audio and is reported once through handleResult. A weak candidate is
                // dropped while audio is still flowing, and R1 is discarded so the next round
                // starts clean. Once the audio is done, the run ends with NO_RESULT.
                private void handleFinalResult() {
                    Logger.debug(this,
                            "final final result: "
                                    + (_finalBestResult == null ? null : _finalBestResult.toJSON()));

                    // Now that we have evaluated the results from two different events,
                    // and have the best hypothesis, decide whether to fire/drop.
                    if (_finalBestResult != null && _finalBestResult.getConfidence() >= _acceptConfidence) {
                        stop(true);
                        disconnectAudioSource();
                        handleResult(_finalBestResult);
                        // Set after handleResult has run, so the cancellation error caused by
                        // stop(true) is recognized in onError as self-imposed.
                        _matchFoundAndCommunicated = true;
                    }
                    else {
                        if (!_audioDone) {
                            Logger.debug(this, "Wake-up mode: low confidence, ignoring result.");
                            _intermediateBestResult = null;
                        }
                        else {
                            stop(true);
                            disconnectAudioSource();
                            handleError(new VoconError(VoconError.Reason.NO_RESULT));
                        }
                    }
                }

                // A second-half result is valid only when the last item of its best choice is an
                // open-speech item "<...>" lasting more than 200 ms beyond the required pause.
                // With a 1000 ms pause, an item from 2000 to 3300 ms (1300 ms) passes, and one of
                // 1150 ms does not. An empty choice list fails; missing fields or an empty item
                // list raise JSONException, which is logged and also counts as invalid.
                private boolean validateGCResult(VoconResult result, int requiredPauseDurationMs) {
                    boolean valid = false;

                    JSONArray choiceList = result.getChoiceList();

                    if (choiceList != null && choiceList.length() > 0) {
                        try {
                            JSONObject bestChoice = choiceList.getJSONObject(0);
                            JSONArray items = bestChoice.getJSONArray("_items");
                            JSONObject lastItem = items.getJSONObject(items.length() - 1);

                            if (lastItem.getString("_orthography").equals("<...>")) {
                                int openSpeechDurationMs = lastItem.getInt("_endTimeMs")
                                        - lastItem.getInt("_beginTimeMs");

                                Logger.debug(this, "Open speech duration following wake-up word: "
                                        + openSpeechDurationMs + " ms.");
                                if (openSpeechDurationMs - requiredPauseDurationMs > 200) {
                                    valid = true;
                                }
                            }
                        }
                        catch (JSONException e) {
                            Logger.error(this, "Unable to compute wake-up result validity.",
                                    e);
                        }
                    }

                    return valid;
                }
            });

            connectAudioSource(source);
        }

        /**
         * Creates the wake-up contexts on the worker and starts the engine on them. Results and
         * cancellation go to innerResultListener on the main thread, while speech events and
         * audio-pull events are only logged.
         */
        private void startWakeupModeInternal(AudioSource<AudioChunk> source, final Map<VoconParam, Integer> fxParams,
                final List<String> wakeupPhrases, final int pauseDurationMs, final boolean startAfterReset,
                final ResultListener innerResultListener)
        {
            final AudioType audioType = source.getAudioType();
            final List<VoconContext> contextForWuw = new ArrayList<VoconContext>(wakeupPhrases.size());
            final Map<VoconParam, Integer> defaultCtxParams = new HashMap<VoconParam, Integer>();
            defaultCtxParams.put(ParamSpecs.Ctx.TSILENCE_FX, 300);
            defaultCtxParams.put(ParamSpecs.Ctx.TSILENCE, 600);
            final Map<VoconParam, Integer> seamlessCtxParams = new HashMap<VoconParam, Integer>();
            // Seamless contexts use the pause as TSILENCE_FX and twice the pause as TSILENCE, with
            // a floor of 320 ms. A pause of 1000 gives 1000 and 2000, and a pause of 200 gives 320
            // and 640.
            if (pauseDurationMs <= 320) {
                // Protection
                seamlessCtxParams.put(ParamSpecs.Ctx.TSILENCE_FX, 320);
                seamlessCtxParams.put(ParamSpecs.Ctx.TSILENCE, 320 * 2);
            }
            else {
                seamlessCtxParams.put(ParamSpecs.Ctx.TSILENCE_FX, pauseDurationMs);
                seamlessCtxParams.put(ParamSpecs.Ctx.TSILENCE, pauseDurationMs * 2);
            }

            _workerThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    boolean executedWithoutError = true;

                    // Reset for each start, so the first chunk pulled in this run sets the
                    // reference time.
                    _refWakeupTimestamp = VoconResult.REF_WAKEUP_TIMESTAMP_UNAVAILABLE;

                    // First prepare wake-up contexts; one for per-phrase (standard) type and one
                    // for the rest types

                    // Create contexts internally.
                    for (String phrase:wakeupPhrases) {
                        // Runs twice per phrase in seamless mode, first default and then seamless,
                        // and once otherwise. intType 0 or 1 tells the engine which kind of
                        // context it is.
                        for (int i = 0; i < (pauseDurationMs > 0 ? 2 : 1); i++) {
                            String type;
                            Map<VoconParam, Integer> params;
                            int intType;
                            if (i > 0) {
                                // Seamless wakeup
                                type = "seamless";
                                params = seamlessCtxParams;
                                intType = 1;
                            }
                            else {
                                // Default
                                type = "default";
                                params = defaultCtxParams;
                                intType = 0;
                            }

                            // The id combines the phrase's hashCode with the type, giving each
                            // phrase separate default and seamless ids.
                            VoconContext context = new VoconContext(phrase.hashCode() + "#" + type,
                                    phrase, intType);
                            context.setParams(params);
                            long[] result = new long[1];

                            // On a FATAL error, the contexts already created for earlier phrases
                            // are destroyed and the start fails with CANT_START.
                            if (NativeVocon.ContextError.FATAL == _nativeVocon.createWuwContext(context, result)) {
                                Logger.error(this, "Unable to create WuW context.");

                                for (VoconContext c : contextForWuw) {
                                    _nativeVocon.destroyContext(c);
                                }

                                handleStartError();
                                return;
                            }

                            contextForWuw.add(context);
                        }
                    }

                    executedWithoutError = _nativeVocon.startRecognizing(fxParams, contextForWuw, audioType, startAfterReset, new NativeVocon.RecognitionListener() {
                        private int _currentResultCount = 0;

                        @Override
                        public void onStartAudioPull() {
                            logBufferedAudio("onStartAudioPull");
                        }

                        @Override
                        public void onStopAudioPull() {
                            logBufferedAudio("onStopAudioPull");
                        }

                        @Override
                        public void onCanceled() {
                            _mainThreadHandler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    innerResultListener.onError(new VoconError(VoconError.Reason.CANCELED));
                                }
                            });
                        }

                        @Override
                        public void onStartOfSpeech() {
                            logBufferedAudio("onStartOfSpeech");
                        }

                        @Override
                        public void onEndOfSpeech() {
                            logBufferedAudio("onEndOfSpeech");
                        }

                        @Override
                        public boolean onHasAudioChunk() {
                            return _currentAudioChunk != null;
                        }

                        @Override
                        public AudioChunk onGetAudioChunk(int peek)
                        {
                            AudioChunk result;

                            if (poll()) {
                                result = getNextAudioChunk(peek);
                                // The first chunk handed to the engine fixes the reference
                                // timestamp used by every result of this run.
                                if (result != null && _refWakeupTimestamp == VoconResult.REF_WAKEUP_TIMESTAMP_UNAVAILABLE) {
                                    _refWakeupTimestamp = result.audioTimestamp;
                                }
                            }
                            else {
                                result = null;

                                // If the audio runs out before any result has arrived, stop(true)
                                // cancels the engine instead of letting it wait.
                                if (_currentResultCount == 0) {
                                    // Probably the physical audio source is done
                                    stop(true);
                                }
                            }
                            return result;
                        }

                        @Override
                        public void onSignalUpdate(int eventSnr, int eventEnergy) {
                            // Not expected by wake-up mode
                        }

                        @Override
                        public void onSignalWarning(int warningId) {
                            // Not expected by wake-up mode
                        }

                        @Override
                        public void onRecognitionResult(String resultJson) {
                            logBufferedAudio("onRecognitionResult");
                            // Counted on the worker, and read only by the zero check in
                            // onGetAudioChunk.
                            _currentResultCount++;

                            final VoconResult result = new VoconResult(resultJson, _refWakeupTimestamp);

                            _mainThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    innerResultListener.onResult(result);
                                }
                            });
                        }
                    });

                    // All wake-up contexts are temporary and are destroyed after the start call
                    // returns.
                    for (VoconContext context : contextForWuw) {
                        _nativeVocon.destroyContext(context);
                    }

                    // Let's propagate error only if an error happened during engine start
                    if (!executedWithoutError) {
                        Logger.error(this, "Unable to start recognizer.");

                        // On executing to the end, it's done. Clean-up and notify the application
                        handleStartError();
                        return;
                    }
                }
            });
        }

        /**
         * @param discardPendingHypothesis If the value is 'true', this method will cause any
         *            pending hypothesis in the recognition engine to be discarded and the
         *            onEndOfSpeech notification to be tossed. Otherwise, the recognition engine
         *            will continue its processing of the audio stream.
         */
        void stop(boolean discardPendingHypothesis)
        {
            // Cancel the recognizer only if we want to lose any current hypothesis (or audio)
            if (discardPendingHypothesis) {
                _speechStartListener = _speechEndListener = null;
                _nativeVocon.cancelAsr();
                _started = false;
            }

            // _audioDone is set in both cases, so poll stops waiting and new chunks are no longer
            // queued. With discard, the engine is also cancelled and _started cleared, so poll
            // returns false at once even if audio is still queued.
            _audioDone = true;
        }

        /**
         * Reports CANCELED through handleError, which acts only while this Recognition is still
         * current.
         */
        void cancel()
        {
            stop(true);
            handleError(new VoconError(VoconError.Reason.CANCELED));
        }

        private void handleNewAudio(final AudioSource<AudioChunk> source)
        {
            // Takes every chunk the source holds for this sink.
            _audioQueue.addAll(source.getAllAudioChunksForSink(this));
            logBufferedAudio("handleNewAudio");
        }

        @Override
        public void chunksAvailable(final AudioSource<AudioChunk> source)
        {
            // handle possibly obsolete recognition engine triggered actions
            if (this != _currentRecognition) {
                return;
            }

            // Add the new chunks into the current queue that is polled into the engine
            if (!_audioDone) {
                // After stop, new chunks are ignored, so the engine sees only what was queued
                // before.
                handleNewAudio(source);
            }
        }

        @Override
        public void framesDropped(AudioSource<AudioChunk> source)
        {
            // handle possibly obsolete recognition engine triggered actions
            if (this != _currentRecognition) {
                return;
            }

            // Dropped frames end the recognition with error 1. The engine is stopped first, so the
            // worker thread does not keep waiting for audio.
            stop(true);
            handleError(new VoconError(VoconError.Reason.AUDIO_FRAMES_DROPPED));
        }

        @Override
        public void sourceClosed(AudioSource<AudioChunk> source)
        {
            // handle possibly obsolete recognition engine triggered actions
            if (this != _currentRecognition) {
                return;
            }

            // A closed source is handled like stopListening: the audio already queued is still
            // processed, and a result may still arrive.
            stop(false);
        }

        /**
         * The failure is detected on the worker but handled on the main thread. stop(true) cancels
         * the engine in case it had already started, and then CANT_START is reported.
         */
        private void handleStartError()
        {
            _mainThreadHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // If the engine has actually succeeded starting, then let's stop it
                    stop(true);
                    handleError(new VoconError(VoconError.Reason.CANT_START));
                }
            });
        }

        private void handleResult(VoconResult voconResult)
        {
            // Delivers a final result once. The run stops being current before the listener is
            // called, so a recognition started from inside the callback is not cleared afterwards.
            if (_currentRecognition == this)
            {
                // For results with a non-zero wake-up type, logs the time between the wake-up end
                // timestamp and now, measured on the uptime clock.
                if (voconResult.getWakeupType() != 0) {
                    Logger.verbose(this, "[LATCHK] Engine combo wake-up latency: "
                            + (SystemClock.uptimeMillis() - voconResult.getWakeupEndTimestamp()) + " ms.");
                }

                _currentRecognition = null;
                if (_resultListener != null) {
                    _resultListener.onResult(voconResult);
                    _resultListener = null;
                }
            }
        }

        private void handleError(VoconError error)
        {
            // Like handleResult, clears the current run before calling the listener, and drops the
            // listener so that a second error is not delivered.
            if (_currentRecognition == this)
            {
                _currentRecognition = null;
                if (_resultListener != null) {
                    _resultListener.onError(error);
                    _resultListener = null;
                }
            }
        }

        private boolean poll()
        {
            // Waits on the worker in 10 ms sleeps until audio exists, or the run is stopped or
            // marked done. It then returns true if anything is left to hand out. After
            // stopListening with two chunks queued, it keeps returning true until both have been
            // consumed.
            while (_started && !_audioDone && _currentAudioChunk == null && _audioQueue.isEmpty()) {
                ThreadUtils.sleep(10);
            }

            return _started && (_currentAudioChunk != null || _audioQueue.size() > 0);
        }

        /**
         * Returns at most peek samples from the current chunk, loading the next queued chunk when
         * none is current. With a 320-sample chunk and peek 160, the first call returns samples
         * 0-159 and leaves the offset at 160. The second call takes the remainder branch, because
         * 160+160 is not below 320, returns samples 160-319 and clears the chunk. It returns null
         * only when the queue is empty.
         */
        private AudioChunk getNextAudioChunk(int peek)
        {
            AudioChunk result;

            if (_currentAudioChunk == null) {
                _currentAudioChunkOffset = 0;
                _currentAudioChunk = _audioQueue.peek();
                if (_currentAudioChunk != null) {
                    _audioQueue.remove();

                    // re-run the whole thing with the newly peeked chunk
                    result = getNextAudioChunk(peek);
                }
                else {
                    // No more audio
                    result = null;
                }
            }
            else if (_currentAudioChunkOffset + peek < _currentAudioChunk.audioShorts.length) {
                short data[] = new short[peek];
                System.arraycopy(_currentAudioChunk.audioShorts, _currentAudioChunkOffset, data, 0, data.length);
                _currentAudioChunkOffset += data.length;
                result = new AudioChunk(_currentAudioChunk.audioType, data);
            }
            else if (_currentAudioChunkOffset < _currentAudioChunk.audioShorts.length) {
                short data[] = new short[_currentAudioChunk.audioShorts.length - _currentAudioChunkOffset];
                System.arraycopy(_currentAudioChunk.audioShorts, _currentAudioChunkOffset, data, 0, data.length);
                result = new AudioChunk(_currentAudioChunk.audioType, data);
                _currentAudioChunk = null;
                _currentAudioChunkOffset = 0;
            }
            else {
                // Only a chunk with no samples reaches this branch, because the branches above
                // never leave the offset at the chunk's end. Such a chunk is skipped.
                _currentAudioChunk = null;
                _currentAudioChunkOffset = 0;
                // current chunk is exhausted, continue with the next queued one
                result = getNextAudioChunk(peek);
            }

            return result;
        }

        private void logBufferedAudio(String action)
        {
            // Runs only in debug builds. It sums the durations of the queued chunks, excluding the
            // partly read current one.
            if (Build.DEBUG)
            {
                int totalMsBuffered = 0;
                for (AudioChunk c:_audioQueue)
                {
                    totalMsBuffered += c.audioDuration;
                }
                Logger.verbose(this, "Buffered audio [" + action + "] : " + totalMsBuffered + " ms.");
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see com.ixnotec.dragon.toolkit.vocon.VoconRecognizer#saveAcousticModelAdaptation(java.lang.String,
     * com.ixnotec.dragon.toolkit.vocon.VoconRecognizer.FileSaveListener)
     */
    @Override
    public void saveAcousticModelAdaptation(final String fileName, final FileSaveListener saveListener)
    {
        // Cancels any rebuild and recognition, then saves the acoustic-model adaptation data on
        // the worker and reports SUCCESS or FAILURE together with the file name. With a null
        // listener the save still runs, unreported.
        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, _isInitialized);

        cancelRebuild();
        cancelRecognition();

        _workerThreadHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                final boolean result = _nativeVocon.saveAcModAdaptData(fileName);
                _mainThreadHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        FileOperationResult.OperationResult opResult = result ? FileOperationResult.OperationResult.SUCCESS
                                : FileOperationResult.OperationResult.FAILURE;
                        if (saveListener != null) {
                            saveListener.onFileSaved(VoconRecognizerBase.this, new FileOperationResult(fileName, opResult));
                        }
                    }
                });
            }
        });
    }

    /*
     * (non-Javadoc)
     * @see com.ixnotec.dragon.toolkit.vocon.VoconRecognizer#loadAcousticModelAdaptation(java.lang.String,
     * com.ixnotec.dragon.toolkit.vocon.VoconRecognizer.FileLoadListener)
     */
    @Override
    public void loadAcousticModelAdaptation(final String fileName, final FileLoadListener loadListener)
    {
        // Loads acoustic-model adaptation data after cancelling any rebuild and recognition. The
        // outcome goes to the listener on the main thread, wrapped in a FileOperationResult.
        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, _isInitialized);

        cancelRebuild();
        cancelRecognition();

        _workerThreadHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                final boolean result = _nativeVocon.loadAcModAdaptData(fileName);
                _mainThreadHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        FileOperationResult.OperationResult opResult = result ? FileOperationResult.OperationResult.SUCCESS
                                : FileOperationResult.OperationResult.FAILURE;
                        if (loadListener != null) {
                            loadListener.onFileLoaded(VoconRecognizerBase.this, new FileOperationResult(fileName, opResult));
                        }
                    }
                });
            }
        });
    }

    /*
     * (non-Javadoc)
     * @see com.ixnotec.dragon.toolkit.vocon.VoconRecognizer#saveFxAdaptation(java.lang.String,
     * com.ixnotec.dragon.toolkit.vocon.VoconRecognizer.FileSaveListener)
     */
    @Override
    public void saveFxAdaptation(final String fileName, final FileSaveListener saveListener)
    {
        // Saves the front-end adaptation data on the worker after cancelling any rebuild and
        // recognition. The engine's boolean becomes SUCCESS or FAILURE.
        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, _isInitialized);

        cancelRebuild();
        cancelRecognition();

        _workerThreadHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                final boolean result = _nativeVocon.saveFxAdaptData(fileName);
                _mainThreadHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        FileOperationResult.OperationResult opResult = result ? FileOperationResult.OperationResult.SUCCESS
                                : FileOperationResult.OperationResult.FAILURE;
                        if (saveListener != null) {
                            saveListener.onFileSaved(VoconRecognizerBase.this, new FileOperationResult(fileName, opResult));
                        }
                    }
                });
            }
        });
    }

    /*
     * (non-Javadoc)
     * @see com.ixnotec.dragon.toolkit.vocon.VoconRecognizer#loadFxAdaptation(java.lang.String,
     * com.ixnotec.dragon.toolkit.vocon.VoconRecognizer.FileLoadListener)
     */
    @Override
    public void loadFxAdaptation(final String fileName, final FileLoadListener loadListener)
    {
        // Loads front-end adaptation data on the worker after cancelling any rebuild and
        // recognition, and reports the outcome to the listener if there is one.
        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, _isInitialized);

        cancelRebuild();
        cancelRecognition();

        _workerThreadHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                final boolean result = _nativeVocon.loadFxAdaptData(fileName);
                _mainThreadHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        FileOperationResult.OperationResult opResult = result ? FileOperationResult.OperationResult.SUCCESS
                                : FileOperationResult.OperationResult.FAILURE;
                        if (loadListener != null) {
                            loadListener.onFileLoaded(VoconRecognizerBase.this, new FileOperationResult(fileName, opResult));
                        }
                    }
                });
            }
        });
    }

    /*
     * (non-Javadoc)
     * @see com.ixnotec.dragon.toolkit.vocon.VoconRecognizer#saveSpeakerProfile(java.lang.String,
     * com.ixnotec.dragon.toolkit.vocon.VoconRecognizer.FileSaveListener)
     */
    @Override
    public void saveSpeakerProfile(final String fileName, final FileSaveListener saveListener)
    {
        // Saves the speaker profile to fileName once any rebuild and recognition have been
        // cancelled. The listener gets the file name and the outcome.
        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, _isInitialized);

        cancelRebuild();
        cancelRecognition();

        _workerThreadHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                final boolean result = _nativeVocon.saveSpeakerProfile(fileName);
                _mainThreadHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        FileOperationResult.OperationResult opResult = result ? FileOperationResult.OperationResult.SUCCESS
                                : FileOperationResult.OperationResult.FAILURE;
                        if (saveListener != null) {
                            saveListener.onFileSaved(VoconRecognizerBase.this, new FileOperationResult(fileName, opResult));
                        }
                    }
                });
            }
        });
    }

    /*
     * (non-Javadoc)
     * @see com.ixnotec.dragon.toolkit.vocon.VoconRecognizer#loadSpeakerProfile(java.lang.String,
     * com.ixnotec.dragon.toolkit.vocon.VoconRecognizer.FileLoadListener)
     */
    @Override
    public void loadSpeakerProfile(final String fileName, final FileLoadListener loadListener)
    {
        // Loads a speaker profile on the worker after cancelling any rebuild and recognition, and
        // reports the file name and outcome on the main thread.
        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, _isInitialized);

        cancelRebuild();
        cancelRecognition();

        _workerThreadHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                final boolean result = _nativeVocon.loadSpeakerProfile(fileName);
                _mainThreadHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        FileOperationResult.OperationResult opResult = result ? FileOperationResult.OperationResult.SUCCESS
                                : FileOperationResult.OperationResult.FAILURE;
                        if (loadListener != null) {
                            loadListener.onFileLoaded(VoconRecognizerBase.this, new FileOperationResult(fileName, opResult));
                        }
                    }
                });
            }
        });
    }
}
