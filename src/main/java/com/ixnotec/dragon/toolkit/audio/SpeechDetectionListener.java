package com.ixnotec.dragon.toolkit.audio;

/**
 * Told when speech starts and ends in the audio a recognizer listens to.
 */
public interface SpeechDetectionListener {

    /**
     * EndPointerPipe calls each at most once per connected source, and start always comes first.
     */
    public void onStartOfSpeech();

    public void onEndOfSpeech();
}
