package com.ixnotec.speechkit;

/**
 * Result type for an EndOfSpeechDetected (DetectingEndOfSpeech) state transition.
 * 
 */
public enum DetectionType {
    /**
     * No result.
     */
    None,

    /**
     * Detected a short stretch of silence after the speech. This might happen if there is a relatively short pause during speech.
     */
    Short,

    /**
     * Detected a long stretch of silence after the speech.
     */
    Long,
}
