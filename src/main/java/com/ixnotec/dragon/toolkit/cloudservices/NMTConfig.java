package com.ixnotec.dragon.toolkit.cloudservices;

/**
 * An optional setting of the cloud connection, handed over in a {@link CloudConfig}'s list.
 */
public abstract class NMTConfig {
}
