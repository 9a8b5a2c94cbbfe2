package com.ixnotec.dragon.toolkit.vocalizer;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSink;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.sources.QueuingAudioSource;
import com.ixnotec.dragon.toolkit.audio.sources.SingleSinkSource;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * AudioSource that produces text to speach audio and mixed-in earcons(sound icon).
 * 
 * To use it, the client needs to provide a list of the Earcon sources along with the text that they want to be
 * spoken, including the Earcons instructions telling where manually inserting them. The Earcons instructions contract
 * is the following:
 * <ol>
 * <li>An escape character (0x1B) followed by <code>\earcon=UniqueEarconName\</code></li>
 * <li>e.g: Following option has been set to&lt;ESC&gt;<code>\earcon=type_new\</code></li>
 * </ol>
 * TTS and Earcons are enqueue in the same order as instructed.
 */
public class EarconTtsAudioSource extends SingleSinkSource<AudioChunk> {

    /** Audio type of this audio source */
    private final AudioType _audioType;

    /** Internal sink used so we can get notifications about the queuing audio source */
    private final AudioSink<AudioChunk> _internalSink;

    /** Sink we are currently connected to. Null if we are not connected. */
    private AudioSink<AudioChunk> _connectedSink;

    /** Used by this audio source to get the notifications */
    private EarconTtsSession _currentEarconTtsSession;

    /** Whether or not this source has been closed */
    private boolean _closed;

    /**
     * Class constructor.
     * 
     * @param audioType
     *            The AudioType for the AudioSource that will be returned
     */
    public EarconTtsAudioSource(AudioType audioType) {
        super(null);
        Checker.checkArgForNull("audioType", audioType);

        _closed = false;

        _audioType = audioType;

        // Only events from the queue of the current session are forwarded, with this source
        // standing in for the queue. This keeps a disconnected or stale queue from reaching the
        // connected sink.
        _internalSink = new AudioSink<AudioChunk>(_mainThreadHandler) {

            @Override
            public void chunksAvailable(AudioSource<AudioChunk> audioSource) {
                if (null != _connectedSink
                        && _currentEarconTtsSession._audioSourceQueue == audioSource) {

                    _connectedSink.chunksAvailable(EarconTtsAudioSource.this);

                }
            }

            @Override
            public void framesDropped(AudioSource<AudioChunk> audioSource) {
                if (null != _connectedSink
                        && _currentEarconTtsSession._audioSourceQueue == audioSource) {

                    _connectedSink.framesDropped(EarconTtsAudioSource.this);

                }
            }

            @Override
            public void sourceClosed(AudioSource<AudioChunk> audioSource) {
                if (null != _connectedSink
                        && _currentEarconTtsSession._audioSourceQueue == audioSource) {
                    // The flag is set before notifying the sink, so a later stop() does not send
                    // sourceClosed a second time.
                    _closed = true;

                    _connectedSink.sourceClosed(EarconTtsAudioSource.this);
                }
            }
        };
    }

    /**
     * Starts mixing the given text to speech with the earcons.
     * 
     * @param vocalizer
     *            The vocalizer that will be used for generating the text to speech audio.
     * @param textWithEarcon
     *            The text that will be generated to speech in the order provided. It requires the earcons instructions
     *            to be inserted as well.
     * @param earconSourceMap
     *            Source audios for the earcons. It needs to provide them already created, ready to be processed.
     * @param listener
     *            The listener that will receive the Earcon text to speech notifications.
     */
    public void start(Vocalizer vocalizer, String textWithEarcon,
            Map<String, AudioSource<AudioChunk>> earconSourceMap, Listener listener) {

        // Only one session may run at a time, and stop() clears the session so that start() can be
        // called again.
        Checker.checkState(this, _currentEarconTtsSession == null, "There is an ongoing session.");

        Checker.checkArgForNull("vocalizer", vocalizer);
        Checker.checkArgForNull("text", textWithEarcon);
        Checker.checkArgForNull("earconSourceMap", earconSourceMap);

        // Generate the list of EarconTtsParts from the provided text and source audio map
        List<EarconTtsPart> earconTtsSequence = buildEarconTtsParts(textWithEarcon, earconSourceMap);
        // Validation happens before any state changes or onStarted is sent. A type mismatch or an
        // unknown earcon name (found while building the parts) throws and leaves no session
        // behind.
        validateAudioTypeConsistency(vocalizer, earconTtsSequence);

        QueuingAudioSource<AudioChunk> audioSourceQueue = new QueuingAudioSource<AudioChunk>(_audioType, true);

        // Create current session with the given listener for notifications and the new queueing audio source.
        _currentEarconTtsSession = new EarconTtsSession();
        _currentEarconTtsSession._listener = listener;
        _currentEarconTtsSession._audioSourceQueue = audioSourceQueue;
        _currentEarconTtsSession._isError = false;
        // The internal sink is connected before any source is queued, so no chunksAvailable from
        // the new queue is missed.
        _internalSink.connectAudioSource(audioSourceQueue);
        _closed = false;

        // The starting notification has to be send before doing anything else.
        if (listener != null) {
            // The listener is told before any generateTts call, so it hears onStarted before a
            // failing generation can lead to onError.
            listener.onStarted(this);
        }

        // Queue all the parts
        for (EarconTtsPart part : earconTtsSequence) {
            AudioSource<AudioChunk> sourceToQueue = null;

            if (part._text != null) {
                sourceToQueue = generateTextToSpeech(vocalizer, part._text);
            } else if (part._audioSource != null) {
                sourceToQueue = part._audioSource;
            }

            if (sourceToQueue != null) {
                audioSourceQueue.queue(sourceToQueue);
            }

        }
    }

