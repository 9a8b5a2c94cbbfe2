package com.ixnotec.speechkit;

/**
 * Holds the values as passed, with no range or null checks. The getters are package-private, so
 * only this package reads them back.
 */
public class PcmFormat {
    /**
     * Identifies the format of a single audio sample.
     */
    public static enum SampleFormat {
        /** Audio samples are signed linear, 16 bits per sample. */
        SignedLinear16;
    };

    private SampleFormat sampleFormat;
    private int samplingRate;
    private int numChannels;

    /**
     * Creates a new PcmFormat object with the specified parameters.
     */
    public PcmFormat(final SampleFormat sampleFormat,
                     final int samplingRate,
                     final int numChannels) {

        this.sampleFormat = sampleFormat;
        this.samplingRate = samplingRate;
        this.numChannels = numChannels;
    }

    /**
     * Gets the sample format.
     *
     * @return the sample format.
     */
    SampleFormat getSampleFormat() {
        return sampleFormat;
    }

    /**
     * Returns the sampling rate in samples per second.
     *
     * @return the sampling rate.
     */
    int getSamplingRate() { return samplingRate; }
    
    /**
     * Gets the number of channels for the format.
     *
     * @return the number of channels.
     */
    int getNumChannels() { return numChannels; }
}
