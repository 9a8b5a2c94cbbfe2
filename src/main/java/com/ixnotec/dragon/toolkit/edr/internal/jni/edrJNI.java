/*
 * Declares the native entry points that the wrappers call. None has a Java body, so the native
 * library must be loaded before first use or the call throws UnsatisfiedLinkError. Methods named
 * Type_op take the handle and the wrapper object as their first two arguments, while create
 * methods take only the wrapper.
 */
package com.ixnotec.dragon.toolkit.edr.internal.jni;

public class edrJNI {
  /**
   * Returns nothing, unlike the int-status methods; the listener object is passed with no handle.
   */
  public final static native void EDRRegisterLogCallback(ILogListener logListener);
  /**
   * Create calls receive only the Java wrapper, and the WordSet subclasses call theirs while their
   * handle is still 0; each returns an int status that edr maps.
   */
  public final static native int createStringArray(StringArray stringArray);
  public final static native int StringArray_destroy(long jarg1, StringArray jarg1_);
  public final static native int StringArray_push(long jarg1, StringArray jarg1_, String jarg2);
  public final static native int StringArray_clear(long jarg1, StringArray jarg1_);
  /**
   * Values are read back through caller-supplied holders such as StringBuffer and MutableInteger,
   * so the int return stays the status code.
   */
  public final static native int StringArray_getStringAtIndex(long jarg1, StringArray jarg1_, int jarg2, StringBuffer jarg3);
  public final static native int StringArray_getSize(long jarg1, StringArray jarg1_, MutableInteger jarg2);
  public final static native int createStringMap(StringMap stringMap);
  public final static native int StringMap_destroy(long jarg1, StringMap jarg1_);
  public final static native int StringMap_setValueForKey(long jarg1, StringMap jarg1_, String jarg2, String jarg3);
  public final static native int StringMap_getValueForKey(long jarg1, StringMap jarg1_, String jarg2, StringBuffer jarg3);
  public final static native int StringMap_removeKeyValue(long jarg1, StringMap jarg1_, String jarg2);
  public final static native int createDictationRecognizer(DictationRecognizer recognizer);
  public final static native int DictationRecognizer_destroy(long jarg1, DictationRecognizer jarg1_);
  /**
   * An object argument also travels as a pair, its handle as a long followed by the wrapper, as
   * with the StringMap here.
   */
  public final static native int DictationRecognizer_init(long jarg1, DictationRecognizer jarg1_, long jarg2, StringMap jarg2_);
  public final static native int DictationRecognizer_buildWordSets(long jarg1, DictationRecognizer jarg1_, long jarg2, StringArray jarg2_);
  public final static native int DictationRecognizer_unbuildWordSets(long jarg1, DictationRecognizer jarg1_);
  public final static native int DictationRecognizer_registerWordSet(long jarg1, DictationRecognizer jarg1_, long jarg2, WordSet jarg2_);
  public final static native int DictationRecognizer_unregisterWordSet(long jarg1, DictationRecognizer jarg1_, String jarg2);
  public final static native int DictationRecognizer_getRegisteredWordSets(long jarg1, DictationRecognizer jarg1_, long jarg2, StringArray jarg2_);
  /**
   * The _0 and _1 suffixes separate the form without an option map from the one with a StringMap
   * pair; in both forms the listener goes over as a plain object.
   */
  public final static native int DictationRecognizer_startRecognition__JNI_0(long jarg1, DictationRecognizer jarg1_, IDictationRecognizerListener recognizerListener);
  public final static native int DictationRecognizer_startRecognition__JNI_1(long jarg1, DictationRecognizer jarg1_, long jarg2, StringMap jarg2_, IDictationRecognizerListener recognizerListener);
  /**
   * Audio is passed as bytes here and as shorts in JNIPushShortAudio, which edr.JNIPushShortAudio
   * calls.
   */
  public final static native int DictationRecognizer_pushAudio(long jarg1, DictationRecognizer jarg1_, byte[] audio);
  public final static native int JNIPushShortAudio(long jarg1, DictationRecognizer jarg1_, short[] audio);
  public final static native int DictationRecognizer_stopRecognition(long jarg1, DictationRecognizer jarg1_);
  public final static native int DictationRecognizer_cancelRecognition(long jarg1, DictationRecognizer jarg1_);
  /**
   * Takes a bare int code and no handle, so no wrapper instance is needed.
   */
  public final static native int JNIEDRReturnCodeToString(int jarg1, StringBuffer jarg1_);
  public final static native int DictationRecognizer_finish(long jarg1, DictationRecognizer jarg1_);
  public final static native int Event_getType(long jarg1, Event jarg1_, EDRMutableRecognizerEvent jarg2);
  public final static native int DictationRecognizer_wake(long jarg1, DictationRecognizer jarg1_);
  public final static native int DictationRecognizer_sleep(long jarg1, DictationRecognizer jarg1_);
  public final static native int DictationRecognizer_resetSpeakerProfile(long jarg1, DictationRecognizer jarg1_);
  /**
   * Upcast methods map one long handle to another and return it directly instead of a status.
   */
  public final static native long EventAudioSampleInfo_JNIUpcast(long jarg1);
  public final static native int EventAudioSampleInfo_getPowerdBFS(long jarg1, EventAudioSampleInfo jarg1_, MutableFloat jarg2);
  public final static native long EventResults_JNIUpcast(long jarg1);
  /**
   * Unlike the other object arguments, this StringArray is passed without a handle.
   */
  public final static native int EventResults_getResults(long jarg1, EventResults jarg1_, StringArray jarg2);
  /**
   * WordSet and its subclasses call this with their javaCPtr; it is what delete() reaches for an
   * owned handle.
   */
  public final static native int WordSet_destroy(long jarg1, WordSet jarg1_);
  public final static native int WordSet_init(long jarg1, WordSet jarg1_, String jarg2, long jarg3);
  public final static native int WordSet_getId(long jarg1, WordSet jarg1_, StringBuffer jarg2);
  public final static native int WordSet_getOptions(long jarg1, WordSet jarg1_, MutableInteger jarg2);
  public final static native int WordSet_clear(long jarg1, WordSet jarg1_);
  public final static native int createWordSetContact(WordSetContact wordSet);
  public final static native void delete_WordSetContact(long jarg1);
  public final static native long WordSetContact_JNIUpcast(long jarg1);
  public final static native int WordSetContact_addContact(long jarg1, WordSetContact jarg1_, String jarg2, String jarg3, String jarg4, String jarg5, String jarg6);
  public final static native int createWordSetDefault(WordSetDefault wordSet);
  public final static native void delete_WordSetDefault(long jarg1);
  public final static native long WordSetDefault_JNIUpcast(long jarg1);
  public final static native int WordSetDefault_addItem(long jarg1, WordSetDefault jarg1_, String jarg2);
}
