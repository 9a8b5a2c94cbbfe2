/*
 * Base Java handle for a native recognizer event, holding its pointer and ownership flag. getType
 * reports the event kind into an EDRMutableRecognizerEvent.
 */
package com.ixnotec.dragon.toolkit.edr.internal.jni;

public class Event {
  private long javaCPtr;
  protected boolean javaCMemOwn;

  protected Event(long cPtr, boolean cMemoryOwn) {
    javaCMemOwn = cMemoryOwn;
    javaCPtr = cPtr;
  }

  protected static long getCPtr(Event cObject) {
    return (cObject == null) ? 0 : cObject.javaCPtr;
  }

  /**
   * If the event is marked as owned, ownership is cleared and UnsupportedOperationException is
   * thrown before the handle is zeroed; a second call then just zeroes it.
   */
  public synchronized void delete() {
    if (javaCPtr != 0) {
      if (javaCMemOwn) {
        javaCMemOwn = false;
        throw new UnsupportedOperationException("C++ destructor does not have public access");
      }
      javaCPtr = 0;
    }
  }

public EDRReturnCode getType(EDRMutableRecognizerEvent outputType) {
    return EDRReturnCode.intToEnum(edrJNI.Event_getType(javaCPtr, this, outputType));
  }

}
