package com.ixnotec.dragon.toolkit.audio.util;

/**
 * Speex decoder over the native Speex codec (library dmt_speex, loaded by {@link SpeexEncoder}). Decodes one packet,
 * which may hold several frames, into 16-bit PCM.
 */
public class SpeexDecoder {
    private long _decoder;

    /** The native methods of both classes live in the library that SpeexEncoder loads. */
    private static final boolean LIBRARY_LOADED = SpeexEncoder.LOAD_NATIVE_LIBRARY_SUCCESS;

    /**
     * @param frequency 16000 for wide band, 8000 for narrow band
     */
    public SpeexDecoder(int frequency) {
        // LIBRARY_LOADED is read when this class initializes, which initializes SpeexEncoder and
        // so tries the load first.
        if (!LIBRARY_LOADED) {
            throw new IllegalStateException("Speex codec library not loaded");
        }
        // 16000 or more selects wide band; anything lower selects narrow band.
        _decoder = decoderCreate(frequency >= 16000);
        // A zero handle marks a failed creation and, after release(), a released decoder.
        if (_decoder == 0) {
            throw new IllegalStateException("Speex decoder could not be created");
        }
    }

    /**
     * @param packet one Speex packet
     * @return the decoded samples, empty if the packet holds no valid frame
     */
    public short[] decode(byte[] packet) {
        return decoderDecode(_decoder, packet);
    }

    public void release() {
        // Releasing twice does nothing.
        if (_decoder != 0) {
            decoderDestroy(_decoder);
            _decoder = 0;
        }
    }

    private static native long decoderCreate(boolean wideBand);
    private static native short[] decoderDecode(long decoder, byte[] packet);
    private static native void decoderDestroy(long decoder);
}