    /**
     * Stop the current session if it exists, and close the connected sink.
     */
    public void stop() {
        // Disconnecting first makes any late queue events fail the session check in the internal
        // sink.
        _internalSink.disconnectAudioSource();

        if (_currentEarconTtsSession != null) {
            if (_currentEarconTtsSession._listener != null) {
                // The error flag picks exactly one final callback, onError or onStopped, for each
                // session.
                if (_currentEarconTtsSession._isError) {
                    _currentEarconTtsSession._listener.onError(this);
                } else {
                    _currentEarconTtsSession._listener.onStopped(this);
                }
            }
            _currentEarconTtsSession = null;
        }

        // The _closed check keeps sourceClosed from reaching the sink twice, whether the queue
        // closed first or stop() was called again.
        if (null != _connectedSink && !_closed) {
            _connectedSink.sourceClosed(this);
            _closed = true;
        }
    }

    @Override
    protected AudioChunk getAudioChunk() {
        if (_currentEarconTtsSession != null) {
            // The queue is read on behalf of the internal sink, because that is the sink actually
            // connected to it.
            return _currentEarconTtsSession._audioSourceQueue.getAudioChunkForSink(_internalSink);
        }

        return null;
    }

    @Override
    protected void onSinkConnected(AudioSink<AudioChunk> audioSink) {
        _connectedSink = audioSink;
    }

    @Override
    protected void onSinkDisconnected(AudioSink<AudioChunk> audioSink) {
        // A disconnect from any other sink is ignored. Losing the current sink ends the session,
        // but sourceClosed is not sent, since _connectedSink is already null.
        if (_connectedSink == audioSink) {
            _connectedSink = null;
            stop();
        }
    }

    @Override
    public AudioType getAudioType() {
        return _audioType;
    }

    @Override
    public boolean isActive() {
        return !_closed;
    }

    @Override
    public int getChunksAvailable() {
        if (_currentEarconTtsSession != null) {
            return _currentEarconTtsSession._audioSourceQueue.getChunksAvailable();
        }

        return 0;
    }

    /**
     * Generates a EarconTtsPart list to be mixed out with the given text and source audios' key map.
     * 
     * An EarconTtsPart has one of the following type:
     * <ul>
     * <li>A String to generated to speech</li>
     * <li>An AudioSource that provides the audio chunks</li>
     * </ul>
     * 
     * @param textWithEarcon
     *            The text parts of textWithEarcon will be inserted to the list as text parts. For each earcon
     *            instruction (escape character followed by <code>\earcon=UniqueEarconName\</code>) an audio source
     *            part will be added at its location.
     * @param earconSourceMap
     *            The map of audio sources from which it will retrieve the earcon part's audio source by its unique
     *            earcon name as the key.
     * 
     * @return The list of EarconTtsParts ordered properly
     */
    private List<EarconTtsPart> buildEarconTtsParts(String textWithEarcon,
            Map<String, AudioSource<AudioChunk>> earconSourceMap) {

        List<EarconTtsPart> earconTtsSequence = new ArrayList<EarconTtsPart>();
        String textToGenerate;
        String earconName;

        // This matches ESC, a backslash, "earcon=", a name, then a closing backslash. The name may
        // not contain a backslash, and it is captured in group 2.
        final String earconRegEx = "\u001b\\\\(earcon)=([^\\\\]*)\\\\";
        final Pattern earconPattern = Pattern.compile(earconRegEx);
        final Matcher earconMatcher = earconPattern.matcher(textWithEarcon);

        int lastTextPartEndPos = 0;

        while (earconMatcher.find()) {
            // Text lying between two earcons, or before the first one, becomes its own TTS part.
            // Adjacent earcons produce no empty text part.
            if (earconMatcher.start() > lastTextPartEndPos) {
                // There is still text to be generated.
                textToGenerate = textWithEarcon.substring(lastTextPartEndPos, earconMatcher.start());

                if (textToGenerate.length() > 0) {
                    earconTtsSequence.add(new EarconTtsPart(textToGenerate, null));
                }
            }

            // The second group holds the earcon name.
            earconName = earconMatcher.group(2);

            AudioSource<AudioChunk> audioSource = earconSourceMap.get(earconName);
            if (audioSource == null) {
                // Every earcon named in the text must be a key in the map. A missing key stops the
                // whole build, and nothing gets queued.
                throw new IllegalArgumentException(String.format(
                        "No Audio Source provided for Earcon Name [%s].", earconName));
            }
            earconTtsSequence.add(new EarconTtsPart(null, audioSource));

            // Recalculate the end point of the last text.
            lastTextPartEndPos = earconMatcher.end();

        }

        // Any text after the last earcon is added as a final part. Text with no earcons at all
        // yields a single text part, and empty text yields no parts.
        if (textWithEarcon.length() > lastTextPartEndPos) {
            // There still are some text that need to be generated to speech.
            textToGenerate = textWithEarcon.substring(lastTextPartEndPos);

            if (textToGenerate.length() > 0) {
                earconTtsSequence.add(new EarconTtsPart(textToGenerate, null));
            }
        }

        return earconTtsSequence;
    }

