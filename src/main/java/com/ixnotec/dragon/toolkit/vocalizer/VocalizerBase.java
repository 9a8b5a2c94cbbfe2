/*
 * Implements the shared engine logic on top of a NativeVocalizer. Model, voice and language
 * queries filter the native model list on the caller's thread. Load, release, resource calls and
 * synthesis post the native work to a worker handler, and results come back through a main handler
 * created in the constructor. TTS jobs wait in _ttsSourcesToGenerate, and only _currentTtsSource
 * is generated at a time; the next one starts when the current one completes or is cancelled
 * through its JobCompleteListener. Speed, pitch, volume, chunk size and buffer count are clamped
 * by the setters and passed by value into each job when generateTts creates it. load must be
 * requested before generateTts, and methods guarded by the release check fail once release has
 * been called.
 */
package com.ixnotec.dragon.toolkit.vocalizer;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.core.data.Data;
import com.ixnotec.dragon.toolkit.oem.api.Factory;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;
import com.ixnotec.dragon.toolkit.util.internal.ThreadUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import junit.framework.Assert;

abstract class VocalizerBase extends Vocalizer
{
    /**
     * Clamp bounds for setTtsSpeed and setTtsPitch; volume uses these with a literal lower bound
     * of 0.
     */
    private static final int MIN_SPEED = 50;
    private static final int MAX_SPEED = 400;
    private static final int MIN_PITCH = 50;
    private static final int MAX_PITCH = 200;
    private static final int MAX_VOLUME = 100;

    /**
     * init, speak, loadResource, releaseResource and destroy are posted to the worker handler.
     * listAvailableModels, cancel and the logging switch run on the caller's thread.
     */
    private final NativeVocalizer _nativeVocalizer;
    private final NMTHandler _workerThreadHandler;
    /**
     * Listener callbacks, chunk delivery and post-load state updates are all posted through this
     * handler.
     */
    private final NMTHandler _mainThreadHandler;

    /**
     * FIFO of jobs not yet started; startNextJob removes the head, so the running job is never in
     * this list.
     */
    private final LinkedList<TtsAudioSource> _ttsSourcesToGenerate;
    /**
     * Null when nothing is being generated. Callbacks compare against it by identity to drop
     * results from a job that has been cancelled or replaced.
     */
    private TtsAudioSource _currentTtsSource;

    private int _ttsChunkSizeMs;
    private int _ttsBufferCount;
    private int _ttsPitch;
    private int _ttsVolume;
    private int _ttsSpeed;
    /**
     * Set as soon as load is requested, not when native init succeeds, so generateTts passes its
     * state check even before init finishes or after it fails.
     */
    private boolean _isLoaded;
    private boolean _isReleased;

    /**
     * Stays UNKNOWN until load is requested. load then sets a provisional PCM 16-bit type from the
     * config, which the engine's reported type replaces on success.
     */
    private AudioType _audioType;

    VocalizerBase(NativeVocalizer nativeVocalizer, NMTHandler threadHandler) {
        _nativeVocalizer = nativeVocalizer;
        _isReleased = false;

        // Defaults lie inside the clamp ranges. Five buffers of 200 ms chunks let generation run
        // about one second ahead of playback.
        _ttsSpeed = 100;
        _ttsPitch = 100;
        _ttsVolume = 80;
        _ttsBufferCount = 5;
        _ttsChunkSizeMs = 200;
        _audioType = AudioType.UNKNOWN;
        _ttsSourcesToGenerate = new LinkedList<TtsAudioSource>();

        _mainThreadHandler = Factory.createNMTHandler();
        // With no handler given, the subclass hook runs here during super construction, before the
        // subclass's field initializers. An override must not depend on them.
        _workerThreadHandler = (threadHandler == null) ? getWorkerThreadHandler() : threadHandler;
    }

    public List<VocalizerModelInfo> getAvailableModels() {
        return getAvailableModels(0);
    }

