package com.ixnotec.dragon.toolkit.cloudservices.recognizer;

import com.ixnotec.dragon.toolkit.cloudservices.Param;
import com.ixnotec.dragon.toolkit.core.data.Data;

import java.util.ArrayList;
import java.util.List;

/**
 * Describes a cloud recognition request: the command with its settings, the params sent before the
 * audio, the name of the audio param and the transaction timeout.
 */
public class RecogSpec {

    private final String _command;
    private final Data.Dictionary _settings;
    private final String _audioParamName;
    private final int _timeoutMs;
    private final List<Param> _params;

    /**
     * @param command Name of the recognition command.
     * @param settings Settings of the command, may be null.
     * @param audioParamName Name of the param the audio is streamed in.
     * @param timeoutMs Timeout of the transaction in milliseconds.
     */
    public RecogSpec(String command, Data.Dictionary settings, String audioParamName, int timeoutMs) {
        // Nothing is checked here. CloudRecognizer only rejects a null spec.
        _command = command;
        _settings = settings;
        _audioParamName = audioParamName;
        // Passed unchanged to the Transaction as its timeout.
        _timeoutMs = timeoutMs;
        // Params are kept in the order added, and duplicates are kept.
        _params = new ArrayList<Param>();
    }

    /**
     * Adds a param that is sent, in the order added, before the audio.
     */
    public void addParam(Param param) {
        _params.add(param);
    }

    public String getCommand() {
        return _command;
    }

    public Data.Dictionary getSettings() {
        return _settings;
    }

    public String getAudioParamName() {
        return _audioParamName;
    }

    public int getTimeout() {
        return _timeoutMs;
    }

    /**
     * @return A copy of the list of params.
     */
    public List<Param> getParams() {
        // A new list each call, so adding params later leaves a running recognition's snapshot
        // unchanged. The Param objects themselves are shared.
        return new ArrayList<Param>(_params);
    }
}
