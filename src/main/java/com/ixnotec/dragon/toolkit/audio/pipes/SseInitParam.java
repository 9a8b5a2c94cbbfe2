/*
 * Holds the settings an SSE instance is set up with, as an immutable object whose final fields are
 * copied from a Builder. The Builder's setters chain, and build() snapshots whatever has been set
 * so far. SsePipe reads the result when it first initializes its own SSE, choosing processPic over
 * process by the PIC flag.
 */
package com.ixnotec.dragon.toolkit.audio.pipes;

import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

/**
 * Settings of an SSE instance: number of microphones and the processing steps to switch on. Built with {@link Builder};
 * by default one microphone with echo cancellation and noise reduction.
 */
public class SseInitParam {
    private final int _micNum;
    private final boolean _echoCancelOn;
    private final boolean _nrOn;
    private final boolean _beamFormingOn;
    private final boolean _picOn;
    private final boolean _forVoconASR;

    /**
     * Fields are copied at build time, so setter calls made on the builder afterwards do not alter
     * an instance already built.
     */
    private SseInitParam(Builder builder) {
        _micNum = builder._micNum;
        _echoCancelOn = builder._echoCancelOn;
        _nrOn = builder._nrOn;
        _beamFormingOn = builder._beamFormingOn;
        _picOn = builder._picOn;
        _forVoconASR = builder._forVoconASR;
    }

    public int getMicNum() {
        return _micNum;
    }

    public boolean isEchoCancelOn() {
        return _echoCancelOn;
    }

    public boolean isNrOn() {
        return _nrOn;
    }

    public boolean isBeamFormingOn() {
        return _beamFormingOn;
    }

    public boolean isPicOn() {
        return _picOn;
    }

    /** @return whether the SSE output feeds Vocon, which then needs the SSE configuration */
    public boolean isForVoconASR() {
        return _forVoconASR;
    }

    public static class Builder {
        /**
         * Unset builders give one microphone, with echo cancellation and noise reduction on.
         */
        private int _micNum = 1;
        private boolean _echoCancelOn = true;
        private boolean _nrOn = true;
        /**
         * Beam forming, PIC and the Vocon flag start false through Java's field defaults.
         */
        private boolean _beamFormingOn;
        private boolean _picOn;
        private boolean _forVoconASR;

        public Builder setMicrophoneNumber(int micNum) {
            // Only 1 or 2 satisfies the condition handed to Checker; the field is assigned after
            // the check.
            Checker.checkArgForCondition("micNum", "1 or 2", micNum == 1 || micNum == 2);
            _micNum = micNum;
            return this;
        }

        public Builder setEchoCancelOnOff(boolean on) {
            _echoCancelOn = on;
            return this;
        }

        public Builder setNrOnOff(boolean on) {
            _nrOn = on;
            return this;
        }

        public Builder setBeamFormingOnOff(boolean on) {
            _beamFormingOn = on;
            return this;
        }

        public Builder setPicOnOff(boolean on) {
            _picOn = on;
            return this;
        }

        public Builder setVoconASR(boolean on) {
            _forVoconASR = on;
            return this;
        }

        /**
         * Each call returns a new instance, so one builder can produce several parameter sets.
         */
        public SseInitParam build() {
            return new SseInitParam(this);
        }
    }
}