    /**
     * @see {@link Vocalizer#getAvailableModels(int)}
     */
    public final List<VocalizerModelInfo> getAvailableModels(int freqKhz) {
        // The native side fills this list. A false return yields an empty list rather than null.
        final ArrayList<VocalizerModelJni> modelsJni = new ArrayList<VocalizerModelJni>();
        if (_nativeVocalizer.listAvailableModels(modelsJni) == false) {
            Logger.error(this, "Unable to detect supported Vocalizer models");
            return new ArrayList<VocalizerModelInfo>();
        }
        final ArrayList<VocalizerModelInfo> models = new ArrayList<VocalizerModelInfo>(modelsJni.size());

        for (VocalizerModelJni modelJni : modelsJni) {
            // A freqKhz of 0 matches every model; otherwise the match is exact, so 22 keeps only
            // 22 kHz models. Models with an unknown voice or a mismatched language are logged and
            // dropped.
            if (freqKhz == 0 || freqKhz == modelJni.freqKhz) {
                final VocalizerVoice voice = VocalizerVoice.findByName(modelJni.voice);
                if (voice != null) {
                    // Check for consistency here
                    if (voice.language.name.equalsIgnoreCase(modelJni.language)) {
                        final VocalizerModelInfo model = new VocalizerModelInfo(voice, modelJni.freqKhz, modelJni.model);
                        models.add(model);
                    }
                    else {
                        Logger.warn(this, "Language name " + modelJni.language + " doesn't match " + voice.name + "'s language "
                                + voice.language.name);
                    }
                }
                else {
                    Logger.warn(this, "Unable to find Vocalizer voice " + modelJni.voice);
                }
            }
        }
        return models;
    }

    public final List<VocalizerVoice> getAvailableVoices(int freqKhz) {
        return getAvailableVoices(freqKhz, null);
    }

    public final List<VocalizerVoice> getAvailableVoices(int freqKhz, VocalizerLanguage lang) {
        final VocalizerLanguage language = lang;
        // The chosen language's voices act as a whitelist. A null language means no filtering.
        final VocalizerVoice []filterVoices = (language != null) ? language.voices: null;

        final List<VocalizerModelInfo> models = getAvailableModels(freqKhz);
        final ArrayList<VocalizerVoice> voices = new ArrayList<VocalizerVoice>(models.size());
        for(VocalizerModelInfo model : models) {
            final VocalizerVoice modelVoice = model.voice;
            // The same voice can appear in several models, for example at different frequencies,
            // so it is added only once; contains compares with equals.
            if (voices.contains(modelVoice) == false) {
                boolean addVoice = true;
                if(filterVoices != null) {
                    addVoice = false;
                    // search for same voice
                    for (VocalizerVoice filterVoice : filterVoices) {
                        // Null entries in the language's voice array are skipped.
                        if (filterVoice != null && filterVoice.equals(modelVoice)) {
                            addVoice = true;
                            break;
                        }
                    }
                } 
                if (addVoice) {
                    voices.add(modelVoice);
                }
            }
        }
        return voices;
    }

    public final List<VocalizerLanguage> getAvailableLanguages(int freqKhz) {
        final List<VocalizerModelInfo> models = getAvailableModels(freqKhz);
        final ArrayList<VocalizerLanguage> languages = new ArrayList<VocalizerLanguage>(models.size());
        for(VocalizerModelInfo model : models) {
            // Several voices share a language, so each language is kept once, in the order it is
            // first seen.
            if (languages.contains(model.voice.language) == false) {
                languages.add(model.voice.language);
            }
        }
        return languages;
    }

    /**
     * Supplies the worker handler only when the constructor received a null handler.
     */
    protected abstract NMTHandler getWorkerThreadHandler();

    /** @see {@link Vocalizer#release(ReleaseListener)} */
    public void release(final ReleaseListener listener) {
        Checker.checkState(this, _isReleased == false);

        // Called before _isReleased is set because cancelTts itself fails its state check after
        // release.
        cancelTts();

        // The flag is set synchronously so later calls fail at once. The native destroy runs later
        // on the worker, after work already posted there.
        _isReleased = true;
        _workerThreadHandler.post(new Runnable() { public void run() {
            _nativeVocalizer.destroy();
            if (listener != null) {
                _mainThreadHandler.post(new Runnable() {public void run() {
                    listener.onReleased(VocalizerBase.this);
                }});
            }
        }});
    }

    /** @see {@link Vocalizer#release()} */
    public void release() {
        Checker.checkState(this, _isReleased == false);
        release(null);
    }

    public void load(VocalizerConfig config, LoadListener listener)
    {
        Checker.checkArgForNull("config", config);
        loadInternal(config, listener);
    }

