/*
 * Holds one model's language, voice, gender, model name and frequency in kHz as plain strings and
 * an int, with no lookup into the voice or language catalogs.
 */
package com.ixnotec.dragon.toolkit.vocalizer;

final class VocalizerModelJni {
    final String language;
    final String voice;
    final String gender;
    final String model;
    final int freqKhz;

    VocalizerModelJni(String language, String voice, String gender, String model, int freqKhz) {
        this.language = language;
        this.voice = voice;
        this.gender = gender;
        this.model = model;
        this.freqKhz = freqKhz;
    }

    @Override
    public String toString() {
        return language + ", " + voice + ", " + gender + ", " + model + ", " + freqKhz;
    }

}
