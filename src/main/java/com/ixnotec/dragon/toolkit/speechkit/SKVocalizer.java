package com.ixnotec.dragon.toolkit.speechkit;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.sinks.PlayerSink;
import com.ixnotec.dragon.toolkit.audio.sinks.SpeakerPlayerSink;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;
import com.ixnotec.dragon.toolkit.vocalizer.Vocalizer;

import java.util.LinkedList;

/**
 * Text-to-speech service.
 * 
 * @see SpeechKit#createVocalizer(SKVocalizer.Listener)
 */
public class SKVocalizer
{
    /**
     * One shared engine; it is also the identity that callbacks check, so it never changes for
     * this object.
     */
    private final Vocalizer               _vocalizer;
    private final Listener                _listener;
    private final LinkedList<TtsRequest>  _ttsQueue;

    private PlayerSink                    _player;

    /**
     * Encapsulates a TTS request.
     */
    private final static class TtsRequest
    {
        final String text;
        final Object context;

        public TtsRequest(String text, Object context)
        {
            super();
            this.text = text;
            this.context = context;
        }
    }

    SKVocalizer(Vocalizer vocalizer, Listener listener)
    {
        this._vocalizer = vocalizer;
        this._listener = listener;
        this._ttsQueue = new LinkedList<SKVocalizer.TtsRequest>();
    }

    /**
     * Generates and plays TTS for the given string.
     * 
     * @param text String to translate in speech and play back to the user.
     * @param context Opaque object that identifies the synthesized text in {@link
     *        Listener#onSpeakingDone(SKVocalizer, boolean, boolean, Object)}.
     */
    public void speakString(String text, Object context)
    {
        Checker.checkArgForNull("text", text);
        this._ttsQueue.add(new TtsRequest(text, context));
        // As in the cloud version, a request starts only when none is playing.
        if (this._player == null) {
            startNext();
        }
    }

    /**
     * Cancels the current TTS request, if any was made.
     */
    public void cancel()
    {
        cleanup();
        // Cancel here also drops every queued request, and none of them gets a done callback.
        _ttsQueue.clear();
    }

    private void cleanup()
    {
        if (this._vocalizer != null) {
            this._vocalizer.cancelTts();
        }
        if (this._player != null) {
            this._player.disconnectAudioSource();
            this._player.stopPlaying();
            this._player = null;
        }
    }

    private void startNext()
    {
        if (!this._ttsQueue.isEmpty()) {
            final TtsRequest next = _ttsQueue.remove();
            final AudioSource<AudioChunk> source = this._vocalizer.generateTts(next.text, new Vocalizer.TtsListener () {
                @Override
                public void ttsGenerationStarted(String text, Object context, Vocalizer vocalizer)
                {
                    if (SKVocalizer.this._vocalizer != vocalizer) {
                        return;
                    }
                }
                
                @Override
                public void ttsStreamingStarted(String text, Object context, Vocalizer vocalizer)
                {
                    if (SKVocalizer.this._vocalizer != vocalizer) {
                        return;
                    }
                }

                @Override
                public void ttsStreamingFinished(String text, Object context, Vocalizer vocalizer)
                {
                    if (SKVocalizer.this._vocalizer != vocalizer) {
                        return;
                    }
                }
                
                @Override
                public void ttsGenerationFinished(String text, Object context, Vocalizer vocalizer, boolean success)
                {
                    if (SKVocalizer.this._vocalizer != vocalizer) {
                        return;
                    }
                    
                    // On failure the current and all queued requests are reported as errors with
                    // willSpeakNext false.
                    if(!success){
                        cleanup();
                        if (SKVocalizer.this._listener != null) {
                            SKVocalizer.this._listener.onSpeakingDone(SKVocalizer.this, false, true, next.context);
                            for (final TtsRequest pending : SKVocalizer.this._ttsQueue) {
                                SKVocalizer.this._listener.onSpeakingDone(SKVocalizer.this, false, true, pending.context);
                            }
                        }
                        SKVocalizer.this._ttsQueue.clear();
                    }
                    
                }
            }, next.context);
            
            
            final PlayerSink player = new SpeakerPlayerSink(source.getAudioType());
            this._player = player;
            this._player.connectAudioSource(source);
            this._player.startPlaying(new PlayerSink.Listener()
            {
                @Override
                public void onStarted(PlayerSink sink)
                {
                    if (player != SKVocalizer.this._player) {
                        return;
                    }
                    if (SKVocalizer.this._listener != null) {
                        SKVocalizer.this._listener.onSpeakingBegin(SKVocalizer.this, next.context);
                    }
                }

                @Override
                public void onStopped(PlayerSink sink)
                {
                    if (player != SKVocalizer.this._player) {
                        return;
                    }
                    cleanup();
                    if (SKVocalizer.this._listener != null) {
                        SKVocalizer.this._listener.onSpeakingDone(SKVocalizer.this,
                                !SKVocalizer.this._ttsQueue.isEmpty(), false, next.context);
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
         * @param source The {@code Vocalizer} that was started.
         * @param context Opaque object that identifies the synthesized text.
         */
        public void onSpeakingBegin(SKVocalizer source, Object context);

        /**
         * Notifies that the TTS was completed.
         * 
         * @param source The {@code Vocalizer} that was started.
         * @param willSpeakNext Indicates whether the {@code Vocalizer} will play another text. It is set to {@code
         *        true} if another {@code tts} call is cued, and it is set to {@code false} if the most recent playback
         *        is the last one.
         * @param error Indicates whether an error occurred in the TTS. It is set to {@code true} when there was an error
         *        and it is set to {@code false} when the TTS was successful.
         * @param context Opaque object that identifies the synthesized text.
         */
        public void onSpeakingDone(SKVocalizer source, boolean willSpeakNext, boolean error, Object context);
    }
}