    public void load(VocalizerConfig config)
    {
        load(config, (LoadListener)null);
    }

    private void loadInternal(final VocalizerConfig config, final LoadListener listener)
    {
        Checker.checkState(this, _isReleased == false);

        // Both fields are set before native init runs, so jobs created right away size their
        // chunks from the provisional type.
        _isLoaded = true;
        // For example, a freqKhz of 11 gives 11025 Hz, while 0 or 22 gives 22050 Hz.
        _audioType = new AudioType(AudioType.Encoding.PCM_16, getFrequencyInHz(config.freqKhz));

        _workerThreadHandler.post(new Runnable() { public void run() {
            // Blocks the worker until the engine is initialised. A null result means failure and
            // leaves the provisional audio type in place.
            final AudioType audioType = _nativeVocalizer.init(
                                config.language, config.voice, config.freqKhz, config.gender);

            _mainThreadHandler.post(new Runnable() { public void run() {
                // check for failure
                if (audioType != null) {
                    // replace the provisional audio type with the one reported by the engine
                    _audioType = audioType;
                }
                if (listener != null)
                {
                    listener.onLoaded(VocalizerBase.this, audioType != null);
                }
            }});
        }});
    }

    /**
     * For example, 30 becomes 50 and 500 becomes 400.
     */
    public void setTtsSpeed(int ttsSpeed) {
        Checker.checkState(this, _isReleased == false);
        // Ensure the speed is in valid range
        if(ttsSpeed < MIN_SPEED) {
            ttsSpeed = MIN_SPEED;
        }
        else if(ttsSpeed > MAX_SPEED) {
            ttsSpeed = MAX_SPEED;
        }
        _ttsSpeed = ttsSpeed;
    }

    public void setTtsPitch(int ttsPitch) {
        Checker.checkState(this, _isReleased == false);
        // Ensure the pitch is in valid range
        if(ttsPitch < MIN_PITCH) {
            ttsPitch = MIN_PITCH;
        }
        else if(ttsPitch > MAX_PITCH) {
            ttsPitch = MAX_PITCH;
        }
        _ttsPitch = ttsPitch;
    }

    /**
     * For example, -5 becomes 0 and 150 becomes 100.
     */
    public void setTtsVolume(int ttsVolume) {
        Checker.checkState(this, _isReleased == false);
        // Ensure the volume is in valid range
        if(ttsVolume < 0) {
            ttsVolume = 0;
        }
        else if(ttsVolume > MAX_VOLUME) {
            ttsVolume = MAX_VOLUME;
        }
        _ttsVolume = ttsVolume;
    }

    public void setAudioChunkSize(int audioChunkSizeMs) {
        Checker.checkState(this, _isReleased == false);
        int chunkSize = audioChunkSizeMs;
        // For example, 10 becomes 20. There is no upper bound.
        if (chunkSize < 20) {
            chunkSize = 20;
        }

        _ttsChunkSizeMs = chunkSize;
    }

    public void setAudioChunkBufferCount(int bufferCount) {
        Checker.checkState(this, _isReleased == false);
        // 0 becomes 1, and any value below -1 (say -7) becomes -1. Positive values are kept. A
        // value of -1 disables the pacing in onNewChunk, which only waits when the count is at
        // least 0.
        int bc = (bufferCount == 0) ? 1 : bufferCount;
        // -1 stands for an unlimited buffer count
        if (bc < -1) {
            bc = -1;
        }
        _ttsBufferCount = bc;
    }

    /**
     * Wraps plain text in a dictionary with tts_type "text". SSML input has to go through the
     * dictionary overload with tts_type "ssml".
     */
    public TtsAudioSource generateTts(String text, TtsListener listener, Object tag) {
        Checker.checkArgForNull("text", text);
        final Data.Dictionary param = new Data.Dictionary();
        param.put("tts_input", text);
        param.put("tts_type", "text");
        return generateTts(param, listener, tag);
    }

