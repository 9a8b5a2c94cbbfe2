/*
 * Wraps a native speech endpointing engine from a JNI library and keeps the engine's handle in a
 * long field. The constructor creates the engine, and destroyElvis releases it. In between,
 * endpointingMode, processEndpointingAudio and finishEndpointing each map one-to-one onto a native
 * start, process and stop call. Every public method checks the handle for zero first, so calls
 * after a failed creation or after destruction return false or SPEECH_ERROR without reaching
 * native code.
 */
package com.ixnotec.nmsp.client2.sdk.oem;

import com.ixnotec.nmsp.client2.sdk.common.oem.api.LogFactory;

public class NativeElvisImpl {

    private static final LogFactory.Log log = LogFactory.getLog(MessageSystemOEM.class);
    /**
     * Cleared when the library fails to load, since any native method called after that throws
     * UnsatisfiedLinkError.
     */
    static boolean LOAD_LIBRARY_SUCCESS = true;
    /**
     * Native engine handle, where zero means no engine exists because creation failed or
     * destroyElvis already ran.
     */
    private long _elvis;
    private int _samplingRate;

    static {
        try {
            System.loadLibrary("dmt_elvis");
            System.out.println("Elvis loaded successfully");
        } catch (UnsatisfiedLinkError e) {
            log.error(NativeElvisImpl.class.getName() + " Failed to load native library. + " + e.getMessage());
            LOAD_LIBRARY_SUCCESS = false;
        }
    }

    /**
     * Native status codes. Only ELVIS_OK is compared, so every other value counts as failure.
     */
    private static final int ELVIS_OK = 0;
    private static final int ELVIS_OOM = 1;
    private static final int ELVIS_INVALID_LANGUAGE = 2;
    private static final int ELVIS_FILE_ERROR = 3;
    private static final int ELVIS_ARGUMENT_ERROR = 4;
    private static final int ELVIS_UNSUPPORTED_OPERATION = 5;
    private static final int ELVIS_NO_PRONUNCIATION = 6;
    private static final int ELVIS_VOCABULARY_FULL = 7;
    private static final int ELVIS_OTHER_ERROR = 8;

    /**
     * The result of createElvis is ignored, so a failed creation leaves the handle at zero and
     * later calls are rejected.
     */
    public NativeElvisImpl(int samplingRate) {
        createElvis(samplingRate);
    }

    private boolean createElvis(int samplingRate) {
        _elvis = elvisCreate(samplingRate);
        if (_elvis != 0) {
            log.debug("Created native Elvis");
            _samplingRate = samplingRate;
            return true;
        } else {
            log.error("Unable to create native Elvis");
            return false;
        }
    }

    public void destroyElvis() {
        if (_elvis == 0) {
            log.error("destroyElvis: native Elvis does not exist!");
            return;
        }
        elvisDestroy(_elvis);
        // Resetting to zero makes a second destroy, or any later call, hit the zero checks instead
        // of passing a released handle to native code.
        _elvis = 0;
        log.debug("Destroyed native Elvis");
    }

    /**
     * Results of processEndpointingAudio. They carry the same numbers as the native ELVIS_* values
     * below, for example 2 for both SPEECH_ENDED and ELVIS_DONE, so the native result is returned
     * without mapping.
     */
    static final int SILENCE = 0;
    static final int SPEECH = 1;
    static final int SPEECH_ENDED = 2;
    static final int SPEECH_ERROR = 3;

    private static final int ELVIS_NOSPEECH = 0;
    private static final int ELVIS_DONE = 2; // tail portion of speech including silence has been processed
    private static final int ELVIS_SPEECH = 1; // speech portion has been detected
    private static final int ELVIS_SPEECH_ERROR = 3;

    public boolean endpointingMode(int begin_ms) {
        if (_elvis == 0) {
            log.error("Error starting endpointing mode: native Elvis does not exist.");
            return false;
        }
        log.debug("Starting Endpointing Mode.");
        return (elvisStartEndpointing(_elvis, begin_ms) == ELVIS_OK);
    }

    public int processEndpointingAudio(short[] audio) {
        // Stays 0, which equals SILENCE, when audio is null, so a null buffer reads as silence
        // rather than an error.
        int result = 0;
        if (_elvis == 0) {
            log.error("processEndpointingAudio: native Elvis does not exist.");
            return SPEECH_ERROR;
        } else if (audio != null) {
            result = elvisProcessEndpointingAudio(_elvis, audio, audio.length);
        }
        return result;
    }

    public boolean finishEndpointing() {
        if (_elvis != 0) {
            return (elvisStopEndpointing(_elvis) == ELVIS_OK);
        } else {
            return false;
        }
    }

    private native long elvisCreate(int samplingRate);

    private native void elvisDestroy(long elvis);

    private native int elvisStartEndpointing(long elvis, int begin_ms);

    private native int elvisProcessEndpointingAudio(long elvis, short audio[],
                                                    int len);

    private native int elvisStopEndpointing(long elvis);
}
