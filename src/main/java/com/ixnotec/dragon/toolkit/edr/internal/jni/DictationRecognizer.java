/*
 * Java handle for a native dictation recognizer. It stores a native pointer and an ownership flag,
 * and forwards each operation to the matching edrJNI function along with that pointer, converting
 * the int result with EDRReturnCode.intToEnum. The public constructor starts with a zero, unowned
 * handle and passes itself to edr.createDictationRecognizer. setCPtr and setCPtrNotOwn install a
 * handle, and delete or finalize release it. A returned code that matches no constant makes a
 * wrapper throw IllegalArgumentException instead of returning.
 */
package com.ixnotec.dragon.toolkit.edr.internal.jni;

public class DictationRecognizer {
  /**
   * Native pointer; 0 means no native object is attached.
   */
  private long javaCPtr;
  /**
   * True only when this wrapper must destroy the native object on release.
   */
  protected boolean javaCMemOwn;

  protected DictationRecognizer(long cPtr, boolean cMemoryOwn) {
    javaCMemOwn = cMemoryOwn;
    javaCPtr = cPtr;
  }

  /**
   * Returns 0 for a null wrapper, so a null argument is forwarded as a zero handle.
   */
  protected static long getCPtr(DictationRecognizer cObject) {
    return (cObject == null) ? 0 : cObject.javaCPtr;
  }

  /**
   * Destroys the native object only when owned, then zeroes the handle, so every call after the
   * first does nothing. The return code of destroy is discarded.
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

  public DictationRecognizer() {
    this(0, false);
    edr.createDictationRecognizer(this);
  }

  /**
   * Releases any handle held before, then takes ownership of the new one. A cPtr of 0 leaves the
   * object empty and unowned.
   */
  protected synchronized void setCPtr(long cPtr) {
    delete();
    if (cPtr != 0) {
      this.javaCPtr = cPtr;
      this.javaCMemOwn = true;
    }
  }

  /**
   * Same as setCPtr, except ownership stays false, so delete will only zero the handle.
   */
  protected synchronized void setCPtrNotOwn(long cPtr) {
    delete();
    if (cPtr != 0) {
      this.javaCPtr = cPtr;
      this.javaCMemOwn = false;
    }
  }

  /**
   * Runs delete when the wrapper is garbage collected, so an owned native object is destroyed even
   * if delete was never called.
   */
  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  private EDRReturnCode destroy() {
      return EDRReturnCode.intToEnum(edrJNI.DictationRecognizer_destroy(javaCPtr, this));
  }

  public EDRReturnCode init(StringMap params) {
      return EDRReturnCode.intToEnum(edrJNI.DictationRecognizer_init(javaCPtr, this, StringMap.getCPtr(params), params));
  }

  public EDRReturnCode finish() {
      return EDRReturnCode.intToEnum(edrJNI.DictationRecognizer_finish(javaCPtr, this));
  }

  public EDRReturnCode startRecognition(IDictationRecognizerListener listener) {
      return EDRReturnCode.intToEnum(edrJNI.DictationRecognizer_startRecognition__JNI_0(javaCPtr, this, listener));
  }

  /**
   * The params map is passed as its native handle, which is 0 when params is null.
   */
  public EDRReturnCode startRecognition(StringMap params, IDictationRecognizerListener listener) {
      return EDRReturnCode.intToEnum(edrJNI.DictationRecognizer_startRecognition__JNI_1(javaCPtr, this, StringMap.getCPtr(params), params, listener));
  }

  public EDRReturnCode stopRecognition() {
      return EDRReturnCode.intToEnum(edrJNI.DictationRecognizer_stopRecognition(javaCPtr, this));
  }

  public EDRReturnCode cancelRecognition() {
      return EDRReturnCode.intToEnum(edrJNI.DictationRecognizer_cancelRecognition(javaCPtr, this));
  }

  public EDRReturnCode pushAudio(byte[] audioData) {
      return EDRReturnCode.intToEnum(edrJNI.DictationRecognizer_pushAudio(javaCPtr, this, audioData));
  }

  public EDRReturnCode resetSpeakerProfile() {
      return EDRReturnCode.intToEnum(edrJNI.DictationRecognizer_resetSpeakerProfile(javaCPtr, this));
  }

  public EDRReturnCode registerWordSet(WordSet wordset) {
      return EDRReturnCode.intToEnum(edrJNI.DictationRecognizer_registerWordSet(javaCPtr, this, WordSet.getCPtr(wordset), wordset));
  }

  public EDRReturnCode unregisterWordSet(String id) {
      return EDRReturnCode.intToEnum(edrJNI.DictationRecognizer_unregisterWordSet(javaCPtr, this, id));
  }

  public EDRReturnCode getRegisteredWordSets(StringArray result) {
      return EDRReturnCode.intToEnum(edrJNI.DictationRecognizer_getRegisteredWordSets(javaCPtr, this, StringArray.getCPtr(result), result));
  }

  public EDRReturnCode buildWordSets(StringArray wordSetsToBuild) {
      return EDRReturnCode.intToEnum(edrJNI.DictationRecognizer_buildWordSets(javaCPtr, this, StringArray.getCPtr(wordSetsToBuild), wordSetsToBuild));
  }

  public EDRReturnCode unbuildWordSets() {
      return EDRReturnCode.intToEnum(edrJNI.DictationRecognizer_unbuildWordSets(javaCPtr, this));
  }

  public EDRReturnCode sleep() {
      return EDRReturnCode.intToEnum(edrJNI.DictationRecognizer_sleep(javaCPtr, this));
  }

  public EDRReturnCode wake() {
      return EDRReturnCode.intToEnum(edrJNI.DictationRecognizer_wake(javaCPtr, this));
  }

}
