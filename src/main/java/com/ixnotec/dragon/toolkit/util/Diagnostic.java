/*
 * Reports whether the native libraries a caller asks for were loaded, by reading boolean flags
 * from a Bundle and comparing each requested one against the static load-success flag of the
 * matching component. A missing key reads as false, so that component is not checked. Every
 * requested component is checked in turn, with no early exit, so one call logs each missing
 * library. The native utilities library is checked on every call, whatever the Bundle holds.
 */
package com.ixnotec.dragon.toolkit.util;

import android.os.Bundle;

import com.ixnotec.dragon.toolkit.audio.util.OpusEncoder;
import com.ixnotec.dragon.toolkit.audio.util.SpeexEncoder;
import com.ixnotec.dragon.toolkit.edr.internal.EdrRecognizerImpl;
import com.ixnotec.dragon.toolkit.elvis.ElvisRecognizer;
import com.ixnotec.dragon.toolkit.nvsl.NVSLIdentifier;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;
import com.ixnotec.dragon.toolkit.util.internal.NativeUtils;
import com.ixnotec.dragon.toolkit.vocalizer.Vocalizer;
import com.ixnotec.dragon.toolkit.vocon.VoconRecognizer;

public final class Diagnostic {
    /**
     * Returns true only if every requested library and the native utilities loaded. For example, a
     * Bundle with "vocon"=true and "opus"=true, where only the Opus encoder loaded, logs the VoCon
     * error and returns false.
     */
    public static boolean checkInstallation(Bundle requirement) {
        Checker.checkArgForNull("requirement", requirement);

        // Starts true and is only ever set to false, so any single failed check decides the
        // result.
        boolean hasAll = true;
        if (requirement.getBoolean("elvis", false) && !ElvisRecognizer.LOAD_NATIVE_LIBRARY_SUCCESS) {
            Logger.error(Diagnostic.class, "Elvis is not installed.");
            hasAll = false;
        }
        if (requirement.getBoolean("vocon", false) && !VoconRecognizer.LOAD_NATIVE_LIBRARY_SUCCESS) {
            Logger.error(Diagnostic.class, "VoCon is not installed.");
            hasAll = false;
        }
        if (requirement.getBoolean("nvsl", false) && !NVSLIdentifier.LOAD_NATIVE_LIBRARY_SUCCESS) {
            Logger.error(Diagnostic.class, "NVSL is not installed.");
            hasAll = false;
        }
        if (requirement.getBoolean("vfa", false) && !Vocalizer.LOAD_NATIVE_VFA_LIBRARY_SUCCESS) {
            Logger.error(Diagnostic.class, "Vocalizer for Automotive is not installed.");
            hasAll = false;
        }
        if (requirement.getBoolean("vex", false) && !Vocalizer.LOAD_NATIVE_VEX_LIBRARY_SUCCESS) {
            Logger.error(Diagnostic.class, "Vocalizer Expressive is not installed.");
            hasAll = false;
        }
        if (requirement.getBoolean("speex", false) && !SpeexEncoder.LOAD_NATIVE_LIBRARY_SUCCESS) {
            Logger.error(Diagnostic.class, "SPEEX is not installed.");
            hasAll = false;
        }
        if (requirement.getBoolean("opus", false) && !OpusEncoder.LOAD_NATIVE_LIBRARY_SUCCESS) {
            Logger.error(Diagnostic.class, "OPUS is not installed.");
            hasAll = false;
        }
        if (requirement.getBoolean("edr", false) && !EdrRecognizerImpl.LOAD_NATIVE_LIBRARY_SUCCESS) {
            Logger.error(Diagnostic.class, "Embeded Dictation Recognizer is not installed.");
            hasAll = false;
        }
        // No Bundle key gates this check, so even an empty Bundle can make the method return
        // false.
        if (!NativeUtils.LOAD_NATIVE_LIBRARY_SUCCESS) {
            Logger.error(Diagnostic.class, "Native utilities are not installed.");
            hasAll = false;
        }
        return hasAll;
    }
}
