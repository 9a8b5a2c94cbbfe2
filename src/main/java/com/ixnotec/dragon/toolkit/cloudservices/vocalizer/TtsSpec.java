package com.ixnotec.dragon.toolkit.cloudservices.vocalizer;

import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.core.data.Data;

/**
 * Describes a cloud TTS request: the command with its settings, the param carrying the text and
 * the audio type the synthesized audio comes in.
 */
public class TtsSpec {

    /** The default transaction timeout, in milliseconds. */
    public static final int DEFAULT_TIMEOUT_MS = 10000;

    private final String _command;
    private final Data.Dictionary _settings;
    private final String _ttsParamName;
    private final Data.Dictionary _ttsParam;
    private final AudioType _audioType;
    private final int _timeoutMs;

    public TtsSpec(String command, Data.Dictionary settings, String ttsParamName, Data.Dictionary ttsParam,
            AudioType audioType) {
        // Uses DEFAULT_TIMEOUT_MS, 10000 ms or 10 seconds.
        this(command, settings, ttsParamName, ttsParam, audioType, DEFAULT_TIMEOUT_MS);
    }

    /**
     * @param command Name of the TTS command.
     * @param settings Settings of the command.
     * @param ttsParamName Name of the param carrying the text.
     * @param ttsParam The param: the text ("tts_input") and its type ("tts_type").
     * @param audioType The audio type of the synthesized audio.
     * @param timeoutMs Timeout of the transaction in milliseconds.
     */
    public TtsSpec(String command, Data.Dictionary settings, String ttsParamName, Data.Dictionary ttsParam,
            AudioType audioType, int timeoutMs) {
        // Nothing is validated here. CloudVocalizer only rejects a null spec.
        _command = command;
        _settings = settings;
        _ttsParamName = ttsParamName;
        // The dictionary is held, not copied. This same dictionary goes into the TtsParam when the
        // request starts.
        _ttsParam = ttsParam;
        // Decides both the type of the returned source and how buffers become chunks: PCM_16 as
        // 16-bit samples, any other encoding as raw bytes.
        _audioType = audioType;
        // Passed unchanged to the Transaction as its timeout.
        _timeoutMs = timeoutMs;
    }

    public String getCommand() {
        return _command;
    }

    public Data.Dictionary getSettings() {
        return _settings;
    }

    public String getTtsParamName() {
        return _ttsParamName;
    }

    public Data.Dictionary getTtsParam() {
        return _ttsParam;
    }

    public AudioType getAudioType() {
        return _audioType;
    }

    public int getTimeout() {
        return _timeoutMs;
    }
}
