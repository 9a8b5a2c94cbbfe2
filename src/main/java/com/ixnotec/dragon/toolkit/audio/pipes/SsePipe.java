/*
 * Takes multi-channel chunks from its source, runs each through an SSE and queues the mono results
 * for its single sink. The SSE is initialized lazily, at most once, by the first chunk or by an
 * earlier getAudioType call that already knows the source type. Only an SSE created by this pipe
 * is initialized here; a handed-in one is used as is and leaves _voconConfiguration null. When
 * initialization yields a Vocon configuration, every output chunk and the reported audio type
 * carry it. Output is queued and drained in arrival order, and the sink is notified once per
 * batch.
 */
package com.ixnotec.dragon.toolkit.audio.pipes;

import android.content.Context;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSink;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.MultiChannelAudioChunk;
import com.ixnotec.dragon.toolkit.oem.api.FileManager;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.sse.Sse;

import java.util.Hashtable;
import java.util.LinkedList;

/**
 * Runs microphone audio (one channel, or microphone and reference / second microphone) through SSE and passes on the
 * enhanced mono audio. The SSE instance is set up for the audio type of the first chunk; an SSE handed in from outside
 * ({@link #SsePipe(SseProxy)}) is used as it is.
 */
public class SsePipe extends SingleSinkPipe<MultiChannelAudioChunk, AudioChunk> {
    protected final SseProxy _sse;
    /** True when this pipe created the SSE and so has to initialize it. */
    protected final boolean _internalSse;
    protected final SseInitParam _initParam;
    protected final FileManager _configDataFileManager;
    /** Name of the .bsd configuration file to use per audio type. */
    protected final Hashtable<AudioType, String> _configDataFileNames;
    /**
     * Set after the first attempt even when it fails, so a failed initialization is never retried.
     */
    protected boolean _initialized;
    /**
     * Null unless this pipe's own SSE initialized successfully; then attached to every output
     * type.
     */
    protected byte[] _voconConfiguration;

    private final LinkedList<AudioChunk> _chunks = new LinkedList<AudioChunk>();

    public SsePipe(final Context context, final SseInitParam param, final FileManager configDataFileManager,
            final Hashtable<AudioType, String> configDataFileNames) {
        super(null);
        _sse = new Sse(context);
        _internalSse = true;
        _initParam = param;
        _configDataFileManager = configDataFileManager;
        _configDataFileNames = configDataFileNames;
    }

    public SsePipe(final Context context, final FileManager configDataFileManager,
            final Hashtable<AudioType, String> configDataFileNames) {
        // A null parameter set is replaced by the builder defaults at initialization.
        this(context, (SseInitParam) null, configDataFileManager, configDataFileNames);
    }

    @Deprecated
    public SsePipe(final Context context, final FileManager configDataFileManager,
            final Hashtable<AudioType, String> configDataFileNames, final SseTuningType tuningType) {
        this(context, toInitParam(tuningType), configDataFileManager, configDataFileNames);
    }

    public SsePipe(final Context context) {
        // Without a file manager or file names, initialization passes null for both.
        this(context, (SseInitParam) null, null, null);
    }

    /**
     * @param sse an SSE that is already initialized
     */
    public SsePipe(final SseProxy sse) {
        super(null);
        _sse = sse;
        _internalSse = false;
        _initParam = null;
        _configDataFileManager = null;
        _configDataFileNames = null;
    }

    /**
     * Maps each tuning type to three flags; ECHO_AND_BEAM, for example, gives echo on, noise off
     * and beam on. A null tuning type makes the switch throw NullPointerException.
     */
    private static SseInitParam toInitParam(SseTuningType tuningType) {
        boolean echo = false;
        boolean noise = false;
        boolean beam = false;
        switch (tuningType) {
            case NONE:
                break;
            case ECHO_CANCEL:
                echo = true;
                break;
            case NOISE_SUPPRESS:
                noise = true;
                break;
            case BEAM_FORMING:
                beam = true;
                break;
            case ECHO_AND_NOISE:
                echo = true;
                noise = true;
                break;
            case ECHO_AND_BEAM:
                echo = true;
                beam = true;
                break;
            case NOISE_AND_BEAM:
                noise = true;
                beam = true;
                break;
            case ECHO_NOISE_BEAM:
                echo = true;
                noise = true;
                beam = true;
                break;
        }
        // Every flag is set explicitly, so the builder's defaults of echo and noise on do not
        // apply: NONE turns all three off. Microphone count stays 1 and PIC off.
        return new SseInitParam.Builder().setEchoCancelOnOff(echo).setNrOnOff(noise).setBeamFormingOnOff(beam).build();
    }

    /**
     * Sets up the SSE for the audio type, once per pipe.
     * @param audioType type of the audio to process
     */
    protected void initialize(final AudioType audioType) {
        if (_initialized) {
            return;
        }
        if (_internalSse) {
            SseInitParam param = (_initParam != null ? _initParam : new SseInitParam.Builder().build());
            // The configuration file is looked up by the exact audio type; a type with no entry
            // passes null.
            if (_sse.initialize(audioType, param, _configDataFileManager,
                    (_configDataFileNames != null ? _configDataFileNames.get(audioType) : null))) {
                _voconConfiguration = _sse.getVoconConfiguration();
            } else {
                // After a failure the configuration stays null, but chunks are still handed to the
                // SSE.
                Logger.error(this, "Failure initializing SSE");
            }
        }
        // For a handed-in SSE this only marks the pipe initialized.
        _initialized = true;
    }

    @Override
    protected void chunksAvailable(AudioSource<MultiChannelAudioChunk> source, AudioSink<MultiChannelAudioChunk> sink) {
        // The queue size before the batch tells whether anything new was added and a notification
        // is due.
        int before = _chunks.size();
        MultiChannelAudioChunk chunk = source.getAudioChunkForSink(sink);
        while (chunk != null) {
            // Only the first chunk's type takes effect; later chunks of another type reuse that
            // setup.
            initialize(chunk.audioType);
            // A handed-in SSE has no parameters, so it always goes through process().
            AudioChunk out = (_initParam != null && _initParam.isPicOn()) ? _sse.processPic(chunk) : _sse.process(chunk);
            // A null result from the SSE adds nothing to the queue.
            if (out != null) {
                // The same samples and timestamp are re-wrapped with a type that carries the
                // configuration.
                _chunks.add(_voconConfiguration == null ? out
                        : new AudioChunk(withConfiguration(out.audioType), out.audioShorts, out.audioTimestamp));
            }
            chunk = source.getAudioChunkForSink(sink);
        }
        if (_chunks.size() > before) {
            notifyChunksAvailable();
        }
    }

    @Override
    protected AudioChunk getAudioChunk() {
        return _chunks.isEmpty() ? null : _chunks.remove();
    }

    /** The source's type; once the SSE is set up for it, with the SSE's Vocon configuration. */
    @Override
    public AudioType getAudioType() {
        // A source type without encoding does not trigger initialization; otherwise initializing
        // here lets the type already carry the configuration before any chunk arrives.
        AudioType type = getAudioTypeFromSource();
        if (type.encoding != null) {
            initialize(type);
        }
        return withConfiguration(type);
    }

    private AudioType withConfiguration(AudioType type) {
        return _voconConfiguration == null ? type : new AudioType(type.encoding, type.frequency, _voconConfiguration);
    }

    @Override
    public int getChunksAvailable() {
        return _chunks.size();
    }

    @Override
    public boolean isActive() {
        // Stays active while queued output remains, even after the source has stopped.
        return isSourceActive() || !_chunks.isEmpty();
    }
}