    /** @see {@link Vocalizer#generateTts(Data.Dictionary, TtsListener, Object)} */
    public TtsAudioSource generateTts(Data.Dictionary param, TtsListener listener, Object tag) {
        Checker.checkArgForNull("param", param);
        Checker.checkState(this, _isReleased == false);
        Checker.checkState(this, _isLoaded == true);
        Assert.assertNotNull(_audioType);

        // Invoked with a finished or cancelled TtsAudioSource. Only the running job advances the
        // queue; a job still waiting is just removed from it.
        TtsAudioSource.JobCompleteListener audioListener = new TtsAudioSource.JobCompleteListener() {

            public void onComplete(TtsAudioSource source) {
                // We aren't necessarily generating for this source anymore!
                if (_currentTtsSource == source) {
                    _currentTtsSource = null;
                    // Cancels the native engine even after a normal finish, so it stops before the
                    // next job's speak is posted.
                    _nativeVocalizer.cancel();
                    startNextJob();
                }
                else {
                    _ttsSourcesToGenerate.remove(source);
                }
            }};

        // Only the exact value "ssml" selects SSML; any other tts_type is treated as plain text.
        boolean isSsml = param.getString("tts_type").value.equals("ssml");
        // Copies the current settings into the job. The samples per chunk come from the audio type
        // in force now, which may still be the provisional one.
        final TtsAudioSource ttsSource = new TtsAudioSource(this, param.getString("tts_input").value, isSsml, _ttsSpeed, _ttsPitch,
                _ttsVolume, _ttsChunkSizeMs, _audioType.getSampleCount(_ttsChunkSizeMs), _ttsBufferCount, audioListener,
                listener, tag);

        _ttsSourcesToGenerate.add(ttsSource);

        // If nothing is currently being generated, then we should start generating immediately.
        // Otherwise, the next job will start when the current job completes.
        if (_currentTtsSource == null) {
            // With a job already running, this one waits until that job's onComplete calls
            // startNextJob.
            startNextJob();
        }

        return ttsSource;
    }

    /** @see {@link Vocalizer#cancelTts()} */
    public void cancelTts() {
        Checker.checkState(this, _isReleased == false);
        Logger.debug(this, "Canceling " + (_ttsSourcesToGenerate.size() + ((_currentTtsSource == null) ? 0 : 1)) + " TTS jobs");

        // Jobs are collected and the state is cleared before any source.cancel runs. If cancelling
        // calls back into onComplete, that callback then finds no current job and an empty queue,
        // so no new job starts.
        final ArrayList<TtsAudioSource> sources = new ArrayList<TtsAudioSource>(_ttsSourcesToGenerate.size() + 1);
        if (_currentTtsSource != null) {
            // If we were working on a TtsAudioSource, then cancel to stop our work.
            sources.add(_currentTtsSource);
            _currentTtsSource = null;
            // Stops the speak call on the worker. Any chunks it has already posted are dropped by
            // the identity check.
            _nativeVocalizer.cancel();
        }
        sources.addAll(_ttsSourcesToGenerate);
        _ttsSourcesToGenerate.clear();
        for (TtsAudioSource source : sources) {
            source.cancel();
        }
    }

    /** @see {@link Vocalizer#loadResource(String, String, ResourceLoadListener)} */
    public void loadResource(final String fileName, final String mimeType, final ResourceLoadListener listener) {
        Checker.checkState(this, _isReleased == false);
        Checker.checkStringArgForNullOrEmpty("fileName", fileName);
        Checker.checkStringArgForNullOrEmpty("mimeType", mimeType);

        // A null listener is allowed; the native result is then discarded.
        _workerThreadHandler.post(new Runnable() { public void run() {
            final boolean success = _nativeVocalizer.loadResource(fileName, mimeType);

            _mainThreadHandler.post(new Runnable() {
                public void run() {
                    if (listener != null) {
                        listener.onLoaded(VocalizerBase.this, success);
                    }
                }
            });
        }});
    }

    /** @see {@link Vocalizer#releaseResource(String, ResourceReleaseListener)} */
    public void releaseResource(final String fileName, final ResourceReleaseListener listener) {
        Checker.checkState(this, _isReleased == false);
        Checker.checkStringArgForNullOrEmpty("fileName", fileName);

        _workerThreadHandler.post(new Runnable() { public void run() {
            _nativeVocalizer.releaseResource(fileName);

            _mainThreadHandler.post(new Runnable() {
                public void run() {
                    if (listener != null) {
                        listener.onReleased(VocalizerBase.this);
                    }
                }
            });
        }});
    }

    /** @see {@link Vocalizer#enableVerboseAndroidLogging(boolean)} */
    public void enableVerboseAndroidLogging(boolean enableOrDisable) {
        // Has no release check and passes straight to the native engine.
        _nativeVocalizer.enableVocalizerVerboseLogging(enableOrDisable);
    }

