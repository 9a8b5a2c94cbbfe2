package com.ixnotec.dragon.toolkit.cloudservices;

/**
 * Turns the delivery of MDS messages to the {@link CloudServices.MdsMessageListener} on or off.
 */
public class MdsMessageConfig extends NMTConfig {

    public final boolean enabled;

    /**
     * The flag is fixed at construction and cannot be changed later.
     */
    public MdsMessageConfig(boolean enabled) {
        this.enabled = enabled;
    }
}
