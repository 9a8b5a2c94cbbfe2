package com.ixnotec.dragon.toolkit.audio;

/**
 * Listener notified of energy levels of audio.
 */
public interface AudioEnergyListener {
    /**
     * Called with a level and whether speech was detected.
     */
    void onEnergyLevelAvailable(float energyLevel, boolean speechDetected);
}
