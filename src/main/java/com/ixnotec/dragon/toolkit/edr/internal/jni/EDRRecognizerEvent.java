/*
 * Kinds of recognizer event reported through Event.getType, numbered in declaration order:
 * RESULTS=0, END_OF_RECOGNITION=1, AUDIO_SAMPLE_INFORMATION=2. intToEnum turns an int into a
 * constant and enumToInt goes back.
 */
package com.ixnotec.dragon.toolkit.edr.internal.jni;

public enum EDRRecognizerEvent {
  EDRRECOGNIZEREVENT_RESULTS,
  EDRRECOGNIZEREVENT_END_OF_RECOGNITION,
  EDRRECOGNIZEREVENT_AUDIO_SAMPLE_INFORMATION;

  private final int javaValue;

  /**
   * The counter starts at 0 and lives in NextValue because an enum constructor cannot read the
   * enum's static fields.
   */
  private EDRRecognizerEvent() {
    javaValue = NextValue._nextValue++;
  }
  
  private EDRRecognizerEvent(int value) {
    javaValue = value;
    NextValue._nextValue = value + 1;
  }

  private int getIntValue() { 
    return javaValue; 
  }

  /**
   * Any int outside 0 to 2 throws IllegalArgumentException.
   */
  public static EDRRecognizerEvent intToEnum(int value) {
    for (EDRRecognizerEvent _e_ : EDRRecognizerEvent.class.getEnumConstants()) {
      if (_e_.getIntValue() == value) return _e_;
    }
    throw new IllegalArgumentException("Undefined enumeration value in " + EDRRecognizerEvent.class + " for integer '" + value + "'.");
  }

  public int enumToInt() { 
    return javaValue; 
  }

  private static class NextValue {
    private static int _nextValue = 0;
  }

}
