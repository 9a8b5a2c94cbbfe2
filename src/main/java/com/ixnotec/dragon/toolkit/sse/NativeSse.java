package com.ixnotec.dragon.toolkit.sse;

/**
 * Native SSE instance: create, initialize, process audio and query it. Implemented by {@link NativeSseImpl}.
 */
interface NativeSse {
    /**
     * The class contract orders the calls as create, then initialize, then process and query.
     * destroySse ends the instance.
     */
    boolean createSse();

    void destroySse();

    /**
     * bsdData goes to the native side together with the switches.
     */
    boolean initialize(int sampleRate, int channelCount, boolean echoCancelON, boolean noiseReductionON, boolean beamFormingON, boolean picON, byte[] bsdData);

    short[][] processRecv(short[] mic, short[] ref);

    short[] processRef(short[] mic, short[] ref);

    short[] processPic(short[][] input);

    byte[] getVoconConfiguration();

    String getVersion();
}
