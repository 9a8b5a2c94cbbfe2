/*
 * Bridges the NativeSse interface to a native engine through static native methods, loading the
 * native library once when the class is first used. One native handle in _sse ties the calls
 * together: createSse obtains it, initialize configures it, the process methods allocate Java
 * output arrays for the native code to fill, and destroySse frees it. Each method needing the
 * handle returns false or null when the handle is 0 or the native status is nonzero, so callers
 * must create and initialize before processing.
 */
package com.ixnotec.dragon.toolkit.sse;

import android.content.Context;

import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.util.internal.NativeUtils;

import java.util.Arrays;

import junit.framework.Assert;

class NativeSseImpl implements NativeSse {

    /**
     * Only an UnsatisfiedLinkError clears this flag; other exceptions from loading are logged and
     * leave it true.
     */
    static boolean LOAD_LIBRARY_SUCCESS = true;

    /**
     * Native engine handle; 0 means no engine exists, and every handle-based method checks it
     * before calling native code.
     */
    private long _sse;    

    static {
        
        boolean armV7 = NativeUtils.isArmV7();
        boolean neonSupported = NativeUtils.isNeonSupported();
        boolean x86 = NativeUtils.isX86();
        Logger.debug(NativeSseImpl.class, "armV7:" + armV7 + ", neonSupported:" + neonSupported + ", x86:" + x86);
        try {
            // The NEON build is chosen only for ARMv7 with NEON; every other CPU, including x86,
            // which is only logged, gets the generic library.
            if (armV7 && neonSupported) {
                System.loadLibrary("dmt_sse_neon");
            } else {
                System.loadLibrary("dmt_sse");
            }
        } catch (Exception e) {
            Logger.error(NativeSseImpl.class, "Failed to load native library.", e);            
        } catch (UnsatisfiedLinkError e) {
            LOAD_LIBRARY_SUCCESS = false;
            Logger.error(NativeSseImpl.class, "Failed to load native library.", new Exception(e));
        }
    }

    public NativeSseImpl(Context context) {

    }

    @Override
    public boolean createSse() {
        // An existing engine is freed first, so a second createSse replaces the handle instead of
        // leaving the old engine allocated.
        if (_sse != 0) {
            sseDestroy(_sse);
        }
        _sse = sseCreate();
        return _sse != 0;
    }

    @Override
    public void destroySse() {
        if (_sse != 0) {
            sseDestroy(_sse);
            // Clearing the handle makes later calls return null or false instead of passing a
            // freed engine to native code.
            _sse = 0;
        }
    }

    @Override
    public boolean initialize(int sampleRate, int channelCount, boolean echoCancelON, boolean noiseReductionON, boolean beamFormingON, boolean picON, byte[] bsdData) {
        if (_sse != 0) {
            return sseInitialize(_sse, sampleRate, channelCount, echoCancelON, noiseReductionON, beamFormingON, picON, bsdData) == 0;
        }
        return false;
    }

    @Override
    public short[][] processRecv(short[] mic, short[] ref) {
        if (ref != null) {
            Assert.assertEquals(mic.length, ref.length);
        }

        if (_sse != 0) {
            // Both outputs are sized to the mic length, one processed sample per input sample in
            // each.
            short[] micOut = new short[mic.length];
            short[] refOut = new short[mic.length];
            int result = sseProcessWithRecv(_sse, mic, ref, micOut, refOut);
            if (result == 0)
                return new short[][] {micOut, refOut};
        }
        return null;
    }

    @Override
    public short[] processRef(short[] mic, short[] ref) {

        // Input must be whole 20-sample frames: 640 samples passes, 650 fails the assertion before
        // any native call.
        Assert.assertTrue(mic.length % Sse.getRequiredFrameSize() == 0);
        if (ref != null) {
            Assert.assertEquals(mic.length, ref.length);
        }

        if (_sse != 0) {
            short[] out = new short[mic.length];
            int result;
            if (ref != null) {
                result = sseProcessWithRef(_sse, mic, ref, out);
            } else {
                result = sseProcessWithoutRef(_sse, mic, out);
            }
            if (result == 0) {
                return out;
            }
        }
        return null;
    }
    
    @Override
    public short[] processPic(short[][] input) {
        // Only the first row's length is checked and used to size the output.
        Assert.assertTrue(input[0].length % Sse.getRequiredFrameSize() == 0);

        if (_sse != 0) {
            short[] out = new short[input[0].length];
            int result = sseProcessPic(_sse, input, out);
            if (result == 0) {
                return out;
            }
        }
        return null;
    }

    @Override
    public byte[] getVoconConfiguration() {
        if (_sse != 0) {
            // The native side reports the size, then fills a buffer of exactly that size; a size
            // of 0 or less, or a nonzero fill status, yields null.
            int size = sseGetVoconConfigurationSize(_sse);
            if (size > 0) {
                byte[] result = new byte[size];
                Arrays.fill(result, (byte) 0);
                if (sseGetVoconConfiguration(_sse, result) == 0) {
                    return result;
                }
            }
        }
        return null;
    }

    @Override
    public String getVersion() {
        // Needs no handle, so it works before createSse.
        return sseGetVersion();
    }

    private static native long sseCreate();
    
    private static native int sseInitialize(long sseChannel, int sampleRate, int channelCount, boolean echoCancelON,
            boolean noiseReductionON, boolean beamFormingON, boolean useDeviceConfig, byte[] configBuffer);

    private static native int sseProcessWithRef(long sseChannel, short[] mic, short[] ref, short[] out);
    
    private static native int sseProcessWithoutRef(long sseChannel, short[] mic, short[] out);
    
    private static native int sseProcessPic(long sseChannel, short[][] in, short[] out);

    private static native int sseProcessWithRecv(long sseChannel, short[] mic, short[] ref, short[] micOut, short[] refOut);

    private static native void sseDestroy(long sseChannel);

    private static native int sseGetVoconConfigurationSize(long sseChannel);

    private static native int sseGetVoconConfiguration(long sseChannel, byte[] buffer);

    private static native String sseGetVersion();
}