    /** @see {@link Vocalizer#getAudioType()} */
    public AudioType getAudioType() {
        // Before load this is UNKNOWN; between load and init it is the provisional type.
        return _audioType;
    }

    private void startNextJob() {
        if (!_ttsSourcesToGenerate.isEmpty()) {
            final TtsAudioSource source = _ttsSourcesToGenerate.removeFirst();
            _currentTtsSource = source;
            Logger.debug(this, "Generating TTS for '" + source._text + "'");
            // The source is started before its generation is posted, so it is active before any
            // chunk arrives.
            source.start();
            commenceGenerating(source);
        }
    }

    private void commenceGenerating(final TtsAudioSource ttsSource) {
        Assert.assertEquals(ttsSource, _currentTtsSource);

        _workerThreadHandler.post(new Runnable() { public void run() {
            // speak blocks the worker until the text is done or cancelled, calling onNewChunk on
            // the worker thread for each chunk.
            final boolean generationFinished = _nativeVocalizer.speak(ttsSource._text, ttsSource._ssml, ttsSource._speed,
                    ttsSource._pitch, ttsSource._volume, ttsSource._msPerChunk, new NativeVocalizer.SpeakListener() {

                        public void onNewChunk(final AudioChunk chunk, final boolean isJobComplete) {
                            // Paces generation. With 7 chunks available, a buffer count of 5 and
                            // 200 ms chunks, the worker sleeps (7-5)*200 = 400 ms. When fewer
                            // chunks are buffered the wait is zero or negative, so no sleep
                            // happens.
                            if (ttsSource._bufferCount >= 0) {
                                int waitTimeMs = (ttsSource.getChunksAvailable() - ttsSource._bufferCount) * ttsSource._msPerChunk;
                                if (waitTimeMs > 0) {
                                    Logger.debug(this, "Wait " + waitTimeMs + "ms before generating more audio...");
                                    ThreadUtils.sleep(waitTimeMs);
                                }
                            }
                            // Chunks are handed to the main handler so they run in the same thread
                            // as the queue changes.
                            _mainThreadHandler.post(new Runnable() { public void run() {
                                if (ttsSource != _currentTtsSource) {
                                    // We are not the current task anymore, so ignore this result
                                    return;
                                }

                                // A completed job that is still current is inconsistent. The job
                                // is cleared without cancelling native work or starting the next
                                // job.
                                if (ttsSource.isComplete()) {
                                    Logger.error(VocalizerBase.this, "TTS job was completed, but still in queue!");
                                    Assert.assertTrue(false);
                                    // Don't cancel any jobs
                                    _currentTtsSource = null;
                                    return;
                                }

                                // A call can carry no chunk, for example one that only signals
                                // completion.
                                if (chunk != null) {
                                    ttsSource.addChunk(chunk);
                                }
                                if (isJobComplete) {
                                    Logger.debug(VocalizerBase.this, "Finished generating TTS for '" + ttsSource._text + "'");
                                    // Advancing to the next job is left to the JobCompleteListener
                                    // built in generateTts, not done here.
                                    ttsSource.complete(true);
                                }
                            }});
                        }});
            // If an error occurred while starting to generate speech, we have to cancel
            if (!generationFinished) {
                // Posted to the main handler so the cancel runs alongside the other queue changes.
                _mainThreadHandler.post(new Runnable() { public void run() {
                    ttsSource.cancel();
                }});
            }
        }});
    }

    // Maps a Vocalizer.Frequencies value to a sample rate, defaulting to 22050 Hz
    private int getFrequencyInHz(int frequencyKHz) {
        // 8, 11 and 16 map to exact rates. 22, 0 (UNKNOWN) and any other value fall through to
        // 22050.
        int frequencyHz = 0;
        if(frequencyKHz == Vocalizer.Frequencies.FREQ_8KHZ) {
            frequencyHz = 8000;
        } else if(frequencyKHz == Vocalizer.Frequencies.FREQ_11KHZ) {
            frequencyHz = 11025;
        } else if(frequencyKHz == Vocalizer.Frequencies.FREQ_16KHZ) {
            frequencyHz = 16000;
        } else {
            frequencyHz = 22050;
        }
        return frequencyHz;
    }
}
