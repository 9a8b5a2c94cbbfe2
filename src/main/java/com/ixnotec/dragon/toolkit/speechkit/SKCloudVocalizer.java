package com.ixnotec.dragon.toolkit.speechkit;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.pipes.SpeexDecoderPipe;
import com.ixnotec.dragon.toolkit.audio.sinks.PlayerSink;
import com.ixnotec.dragon.toolkit.audio.sinks.SpeakerPlayerSink;
import com.ixnotec.dragon.toolkit.cloudservices.CloudConfig;
import com.ixnotec.dragon.toolkit.cloudservices.CloudServices;
import com.ixnotec.dragon.toolkit.cloudservices.TransactionError;
import com.ixnotec.dragon.toolkit.cloudservices.vocalizer.CloudVocalizer;
import com.ixnotec.dragon.toolkit.cloudservices.vocalizer.TtsSpec;
import com.ixnotec.dragon.toolkit.core.data.Data;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Text-to-speech service.
 * 
 * @see SpeechKit#createCloudVocalizer(SKCloudVocalizer.Listener)
 */
public class SKCloudVocalizer
{
    private final CloudServices                      _cloud;
    private final Listener                           _listener;
    /**
     * Requests wait here in arrival order; the one being played has already been removed, so the
     * size counts only what follows it.
     */
    private final LinkedList<TtsRequest>             _ttsQueue;
    private final CloudConfig                        _config;

    /**
     * Non-null exactly while a request is in flight; callbacks compare against it to drop events
     * from a cancelled or replaced transaction.
     */
    private CloudVocalizer                           _vocalizer;
    private PlayerSink                               _player;
    private SpeexDecoderPipe                         _speexDecoder;

    /**
     * Encapsulates a TTS request.
     */
    private final static class TtsRequest
    {
        final TtsSpec spec;
        final Object context;

        public TtsRequest(TtsSpec spec, Object context)
        {
            super();
            this.spec = spec;
            this.context = context;
        }
    }

    /**
     * Encapsulates a Language.
     */
    public static final class Language
    {
        private final String _language;

        /**
         * Constructor.
         * 
         * @param language The language.
         */
        public Language(String language)
        {
            super();
            this._language = language;
        }
    }

    /**
     * Encapsulates a Voice.
     */
    public static final class Voice
    {
        private final String _voice;

        /**
         * Constructor.
         * 
         * @param voice The voice.
         */
        public Voice(String voice)
        {
            super();
            this._voice = voice;
        }
    }

    SKCloudVocalizer(CloudServices cloud, CloudConfig config, Listener listener)
    {
        this._cloud = cloud;
        this._config = config;
        this._listener = listener;
        this._ttsQueue = new LinkedList<TtsRequest>();
    }

    /**
     * Plays the provided text using the given language parameter.
     * 
     * @param text String to play.
     * @param isSsml {@code true} if the input text is SSML and {@code false} if it is plain text.
     * @param language {@link SKCloudVocalizer.Language} used to play the text.
     * @param context Opaque object used to identify the text in
     *        {@link SKCloudVocalizer.Listener#onSpeakingDone(SKCloudVocalizer, boolean, TransactionError, Object)}.
     */
    public void speakString(String text, boolean isSsml, SKCloudVocalizer.Language language, Object context)
    {
        // Only the language is checked here; a null Language object fails on the field access
        // before the check runs.
        Checker.checkStringArgForNullOrEmpty("language", language._language);
        speakString(text, isSsml, language._language, null, context);
    }

    /**
     * Plays the provided text using the given {@link SKCloudVocalizer.Voice} parameter.
     * 
     * @param text String to play.
     * @param isSsml {@code true} if the input text is SSML and {@code false} if it is plain text.
     * @param voice {@link SKCloudVocalizer.Voice} used to play the text.
     * @param context Opaque object used to identify the text in
     *        {@link SKCloudVocalizer.Listener#onSpeakingDone(SKCloudVocalizer, boolean, TransactionError, Object)}.
     */
    public void speakString(String text, boolean isSsml, SKCloudVocalizer.Voice voice, Object context)
    {
        Checker.checkStringArgForNullOrEmpty("voice", voice._voice);
        speakString(text, isSsml, null, voice._voice, context);
    }

    /**
     * Exactly one of language and voice is non-null; when voice is set it wins and no language is
     * sent.
     */
    private void speakString(String text, boolean isSsml, String language, String voice, Object context)
    {
        Checker.checkStringArgForNullOrEmpty("text", text);
        Data.Dictionary tts_params = new Data.Dictionary();
        tts_params.put("tts_input", text);
        tts_params.put("tts_type", isSsml ? "ssml" : "text");
        Data.Dictionary recog_params = new Data.Dictionary();
        if (voice != null) {
            recog_params.put("tts_voice", voice);
        }
        else {
            recog_params.put("tts_language", language);
        }
        // The audio type follows the configured player codec, so the public overload accepts this
        // spec.
        speakString(new TtsSpec("NVC_TTS_CMD", recog_params, "TEXT_TO_READ", tts_params, _config.playerCodec), context);
    }

    /**
     * Generates and plays TTS for a {@code TtsSpec} object.
     * 
     * @param ttsSpec The {@link TtsSpec} to play.
     * @param context Opaque object used to identify the text in {@link Listener#onSpeakingDone(SKCloudVocalizer,
     *        boolean, TransactionError, Object)}.
     */
    public void speakString(TtsSpec ttsSpec, Object context)
    {
        Checker.checkArgForNull("ttsSpec", ttsSpec);
        // Playback is built from the spec's audio type, so a spec whose type differs from the
        // configured player codec is refused up front.
        Checker.checkArgForCondition("ttsSpec", "have the same audio output type of the SpeechKit object",
                ttsSpec.getAudioType().equals(_config.playerCodec));
        this._ttsQueue.add(new TtsRequest(ttsSpec, context));
        // Only starts playback when idle; otherwise the request waits until the current one stops
        // or fails.
        if (_vocalizer == null) {
            startNext();
        }
    }

