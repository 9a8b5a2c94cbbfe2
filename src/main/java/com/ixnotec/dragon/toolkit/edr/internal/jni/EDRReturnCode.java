/*
 * Status codes returned by the edrJNI wrappers in DictationRecognizer, StringArray, StringMap and
 * the Event classes. SUCCESS is 0 and each later constant is one higher in declaration order, so
 * FAILED=1, INVALID_KEY=9 and INVALID_FILE_FORMAT=17. Wrappers convert results through intToEnum,
 * and enumToInt gives the number back.
 */
package com.ixnotec.dragon.toolkit.edr.internal.jni;

public enum EDRReturnCode {
  EDRRETURNCODE_SUCCESS(0),
  EDRRETURNCODE_FAILED,
  EDRRETURNCODE_NOT_INITIALIZED,
  EDRRETURNCODE_INVALID_PARAMETER,
  EDRRETURNCODE_INVALID_IN_CURRENT_STATE,
  EDRRETURNCODE_AUDIO_DATA_DISCARDED,
  EDRRETURNCODE_NOT_IN_VALID_RANGE,
  EDRRETURNCODE_UNSUPPORTED_LANGUAGE,
  EDRRETURNCODE_INVALID_LANGUAGE_SETTINGS,
  EDRRETURNCODE_INVALID_KEY,
  EDRRETURNCODE_INVALID_VALUE,
  EDRRETURNCODE_INVALID_SETTING,
  EDRRETURNCODE_WORDSET_ALREADY_REGISTERED,
  EDRRETURNCODE_WORDSET_NOT_REGISTERED,
  EDRRETURNCODE_WORSETS_ALREADY_BUILT,
  EDRRETURNCODE_COULD_NOT_OPEN_FILE,
  EDRRETURNCODE_COULD_NOT_OPEN_FILE_WRITE,
  EDRRETURNCODE_INVALID_FILE_FORMAT;

  private final int javaValue;

  private EDRReturnCode() {
    // A constant without an explicit value continues from the last one, using the NextValue
    // counter because an enum constructor cannot use the enum's own static fields.
    javaValue = NextValue._nextValue++;
  }
  
  private EDRReturnCode(int value) {
    javaValue = value;
    NextValue._nextValue = value + 1;
  }

  private int getIntValue() { 
    return javaValue; 
  }

  /**
   * Linear search over all 18 constants. An unknown value such as 18 or -1 throws
   * IllegalArgumentException, which propagates out of whichever wrapper made the call.
   */
  public static EDRReturnCode intToEnum(int value) {
    for (EDRReturnCode _e_ : EDRReturnCode.class.getEnumConstants()) {
      if (_e_.getIntValue() == value) return _e_;
    }
    throw new IllegalArgumentException("Undefined enumeration value in " + EDRReturnCode.class + " for integer '" + value + "'.");
  }

  public int enumToInt() { 
    return javaValue; 
  }

  private static class NextValue {
    private static int _nextValue = 0;
  }

}
