package com.ixnotec.dragon.toolkit.vocalizer;

/**
 * Immutable class that used to store information about available voices.
 */
public final class VocalizerModelInfo {
    /**
     * The voice.
     */
    public final VocalizerVoice voice;

    /**
     * The model frequency in kHz.
     */
    public final int frequencyKhz;

    /**
     * The model name.
     */
    public final String model;

    /**
     * The frequency is stored as given, in kHz, with no range check.
     */
    VocalizerModelInfo(VocalizerVoice voice, int frequencyKhz, String model) {
        this.voice = voice;
        this.frequencyKhz = frequencyKhz;
        this.model = model;
    }

    @Override
    public String toString() {
        // For example, a voice described as "Alice" at 22 kHz with model "premium" prints "Alice,
        // 22KHz, premium".
        return voice.toString() + ", " + frequencyKhz + "KHz, " + model;
    }
}
