/*
 * Static front door to the native layer: each method forwards to the matching edrJNI native and
 * converts its int status to EDRReturnCode, except the log-callback registration, which returns
 * nothing.
 */
package com.ixnotec.dragon.toolkit.edr.internal.jni;

public class edr implements edrConstants {
  public static void EDRRegisterLogCallback(ILogListener logListener) {
     edrJNI.EDRRegisterLogCallback(logListener);
  }

  public static EDRReturnCode createStringArray(StringArray stringArray) {
  return EDRReturnCode.intToEnum(edrJNI.createStringArray(stringArray));
  }

  public static EDRReturnCode createStringMap(StringMap stringMap) {
  return EDRReturnCode.intToEnum(edrJNI.createStringMap(stringMap));
  }

  public static EDRReturnCode createDictationRecognizer(DictationRecognizer recognizer) {
  return EDRReturnCode.intToEnum(edrJNI.createDictationRecognizer(recognizer));
  }

  public static EDRReturnCode createWordSetContact(WordSetContact wordSet) {
  return EDRReturnCode.intToEnum(edrJNI.createWordSetContact(wordSet));
  }

  public static EDRReturnCode createWordSetDefault(WordSetDefault wordSet) {
  return EDRReturnCode.intToEnum(edrJNI.createWordSetDefault(wordSet));
  }

  /**
   * The code crosses to native as its enumToInt value, and the method returns a separate status of
   * its own, apart from returnCodeStr.
   */
  public static EDRReturnCode JNIEDRReturnCodeToString(EDRReturnCode returnCode, StringBuffer returnCodeStr) {
  return EDRReturnCode.intToEnum(edrJNI.JNIEDRReturnCodeToString(returnCode.enumToInt(), returnCodeStr));
  }

  /**
   * Sends the recognizer's handle from DictationRecognizer.getCPtr together with the object, the
   * same pair the instance natives receive.
   */
  public static EDRReturnCode JNIPushShortAudio(DictationRecognizer recognizer, short[] audio) {
  return EDRReturnCode.intToEnum(edrJNI.JNIPushShortAudio(DictationRecognizer.getCPtr(recognizer), recognizer, audio));
  }

}
