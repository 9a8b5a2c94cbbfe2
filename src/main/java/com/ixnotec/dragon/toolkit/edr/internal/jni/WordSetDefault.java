/*
 * A default word set is built the same way as the contact set, through edr.createWordSetDefault,
 * and addItem sends one string per call.
 */
package com.ixnotec.dragon.toolkit.edr.internal.jni;

public class WordSetDefault extends WordSet {
  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    super.delete();
  }

  public WordSetDefault() {
    this.javaCMemOwn = false;
    this.javaCPtr = 0;
    edr.createWordSetDefault(this);
  }

  protected synchronized void setCPtr(long cPtr) {
    super.delete();
    if (cPtr != 0) {
      this.javaCPtr = cPtr;
      this.javaCMemOwn = true;
    }
  }

  /**
   * Keeps a non-zero cPtr without ownership, so delete() and finalization only zero it and never
   * destroy it.
   */
  protected synchronized void setCPtrNotOwn(long cPtr) {
    super.delete();
    if (cPtr != 0) {
      this.javaCPtr = cPtr;
      this.javaCMemOwn = false;
    }
  }

  public EDRReturnCode addItem(String item) {
  return EDRReturnCode.intToEnum(edrJNI.WordSetDefault_addItem(javaCPtr, this, item));
  }

}
