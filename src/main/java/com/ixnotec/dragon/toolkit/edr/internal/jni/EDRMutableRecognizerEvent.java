/*
 * Mutable holder for a recognizer event type, passed to Event.getType; javaValue starts at -1.
 */
package com.ixnotec.dragon.toolkit.edr.internal.jni;

public class EDRMutableRecognizerEvent {
  private int javaValue;

  public EDRMutableRecognizerEvent() {
    javaValue = -1;
  }

  /**
   * -1 matches no EDRRecognizerEvent, so this throws IllegalArgumentException while javaValue is
   * still -1.
   */
  public EDRRecognizerEvent toEDRRecognizerEvent() {
      return EDRRecognizerEvent.intToEnum(javaValue);
  }

}
