package com.ixnotec.dragon.toolkit.audio;

import com.ixnotec.dragon.toolkit.oem.api.JSONCompliant;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The encoding and sampling frequency of audio. Two audio types are equal when both match.
 */
public class AudioType implements JSONCompliant {

    public enum Encoding {
        PCM_16,
        ULAW,
        SPEEX,
        OPUS,
        GSM_FR,
        AMR0,
        AMR1,
        AMR2,
        AMR3,
        AMR4,
        AMR5,
        AMR6,
        AMR7,
        MP3_8KBPS,
        MP3_16KBPS,
        MP3_24KBPS,
        MP3_32KBPS,
        MP3_40KBPS,
        MP3_48KBPS,
        MP3_56KBPS,
        MP3_64KBPS,
        MP3_80KBPS,
        MP3_96KBPS,
        MP3_112KBPS,
        MP3_128KBPS,
        MP3_144KBPS,
        MP3_160KBPS
    }

    private static final String KEY_ENCODING = "encoding";
    private static final String KEY_FREQUENCY = "frequency";

    /** No known encoding and no frequency. */
    public static final AudioType UNKNOWN = new AudioType(null, 0);
    public static final AudioType PCM_8k = new AudioType(Encoding.PCM_16, 8000);
    public static final AudioType PCM_16k = new AudioType(Encoding.PCM_16, 16000);
    public static final AudioType PCM_22k = new AudioType(Encoding.PCM_16, 22050);
    public static final AudioType SPEEX_WB = new AudioType(Encoding.SPEEX, 16000);
    public static final AudioType GSM_FR = new AudioType(Encoding.GSM_FR, 8000);

    private static final AudioType[] KNOWN_TYPES = {UNKNOWN, PCM_8k, PCM_16k, PCM_22k, SPEEX_WB, GSM_FR};

    /** The encoding, or null for an unknown type. */
    public final Encoding encoding;

    /** Sampling frequency in Hz. */
    public final int frequency;

    /**
     * Speech signal enhancement data handed with the frequency to the recognizer's native start
     * call; null when the audio carries none.
     */
    public final byte[] sse;

    public AudioType(Encoding encoding, int frequency) {
        this(encoding, frequency, null);
    }

    /** The type of audio enhanced by SSE, which hands the recognizer its configuration. */
    public AudioType(Encoding encoding, int frequency, byte[] sse) {
        this.encoding = encoding;
        this.frequency = frequency;
        this.sse = sse;
    }

    /**
     * Duration in milliseconds of the given number of samples, rounded down.
     */
    public int getDuration(int sampleCount) {
        // UNKNOWN has frequency 0, so without this guard the division below would divide by zero.
        if (frequency <= 0) {
            return 0;
        }
        // The long product keeps large counts from overflowing: an int would overflow past about
        // 2.1 million samples. For example, 100 samples at 16000 Hz is 6 ms, rounded down from
        // 6.25.
        return (int) (((long) sampleCount * 1000L) / frequency);
    }

    public int getDuration(short[] samples) {
        return getDuration(samples.length);
    }

    /**
     * Number of samples in the given number of milliseconds, rounded down.
     */
    public int getSampleCount(int durationMs) {
        // For example, 10 ms at 22050 Hz is 220 samples, rounded down from 220.5. A frequency of 0
        // always gives 0.
        return (int) (((long) durationMs * frequency) / 1000L);
    }

    /**
     * 2 for 16-bit PCM, 1 for u-law; 0 for compressed encodings, which have no fixed sample size.
     */
    public int getBytesPerSample() {
        if (encoding == Encoding.PCM_16) {
            return 2;
        }
        // Every other encoding, and a null encoding, gives 0.
        return encoding == Encoding.ULAW ? 1 : 0;
    }

    @Override
    public JSONObject toJSON() {
        // This needs the qualified name because org.json.JSONObject is imported under the same
        // simple name.
        com.ixnotec.dragon.toolkit.oem.api.json.JSONObject json = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();
        // The encoding key is left out for an unknown type, and fromJSON reads a missing key back
        // as null.
        if (encoding != null) {
            json.tryPut(KEY_ENCODING, encoding.name());
        }
        json.tryPut(KEY_FREQUENCY, frequency);
        return json;
    }

    /**
     * Reads an audio type written by toJSON. A type equal to one of the constants is returned as
     * that constant.
     */
    public static AudioType fromJSON(JSONObject json) throws JSONException {
        // A missing frequency makes getInt below throw JSONException.
        String name = json.has(KEY_ENCODING) ? json.getString(KEY_ENCODING) : null;
        Encoding encoding;
        try {
            encoding = (name == null) ? null : Encoding.valueOf(name);
        } catch (IllegalArgumentException e) {
            // An unknown name is rethrown as JSONException, so callers handle one exception type.
            throw new JSONException("Unknown audio encoding " + name);
        }
        AudioType type = new AudioType(encoding, json.getInt(KEY_FREQUENCY));
        // Returning the shared constant keeps reference checks such as == AudioType.UNKNOWN true
        // for parsed types.
        for (AudioType known : KNOWN_TYPES) {
            if (known.equals(type)) {
                return known;
            }
        }
        return type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioType)) {
            return false;
        }
        AudioType other = (AudioType) o;
        // sse is not compared, so types that differ only in SSE data are equal.
        return encoding == other.encoding && frequency == other.frequency;
    }

    @Override
    public int hashCode() {
        // This must agree with equals, so sse is left out here too.
        return (encoding == null ? 0 : encoding.hashCode()) * 31 + frequency;
    }

    @Override
    public String toString() {
        return (encoding == null ? "UNKNOWN" : encoding.name()) + " " + frequency + "Hz";
    }
}
