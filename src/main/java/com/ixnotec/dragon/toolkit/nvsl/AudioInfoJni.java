/*
 * Holds one immutable set of audio measurements plus an end-of-audio flag, and turns the
 * measurements into a public NVSLAudioInfo on request; the constructor takes all seven values at
 * once and createAudioInfo copies six of them across.
 */
package com.ixnotec.dragon.toolkit.nvsl;

class AudioInfoJni {
    /**
     * Left package-visible and read directly, since createAudioInfo does not carry it into
     * NVSLAudioInfo.
     */
    final boolean isAudioEnded;
    private final float _processedAudio;
    private final float _processedSpeech;
    private final float _totalAudioDuration;
    private final float _speechLevel;
    private final float _saturationLevel;
    private final float _snr;

    AudioInfoJni(float processedAudio, float processedSpeech, float totalAudioDuration, float speechLevel,
                 float saturationLevel, float snr, boolean isAudioEnded) {
        super();
        this._processedAudio = processedAudio;
        this._processedSpeech = processedSpeech;
        this._totalAudioDuration = totalAudioDuration;
        this._speechLevel = speechLevel;
        this._saturationLevel = saturationLevel;
        this._snr = snr;
        this.isAudioEnded = isAudioEnded;
    }

    /**
     * Builds a fresh NVSLAudioInfo on every call, so changes to its public fields never reach this
     * object.
     */
    NVSLAudioInfo createAudioInfo() {
        NVSLAudioInfo audioInfo = new NVSLAudioInfo();
        audioInfo.processedAudio = this._processedAudio;
        audioInfo.processedSpeech = this._processedSpeech;
        audioInfo.totalAudioDuration = this._totalAudioDuration;
        audioInfo.speechLevel = this._speechLevel;
        audioInfo.saturationLevel = this._saturationLevel;
        audioInfo.snr = this._snr;
        return audioInfo;
    }
}
