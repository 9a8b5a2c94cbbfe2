/*
 * Java handle for a native string-to-string map, used for the parameters of
 * DictationRecognizer.init and startRecognition. It follows the same create, take-ownership and
 * release steps as StringArray, with edr.createStringMap called from the public constructor.
 * Values are read back into a StringBuffer.
 */
package com.ixnotec.dragon.toolkit.edr.internal.jni;

public class StringMap {
  private long javaCPtr;
  protected boolean javaCMemOwn;

  protected StringMap(long cPtr, boolean cMemoryOwn) {
    javaCMemOwn = cMemoryOwn;
    javaCPtr = cPtr;
  }

  protected static long getCPtr(StringMap cObject) {
    return (cObject == null) ? 0 : cObject.javaCPtr;
  }

  /**
   * Destroys the map only when owned and then zeroes the handle, so a second call does nothing.
   */
  public synchronized void delete() {
    if (javaCPtr != 0) {
      if (javaCMemOwn) {
        destroy();
        javaCMemOwn = false;
      }
      javaCPtr = 0;
    }
  }

  public StringMap() {
    this(0, false);
    edr.createStringMap(this);
  }

  /**
   * Releases any held map before adopting cPtr as owned; a 0 pointer leaves the object detached.
   */
  protected synchronized void setCPtr(long cPtr) {
    delete();
    if (cPtr != 0) {
      this.javaCPtr = cPtr;
      this.javaCMemOwn = true;
    }
  }

  /**
   * Adopts cPtr without ownership, so delete will zero the handle but not destroy the map.
   */
  protected synchronized void setCPtrNotOwn(long cPtr) {
    delete();
    if (cPtr != 0) {
      this.javaCPtr = cPtr;
      this.javaCMemOwn = false;
    }
  }

  /**
   * Garbage-collection fallback that calls delete, destroying an owned map that was never released
   * explicitly.
   */
  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  private EDRReturnCode destroy() {
      return EDRReturnCode.intToEnum(edrJNI.StringMap_destroy(javaCPtr, this));
  }

  public EDRReturnCode getValueForKey(String key, StringBuffer outValue) {
      return EDRReturnCode.intToEnum(edrJNI.StringMap_getValueForKey(javaCPtr, this, key, outValue));
  }

  public EDRReturnCode setValueForKey(String key, String value) {
      return EDRReturnCode.intToEnum(edrJNI.StringMap_setValueForKey(javaCPtr, this, key, value));
  }

  public EDRReturnCode removeKeyValue(String key) {
      return EDRReturnCode.intToEnum(edrJNI.StringMap_removeKeyValue(javaCPtr, this, key));
  }

}
