// Stand-in for the NMSP client library's audio sink: receives the audio the server sends back.
package com.ixnotec.nmsp.client.sdk.components.general;

public interface NMSPAudioSink {
    void addAudioBuf(byte[] buffer, int offset, int size, boolean lastBuffer);
}
