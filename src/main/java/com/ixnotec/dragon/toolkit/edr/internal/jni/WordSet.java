/*
 * Holds a long handle to a native word set and forwards each operation, with the handle and this
 * object, to a static native in edrJNI, turning its int result into an EDRReturnCode.
 */
package com.ixnotec.dragon.toolkit.edr.internal.jni;

public class WordSet {
  protected boolean javaCMemOwn;
  protected long javaCPtr;

  protected WordSet() {
  }

  public static long getCPtr(WordSet obj) {
    return (obj == null) ? 0 : obj.javaCPtr;
  }

  public synchronized void delete() {
    if ( javaCPtr != 0) {
      // The native destroy runs only for an owned handle; the handle is zeroed either way, so a
      // second delete() does nothing.
      if ( javaCMemOwn) {
        destroy();
        javaCMemOwn = false;
      }
      javaCPtr = 0;
    }
  }

  private EDRReturnCode destroy() {
  return EDRReturnCode.intToEnum(edrJNI.WordSet_destroy(javaCPtr, this));
  }

  public EDRReturnCode init(String words, long options) {
  return EDRReturnCode.intToEnum(edrJNI.WordSet_init(javaCPtr, this, words, options));
  }

  public EDRReturnCode getId(StringBuffer uuid) {
  return EDRReturnCode.intToEnum(edrJNI.WordSet_getId(javaCPtr, this, uuid));
  }

  public EDRReturnCode getOptions(MutableInteger options) {
  return EDRReturnCode.intToEnum(edrJNI.WordSet_getOptions(javaCPtr, this, options));
  }

  public EDRReturnCode clear() {
  return EDRReturnCode.intToEnum(edrJNI.WordSet_clear(javaCPtr, this));
  }

}
