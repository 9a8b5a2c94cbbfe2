package com.ixnotec.dragon.toolkit.audio.util;

import com.ixnotec.dragon.toolkit.oem.api.Logger;

/**
 * Speex encoder over the native Speex codec (library dmt_speex). Encodes one frame of 16-bit PCM at a time
 * (320 samples in wide band, 160 in narrow band) into one Speex packet.
 */
public class SpeexEncoder {
    /** False when the native codec library could not be loaded. */
    public static boolean LOAD_NATIVE_LIBRARY_SUCCESS = true;

    static {
        // If the library fails to load, the class still loads so this flag can be read, but any
        // native call then throws UnsatisfiedLinkError.
        try {
            System.loadLibrary("dmt_speex");
        } catch (UnsatisfiedLinkError e) {
            Logger.error(SpeexEncoder.class, "Failed to load native library.", e);
            LOAD_NATIVE_LIBRARY_SUCCESS = false;
        }
    }

    /**
     * The native handle; 0 means released, and release() sets it back to 0.
     */
    private long _encoder;
    private final int _frameSize;

    /**
     * @param frequency 16000 for wide band, 8000 for narrow band
     * @param quality Speex quality, 0 to 10
     */
    public SpeexEncoder(int frequency, int quality) {
        // Any frequency of 16000 or more selects wide band and anything lower selects narrow band.
        _encoder = encoderCreate(frequency >= 16000, quality);
        if (_encoder == 0) {
            throw new IllegalStateException("Speex encoder could not be created");
        }
        // The frame size is read once from the codec, so encode() can check each frame's length
        // without a native call.
        _frameSize = encoderFrameSize(_encoder);
    }

    /** @return number of samples in one frame */
    public int getFrameSize() {
        return _frameSize;
    }

    /**
     * Encodes one frame.
     * @param frame exactly {@link #getFrameSize()} samples
     * @return the Speex packet of this frame
     */
    public byte[] encode(short[] frame) {
        if (frame.length != _frameSize) {
            throw new IllegalArgumentException("frame must have " + _frameSize + " samples");
        }
        return encoderEncode(_encoder, frame);
    }

    public void release() {
        // Zeroing the handle after destroying it makes a second release() do nothing.
        if (_encoder != 0) {
            encoderDestroy(_encoder);
            _encoder = 0;
        }
    }

    private static native long encoderCreate(boolean wideBand, int quality);
    private static native int encoderFrameSize(long encoder);
    private static native byte[] encoderEncode(long encoder, short[] frame);
    private static native void encoderDestroy(long encoder);
}
