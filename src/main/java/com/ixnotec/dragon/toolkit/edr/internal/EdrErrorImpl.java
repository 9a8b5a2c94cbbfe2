/*
 * Wraps a native return code, exposing its integer value and, when the native library is loaded,
 * its text description from the native call.
 */
package com.ixnotec.dragon.toolkit.edr.internal;

import com.ixnotec.dragon.toolkit.edr.EdrError;
import com.ixnotec.dragon.toolkit.edr.internal.jni.EDRReturnCode;
import com.ixnotec.dragon.toolkit.edr.internal.jni.edr;

public class EdrErrorImpl extends EdrError {

    private final EDRReturnCode _edrCode;
    private final int _reasonCode;


    public EdrErrorImpl(EDRReturnCode edrCode) {
        _edrCode = edrCode;
        // The integer code is computed once, when the object is built.
        _reasonCode = _edrCode.enumToInt();
    }


    @Override
    public int getReasonCode() {
        return _reasonCode;
    }


    @Override
    public String getReason() {
        // Calls the native string conversion only if the library loaded, since a native method
        // that is not linked throws; otherwise it returns "unknown".
        if (EdrRecognizerImpl.LOAD_NATIVE_LIBRARY_SUCCESS) {
            StringBuffer buffer = new StringBuffer();
            edr.JNIEDRReturnCodeToString(_edrCode, buffer);
            return buffer.toString();

        } else {
            return "unknown";
        }
    }
}
