/*
 * Handle for an audio-sample event. It keeps its own native pointer, while the Event base holds
 * the pointer returned by edrJNI.EventAudioSampleInfo_JNIUpcast. getPowerdBFS writes its result
 * into a MutableFloat.
 */
package com.ixnotec.dragon.toolkit.edr.internal.jni;

public class EventAudioSampleInfo extends Event {
  /**
   * Separate from Event's private pointer, which holds the upcast value.
   */
  private long javaCPtr;

  protected EventAudioSampleInfo(long cPtr, boolean cMemoryOwn) {
    super(edrJNI.EventAudioSampleInfo_JNIUpcast(cPtr), cMemoryOwn);
    javaCPtr = cPtr;
  }

  protected static long getCPtr(EventAudioSampleInfo cObject) {
    return (cObject == null) ? 0 : cObject.javaCPtr;
  }

  /**
   * Zeroes this class's pointer first, then runs Event.delete for the base pointer. In the owned
   * case the method throws before either pointer is zeroed.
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

  public EDRReturnCode getPowerdBFS(MutableFloat outSampleInfo) {
      return EDRReturnCode.intToEnum(edrJNI.EventAudioSampleInfo_getPowerdBFS(javaCPtr, this, outSampleInfo));
  }

}
