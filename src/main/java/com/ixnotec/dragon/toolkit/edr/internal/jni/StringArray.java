/*
 * Java handle for a native string array, with the same pointer-and-ownership life cycle as
 * DictationRecognizer. The public constructor passes itself to edr.createStringArray, setCPtr or
 * setCPtrNotOwn install a handle, and delete or finalize release it. Reads return data through
 * output objects: a MutableInteger for the size and a StringBuffer for one element.
 */
package com.ixnotec.dragon.toolkit.edr.internal.jni;

public class StringArray {
  private long javaCPtr;
  protected boolean javaCMemOwn;

  protected StringArray(long cPtr, boolean cMemoryOwn) {
    javaCMemOwn = cMemoryOwn;
    javaCPtr = cPtr;
  }

  protected static long getCPtr(StringArray cObject) {
    return (cObject == null) ? 0 : cObject.javaCPtr;
  }

  /**
   * Only an owned array is destroyed; an unowned one is just detached, and later calls do nothing
   * once the handle is 0.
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

  public StringArray() {
    this(0, false);
    edr.createStringArray(this);
  }

  /**
   * Frees any current handle first, so replacing the pointer does not leave a previously owned
   * native array undestroyed.
   */
  protected synchronized void setCPtr(long cPtr) {
    delete();
    if (cPtr != 0) {
      this.javaCPtr = cPtr;
      this.javaCMemOwn = true;
    }
  }

  protected synchronized void setCPtrNotOwn(long cPtr) {
    delete();
    if (cPtr != 0) {
      this.javaCPtr = cPtr;
      this.javaCMemOwn = false;
    }
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  private EDRReturnCode destroy() {
      return EDRReturnCode.intToEnum(edrJNI.StringArray_destroy(javaCPtr, this));
  }

  public EDRReturnCode getSize(MutableInteger outSize) {
      return EDRReturnCode.intToEnum(edrJNI.StringArray_getSize(javaCPtr, this, outSize));
  }

  /**
   * The index is forwarded unchecked; EdrResultImpl keeps it between 0 and the size reported by
   * getSize.
   */
  public EDRReturnCode getStringAtIndex(int index, StringBuffer outString) {
      return EDRReturnCode.intToEnum(edrJNI.StringArray_getStringAtIndex(javaCPtr, this, index, outString));
  }

  public EDRReturnCode push(String string) {
      return EDRReturnCode.intToEnum(edrJNI.StringArray_push(javaCPtr, this, string));
  }

  public EDRReturnCode clear() {
      return EDRReturnCode.intToEnum(edrJNI.StringArray_clear(javaCPtr, this));
  }

}
