/*
 * Maps log levels to Java constants and back, with FATAL=1, ERROR=2, WARNING=3, INFO=4, DEBUG=5
 * and TRACE=6.
 */
package com.ixnotec.dragon.toolkit.edr.internal.jni;

public enum EDRLogLevel {
  EDRLOGLEVEL_FATAL(1),
  EDRLOGLEVEL_ERROR,
  EDRLOGLEVEL_WARNING,
  EDRLOGLEVEL_INFO,
  EDRLOGLEVEL_DEBUG,
  EDRLOGLEVEL_TRACE;

  private final int javaValue;

  private EDRLogLevel() {
    // A constant without an explicit value takes one more than the previous one. The counter lives
    // in NextValue because an enum constructor cannot read the enum's own static fields.
    javaValue = NextValue._nextValue++;
  }
  
  private EDRLogLevel(int value) {
    javaValue = value;
    NextValue._nextValue = value + 1;
  }

  private int getIntValue() { 
    return javaValue; 
  }

  /**
   * Linear search over the constants; a value such as 0 or 7 throws IllegalArgumentException.
   */
  public static EDRLogLevel intToEnum(int value) {
    for (EDRLogLevel _e_ : EDRLogLevel.class.getEnumConstants()) {
      if (_e_.getIntValue() == value) return _e_;
    }
    throw new IllegalArgumentException("Undefined enumeration value in " + EDRLogLevel.class + " for integer '" + value + "'.");
  }

  public int enumToInt() { 
    return javaValue; 
  }

  private static class NextValue {
    private static int _nextValue = 0;
  }

}
