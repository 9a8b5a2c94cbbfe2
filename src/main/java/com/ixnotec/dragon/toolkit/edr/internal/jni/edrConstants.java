package com.ixnotec.dragon.toolkit.edr.internal.jni;

/**
 * Holds one int option flag, which edr inherits because it implements this interface.
 */
public interface edrConstants {
  public final static int EDR_WORDSET_INIT_OPTIONS_LOAD_ON_INITIALIZATION = 1;
}