    /**
     * Generates TTS audio source and call the vocalizer.
     * 
     * @param vocalizer
     *            The vocalizer module that provides the TTS audio source.
     * @param textToBeGenerated
     *            The text to generate TTS
     * @return the TTS AudioSource returned by the vocalizer
     */
    private AudioSource<AudioChunk> generateTextToSpeech(Vocalizer vocalizer, String textToBeGenerated) {
        AudioSource<AudioChunk> ttsAudioSource = vocalizer.generateTts(textToBeGenerated, new Vocalizer.TtsListener() {

            @Override
            public void ttsStreamingStarted(String prompt, Object tag, Vocalizer source) {
            }

            @Override
            public void ttsStreamingFinished(String prompt, Object tag, Vocalizer source) {
            }

            @Override
            public void ttsGenerationStarted(String prompt, Object tag, Vocalizer source) {
            }

            @Override
            public void ttsGenerationFinished(String prompt, Object tag, Vocalizer source, boolean success) {
                // A failed generation marks the session as errored. stop() is posted to the main
                // thread rather than called here, so the session is torn down on the same thread
                // as the sink callbacks.
                if (!success && null != _currentEarconTtsSession) {
                    _currentEarconTtsSession._isError = true;

                    _mainThreadHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            stop();
                        }
                    });
                }
            }
        }, null);

        return ttsAudioSource;
    }

    // Validates all element is the same type as this
    private void validateAudioTypeConsistency(Vocalizer vocalizer, List<EarconTtsPart> earconTtsSequence) {
        // The vocalizer and every earcon source must produce exactly this source's audio type,
        // because their chunks go into one queue of that type.
        Checker.checkArgForCondition("Vocalizer", "a supported audio type",
                _audioType.equals(vocalizer.getAudioType()));

        for (EarconTtsPart part : earconTtsSequence) {
            if (part._audioSource != null) {
                Checker.checkArgForCondition("Recorder Source", "a supported audio type",
                        _audioType.equals(part._audioSource.getAudioType()));
            }
        }
    }

    /**
     * Type of Sentence that will be queued for generation. The sentence can be either a text to generate or an audio
     * source.
     */
    private class EarconTtsPart {

        /** Text that needs to be generated to speech */
        String _text;

        /** Audio that needs to be queued */
        AudioSource<AudioChunk> _audioSource;

        /**
         * Class constructor. This part can have either a text that needs to be generated or queue an audio source.
         */
        EarconTtsPart(String text, AudioSource<AudioChunk> audioSource) {
            _text = text;
            _audioSource = audioSource;
        }

    }

    /**
     * Listener interface to receive the notifications from the earcon and text to speech session.
     */
    public interface Listener {
        /**
         * Notified when the vocalizing session starts.
         * 
         * @param audioSource
         *            The TTS audio source provider of the session.
         */
        void onStarted(EarconTtsAudioSource audioSource);

        /**
         * Notified when the vocalizing session stops.
         * 
         * @param audioSource
         *            The TTS audio source provider of the session.
         */
        void onStopped(EarconTtsAudioSource audioSource);

        /**
         * Notified when the vocalizing session encounters an error.
         * 
         * @param audioSource
         *            The TTS audio source provider of the session.
         */
        void onError(EarconTtsAudioSource audioSource);
    }

    /**
     * Session class for storing necessary info.
     */
    private class EarconTtsSession {
        /** Notification listener for the sessions */
        Listener _listener;

        /** First In First Out queue for audios that get queued for session */
        QueuingAudioSource<AudioChunk> _audioSourceQueue;

        /** Error boolean to keep track */
        boolean _isError;

    }
}
