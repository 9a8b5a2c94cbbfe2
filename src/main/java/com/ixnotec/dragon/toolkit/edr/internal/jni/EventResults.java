/*
 * Handle for a results event, storing its own native pointer beside the upcast pointer kept by
 * Event. getResults fills a StringArray, which EdrResultImpl can copy into Java strings.
 */
package com.ixnotec.dragon.toolkit.edr.internal.jni;

public class EventResults extends Event {
  private long javaCPtr;

  protected EventResults(long cPtr, boolean cMemoryOwn) {
    super(edrJNI.EventResults_JNIUpcast(cPtr), cMemoryOwn);
    javaCPtr = cPtr;
  }

  protected static long getCPtr(EventResults cObject) {
    return (cObject == null) ? 0 : cObject.javaCPtr;
  }

  /**
   * Zeroes this class's pointer and then the base one through Event.delete. An owned handle throws
   * UnsupportedOperationException first.
   */
  @SuppressWarnings("deprecation")
  public synchronized void delete() {
    if (javaCPtr != 0) {
      if (javaCMemOwn) {
        javaCMemOwn = false;
        throw new UnsupportedOperationException("C++ destructor does not have public access");
      }
      javaCPtr = 0;
    }
    super.delete();
  }

  public EDRReturnCode getResults(StringArray outResult) {
      return EDRReturnCode.intToEnum(edrJNI.EventResults_getResults(javaCPtr, this, outResult));
  }

}
