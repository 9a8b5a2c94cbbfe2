/*
 * A contact word set is built with no handle and then passed to edr.createWordSetContact;
 * addContact sends five strings with the current handle.
 */
package com.ixnotec.dragon.toolkit.edr.internal.jni;

public class WordSetContact extends WordSet {
  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    super.delete();
  }

  public WordSetContact() {
    this.javaCMemOwn = false;
    this.javaCPtr = 0;
    edr.createWordSetContact(this);
  }

  /**
   * Frees any prior handle, destroying it if owned; a non-zero cPtr becomes owned, so delete() or
   * finalization destroys it, while zero leaves no handle.
   */
  protected synchronized void setCPtr(long cPtr) {
    super.delete();
    if (cPtr != 0) {
      this.javaCPtr = cPtr;
      this.javaCMemOwn = true;
    }
  }

  protected synchronized void setCPtrNotOwn(long cPtr) {
    super.delete();
    if (cPtr != 0) {
      this.javaCPtr = cPtr;
      this.javaCMemOwn = false;
    }
  }

  public EDRReturnCode addContact(String contactId, String locationName, String firstName, String lastName, String nameID) {
  return EDRReturnCode.intToEnum(edrJNI.WordSetContact_addContact(javaCPtr, this, contactId, locationName, firstName, lastName, nameID));
  }

}