    /**
     * Cancels the current TTS request, if any was made.
     */
    public void cancel()
    {
        cleanup();
    }

    /**
     * The queue is left intact, so a later speakString resumes with the queued requests.
     */
    private void cleanup()
    {
        // The vocalizer field is not cleared here, so after a direct cancel speakString keeps
        // queuing and never starts until a callback for it clears the field.
        if (_vocalizer != null) {
            _vocalizer.cancel();
        }
        if (_player != null) {
            _player.disconnectAudioSource();
            _player.stopPlaying();
            _player = null;
        }
        if (_speexDecoder != null) {
            _speexDecoder.disconnectAudioSource();
            _speexDecoder.release();
            _speexDecoder = null;
        }
    }

    private void startNext()
    {
        if (!this._ttsQueue.isEmpty()) {
            // The local copy lets each callback tell whether it belongs to the transaction still
            // in progress.
            final CloudVocalizer current = _vocalizer = new CloudVocalizer(_cloud);
            final TtsRequest next = _ttsQueue.remove();
            AudioSource<AudioChunk> source = _vocalizer.generateTts(next.spec, new CloudVocalizer.Listener() {
                
                @Override
                public void onSuccess()
                {}
                
                @Override
                public void onProcessingStarted()
                {}
                
                @Override
                public void onError(TransactionError error)
                {
                    // Ignores errors from an older transaction that was already stopped or
                    // replaced.
                    if (SKCloudVocalizer.this._vocalizer != current) {
                        return;
                    }
                    // Cleared before cleanup so the player's onStopped, if it fires, sees a
                    // different vocalizer and returns early.
                    SKCloudVocalizer.this._vocalizer = null;
                    int size = SKCloudVocalizer.this._ttsQueue.size();
                    // The queue is copied and emptied first, so every pending request is reported
                    // failed and none is started afterwards.
                    ArrayList<TtsRequest> queued = new ArrayList<SKCloudVocalizer.TtsRequest>(SKCloudVocalizer.this._ttsQueue);
                    SKCloudVocalizer.this._ttsQueue.clear();
                    cleanup();
                    if (SKCloudVocalizer.this._listener != null) {
                        // willSpeakNext here only says more error reports follow; with two queued,
                        // the flags are true, true, false.
                        SKCloudVocalizer.this._listener.onSpeakingDone(SKCloudVocalizer.this, size > 0, error, next.context);
                        for (TtsRequest pending : queued) {
                            SKCloudVocalizer.this._listener.onSpeakingDone(SKCloudVocalizer.this, --size > 0, error,
                                    pending.context);
                        }
                    }
                }
            });
            // Speex audio is decoded through a pipe before the speaker, since the sink is built
            // from the decoder's output type.
            if (next.spec.getAudioType().encoding == AudioType.Encoding.SPEEX) {
                _speexDecoder = new SpeexDecoderPipe();
                _speexDecoder.connectAudioSource(source);
                _player = new SpeakerPlayerSink(_speexDecoder.getAudioType());
                _player.connectAudioSource(_speexDecoder);
            }
            else {
                _player = new SpeakerPlayerSink(source.getAudioType());
                _player.connectAudioSource(source);
            }
            _player.startPlaying(new PlayerSink.Listener() {
                @Override
                public void onStarted(PlayerSink sink)
                {
                    if (current != SKCloudVocalizer.this._vocalizer) {
                        return;
                    }
                    if (SKCloudVocalizer.this._listener != null) {
                        SKCloudVocalizer.this._listener.onSpeakingBegin(SKCloudVocalizer.this, next.context);
                    }
                }

                @Override
                public void onStopped(PlayerSink sink)
                {
                    if (current != SKCloudVocalizer.this._vocalizer) {
                        return;
                    }
                    // Cleared before startNext so the next request creates its own vocalizer
                    // instead of being treated as in progress.
                    SKCloudVocalizer.this._vocalizer = null;
                    cleanup();
                    if (SKCloudVocalizer.this._listener != null) {
                        SKCloudVocalizer.this._listener.onSpeakingDone(SKCloudVocalizer.this,
                                !SKCloudVocalizer.this._ttsQueue.isEmpty(), null, next.context);
                    }
                    startNext();

                }
            });
        }
    }

    /**
     * Listens for events during the TTS.
     */
    public interface Listener
    {
        /**
         * Notifies that TTS has begun.
         * 
         * @param vocalizer The {@code CloudVocalizer} that was started.
         * @param context Opaque object used to identify the synthesized text.
         */
        public void onSpeakingBegin(SKCloudVocalizer vocalizer, Object context);

        /**
         * Notifies that the TTS was completed.
         * 
         * @param vocalizer The {@code CloudVocalizer} that was started.
         * @param willSpeakNext Indicates whether the {@code CloudVocalizer} will play another text. It is {@code true}
         *        if there is another {@code tts} request in the playback queue, and {@code false} if the most recent
         *        playback is the last one.
         * @param error The error received for the request, or {@code null} when the request was successful.
         * @param context Opaque object used to identify the synthesized text.
         */
        public void onSpeakingDone(SKCloudVocalizer vocalizer, boolean willSpeakNext, TransactionError error, Object context);
    }
}
