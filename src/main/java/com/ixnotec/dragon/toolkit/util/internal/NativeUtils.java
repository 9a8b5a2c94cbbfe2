package com.ixnotec.dragon.toolkit.util.internal;

import com.ixnotec.dragon.toolkit.oem.api.Logger;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Locale;

/**
 * Loads the native utilities library and tells which native build fits the CPU.
 */
public final class NativeUtils {

    /**
     * False when the native utilities library failed to load.
     */
    public static boolean LOAD_NATIVE_LIBRARY_SUCCESS = true;

    static {
        try {
            // A failed load is logged and recorded in the flag, so class loading still succeeds.
            System.loadLibrary("dmt_native_utils");
        } catch (final UnsatisfiedLinkError ule) {
            Logger.error(NativeUtils.class, "Failed to load native library.", ule);
            // Callers check this flag before they use the native utilities.
            LOAD_NATIVE_LIBRARY_SUCCESS = false;
        }
    }

    private static String arch() {
        String arch = System.getProperty("os.arch");
        // A missing property becomes "", so none of the checks match.
        return arch == null ? "" : arch.toLowerCase(Locale.US);
    }

    /**
     * True on 32-bit ARM (ARMv7).
     */
    public static boolean isArmV7() {
        String arch = arch();
        // "armv7l" matches. "arm64" is excluded, and "aarch64" never starts with "arm".
        return arch.startsWith("arm") && !arch.startsWith("arm64");
    }

    /**
     * True when the CPU features list NEON (ARM) or ASIMD (ARM64).
     */
    public static boolean isNeonSupported() {
        BufferedReader reader = null;
        try {
            // On Linux, this file lists CPU features on lines that start with "Features".
            reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
            String line;
            while ((line = reader.readLine()) != null) {
                String lower = line.toLowerCase(Locale.US);
                // The leading space means only a whole flag matches at its start, not text inside
                // another word.
                if (lower.startsWith("features") && (lower.contains(" neon") || lower.contains(" asimd"))) {
                    return true;
                }
            }
        } catch (IOException e) {
            // An unreadable file counts as no NEON, so callers fall back to the non-NEON path.
            Logger.warn(NativeUtils.class, "Unable to read the CPU features");
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
        return false;
    }

    /**
     * True on x86 and x86-64.
     */
    public static boolean isX86() {
        String arch = arch();
        // "86" covers x86, i686 and x86_64. "amd64" has no "86" in it, so it is listed on its own.
        return arch.contains("86") || arch.equals("amd64");
    }
}
