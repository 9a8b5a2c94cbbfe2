package com.ixnotec.dragon.toolkit.vocon;

/**
 * Signal levels that the engine reports while it processes audio, in decibels.
 */
public class VoconAudioInfo {

    /**
     * These are the signal-to-noise ratio and the signal energy.
     */
    public float snrDb;

    public float energyDb;
}
