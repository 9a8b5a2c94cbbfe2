package com.ixnotec.dragon.toolkit.cloudservices;

/**
 * Turns call logging on for the cloud services built from the config.
 */
public class CalllogConfig extends NMTConfig {

    /** Whether the call log is handed out only when flushed, rather than with every event. */
    public final boolean flushOnly;

    /**
     * Just being in the config list turns call logging on, whatever flushOnly is set to.
     */
    public CalllogConfig(boolean flushOnly) {
        this.flushOnly = flushOnly;
    }
}
