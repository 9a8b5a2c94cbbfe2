package com.ixnotec.dragon.toolkit.elvis;

import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

/**
 * Endpointing parameters for ElvisRecognizer.
 * 
 * Each parameter has a default value.
 */
public class EndpointingParam {
    /**
     * The defaults are 900 ms of silence to end an utterance, no leading audio ignored, and a
     * channel reset.
     */
    public static final int DEFAULT_SILENCE_DURATION_MS = 900;
    public static final int DEFAULT_IGNORE_DURATION_MS = 0;
    public static final boolean DEFAULT_RESET_CHANNEL = true;

    /**
     * Builder for endpointing parameters for ElvisRecognizer.
     */
    public static class Builder {
        /**
         * Each field starts at its default, so an unused builder yields a valid instance.
         */
        private int silenceDurationMs = DEFAULT_SILENCE_DURATION_MS;
        private int ignoreDurationMs = DEFAULT_IGNORE_DURATION_MS;
        private boolean resetChannel = DEFAULT_RESET_CHANNEL;

        /**
         * Specifies the amount of silence (measured in milliseconds) used for endpointing.
         * 
         * @param silenceDurationMs must be >= 0
         * @return the builder
         */
        public Builder setSilenceDuration(int silenceDurationMs) {
            // Values are not checked here. A negative value is rejected only when build() is
            // called.
            this.silenceDurationMs = silenceDurationMs;
            return this;
        }

        /**
         * Specifies the amount of the beginning part of the audio data that should be ignored, measured in milliseconds.
         * 
         * @param ignoreDurationMs must be >= 0
         * @return the builder
         */
        public Builder setIgnoreDuration(int ignoreDurationMs) {
            this.ignoreDurationMs = ignoreDurationMs;
            return this;
        }

        /**
         * Specifies whether the channel should get reset.
         * 
         * @param resetChannel whether to reset the channel
         * @return the builder
         */
        public Builder setResetChannel(boolean resetChannel) {
            this.resetChannel = resetChannel;
            return this;
        }

        /**
         * Creates an initialized instance of EndpointingParam.
         * 
         * @return the endpointing parameters
         */
        public EndpointingParam build() {
            // Both durations must be >= 0. Zero is allowed and is the default ignore duration.
            Checker.checkArgForCondition("silenceDurationMs", ">= 0", silenceDurationMs >= 0);
            Checker.checkArgForCondition("ignoreDurationMs", ">= 0", ignoreDurationMs >= 0);

            return new EndpointingParam(this);
        }
    }

    private final int _silenceDurationMs;
    private final int _ignoreDurationMs;
    private final boolean _resetChannel;

    /**
     * Instances are immutable copies of the builder's state, so later builder changes do not
     * affect a built parameter set.
     */
    private EndpointingParam(Builder builder) {
        _silenceDurationMs = builder.silenceDurationMs;
        _ignoreDurationMs = builder.ignoreDurationMs;
        _resetChannel = builder.resetChannel;
    }

    /**
     * Returns the silence duration.
     * 
     * @see Builder#setSilenceDuration(int)
     */
    int getSilenceDurationMs() {
        return _silenceDurationMs;
    }

    /**
     * Returns the ignore duration.
     * 
     * @see Builder#setIgnoreDuration(int)
     */
    int getIgnoreDurationMs() {
        return _ignoreDurationMs;
    }

    /**
     * Returns the reset-channel flag.
     * 
     * @see Builder#setResetChannel(boolean)
     */
    boolean getResetChannel() {
        return _resetChannel;
    }

    @Override
    public String toString() {
        return "EndpointingParam [_silenceDurationMs=" + _silenceDurationMs + ", _ignoreDurationMs=" + _ignoreDurationMs + ", _resetChannel=" + _resetChannel + "]";
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + _ignoreDurationMs;
        // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
        result = prime * result + (_resetChannel ? 1231 : 1237);
        result = prime * result + _silenceDurationMs;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        EndpointingParam other = (EndpointingParam)obj;
        if (_ignoreDurationMs != other._ignoreDurationMs) return false;
        if (_resetChannel != other._resetChannel) return false;
        if (_silenceDurationMs != other._silenceDurationMs) return false;
        return true;
    }
}
