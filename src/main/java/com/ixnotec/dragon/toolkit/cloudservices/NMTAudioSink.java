package com.ixnotec.dragon.toolkit.cloudservices;

/**
 * Receives the audio a cloud command sends back, such as synthesized speech.
 */
public interface NMTAudioSink {
    /**
     * Only buffer[offset, offset + size) holds audio, and lastBuffer marks the final call for the
     * stream.
     */
    void addAudioBuf(byte[] buffer, int offset, int size, boolean lastBuffer);
}
