package com.ixnotec.dragon.toolkit.audio.util;

import com.ixnotec.dragon.toolkit.oem.api.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * Splits an MP3 stream into buffers of whole MPEG audio frames, found from the frame headers. Each buffer holds the frames
 * of about {@link #BUFFER_DURATION_MS} of audio (at least one frame). Bytes that do not start a valid frame header are
 * skipped.
 */
public class Mp3HeaderParser {
    /** Target duration of audio held in one buffer. */
    public static final int BUFFER_DURATION_MS = 400;

    // bit rates in kbps, by [MPEG-1 ? 0 : 1][layer - 1][index]
    private static final int[][][] BIT_RATES = {
        {
            {0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448},
            {0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384},
            {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},
        },
        {
            {0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256},
            {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160},
            {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160},
        },
    };
    private static final int[] SAMPLE_RATES_MPEG1 = {44100, 48000, 32000};

    private final PushbackInputStream _in;
    private final ByteArrayOutputStream _next = new ByteArrayOutputStream();
    private boolean _nextReady;

    public Mp3HeaderParser(InputStream in) {
        // A pushback of 10 bytes holds an unread ID3 header or the 3 bytes put back when
        // resynchronizing.
        _in = new PushbackInputStream(in, 10);
    }

    /**
     * Skips an ID3v2 tag at the current position of the stream, if there is one.
     */
    public void stripID3v2Tag() {
        try {
            byte[] header = new byte[10];
            int n = readFully(header, 0, header.length);
            if (n == 10 && header[0] == 'I' && header[1] == 'D' && header[2] == '3') {
                // size: 4 bytes of 7 bits each, plus 10 bytes of footer when flagged
                long size = ((header[6] & 0x7F) << 21) | ((header[7] & 0x7F) << 14) | ((header[8] & 0x7F) << 7) | (header[9] & 0x7F);
                if ((header[5] & 0x10) != 0) {
                    size += 10;
                }
                while (size > 0) {
                    // skip may return 0 before the end; reading one byte tells a stall from the
                    // end of the stream.
                    long skipped = _in.skip(size);
                    if (skipped <= 0) {
                        if (_in.read() < 0) {
                            break;
                        }
                        skipped = 1;
                    }
                    size -= skipped;
                }
            } else if (n > 0) {
                // Not a tag: the bytes go back so frame parsing sees them.
                _in.unread(header, 0, n);
            }
        } catch (IOException e) {
            Logger.error(this, "stripID3v2Tag() failed: " + e);
        }
    }

    /**
     * @return size in bytes of the next buffer of whole frames, or -1 at the end of the stream
     */
    public int getNextBufferSize() {
        // Repeated calls return the same size until fillBuffer consumes the buffer.
        if (!_nextReady) {
            _next.reset();
            int durationUs = 0;
            try {
                // Frames are added until at least 400 ms is reached, so a buffer can go over. With
                // MPEG-1 layer III at 44.1 kHz, 16 frames of 26122 µs make 417952 µs.
                while (durationUs < BUFFER_DURATION_MS * 1000) {
                    int frameDurationUs = readFrame();
                    if (frameDurationUs < 0) {
                        break;
                    }
                    durationUs += frameDurationUs;
                }
            } catch (IOException e) {
                // Frames read before the error are still returned.
                Logger.error(this, "getNextBufferSize() read failed: " + e);
            }
            _nextReady = true;
        }
        return _next.size() > 0 ? _next.size() : -1;
    }

    /**
     * Fills the buffer with the frames whose size {@link #getNextBufferSize()} gave.
     * @param buffer buffer of at least that size
     * @return number of bytes filled, or -1 at the end of the stream
     */
    public int fillBuffer(byte[] buffer) {
        int size = getNextBufferSize();
        if (size <= 0) {
            return -1;
        }
        byte[] frames = _next.toByteArray();
        // Bytes past buffer.length are lost with the reset below, hence the size requirement.
        int n = Math.min(frames.length, buffer.length);
        System.arraycopy(frames, 0, buffer, 0, n);
        _next.reset();
        _nextReady = false;
        return n;
    }

    /**
     * Reads the next frame into _next.
     * @return its duration in microseconds, or -1 at the end of the stream
     */
    private int readFrame() throws IOException {
        byte[] header = new byte[4];
        while (true) {
            int n = readFully(header, 0, 4);
            if (n < 4) {
                return -1;
            }
            int frameLength = getFrameLength(header);
            if (frameLength > 4) {
                byte[] frame = new byte[frameLength];
                System.arraycopy(header, 0, frame, 0, 4);
                // At the end of the stream a frame may be cut short; only the bytes read are kept.
                int read = readFully(frame, 4, frameLength - 4);
                _next.write(frame, 0, 4 + read);
                return getFrameDurationUs(header);
            }
            // not a frame header: resynchronize one byte further on
            _in.unread(header, 1, 3);
        }
    }

    private int readFully(byte[] b, int off, int len) throws IOException {
        int total = 0;
        while (total < len) {
            int n = _in.read(b, off + total, len - total);
            if (n < 0) {
                break;
            }
            total += n;
        }
        return total;
    }

    private static int getVersion(byte[] h) {
        // 3 = MPEG-1, 2 = MPEG-2, 0 = MPEG-2.5, 1 = reserved
        return (h[1] >> 3) & 0x03;
    }

    private static int getLayer(byte[] h) {
        // 3 = layer I, 2 = layer II, 1 = layer III
        return 4 - ((h[1] >> 1) & 0x03);
    }

    private static int getSampleRate(byte[] h) {
        // Index 3 is reserved.
        int index = (h[2] >> 2) & 0x03;
        if (index == 3) {
            return -1;
        }
        int rate = SAMPLE_RATES_MPEG1[index];
        int version = getVersion(h);
        // MPEG-2 halves and MPEG-2.5 quarters the MPEG-1 rates: 44100 becomes 22050 or 11025.
        return version == 3 ? rate : (version == 2 ? rate / 2 : rate / 4);
    }

    private static int getSamplesPerFrame(byte[] h) {
        int layer = getLayer(h);
        if (layer == 1) {
            return 384;
        }
        // Outside MPEG-1, layer III carries 576 samples per frame.
        if (layer == 3 && getVersion(h) != 3) {
            return 576;
        }
        return 1152;
    }

    /** @return the length of the frame this header starts, or -1 if it is no valid header */
    private static int getFrameLength(byte[] h) {
        // Frame sync: 11 set bits.
        if ((h[0] & 0xFF) != 0xFF || (h[1] & 0xE0) != 0xE0) {
            return -1;
        }
        int version = getVersion(h);
        int layer = getLayer(h);
        int bitRateIndex = (h[2] >> 4) & 0x0F;
        int sampleRate = getSampleRate(h);
        // Rejects a reserved version, layer or sample rate, free format (index 0) and index 15. A
        // rejected header makes readFrame move on by one byte.
        if (version == 1 || layer == 4 || bitRateIndex == 0 || bitRateIndex == 15 || sampleRate < 0) {
            return -1;
        }
        // MPEG-2 and MPEG-2.5 share the second table.
        int bitRate = BIT_RATES[version == 3 ? 0 : 1][layer - 1][bitRateIndex] * 1000;
        int padding = (h[2] >> 1) & 0x01;
        if (layer == 1) {
            return (12 * bitRate / sampleRate + padding) * 4;
        }
        // Layer III at 128 kbps and 44.1 kHz gives 144 * 128000 / 44100 = 417 bytes, or 418 with
        // padding.
        return getSamplesPerFrame(h) / 8 * bitRate / sampleRate + padding;
    }

    private static int getFrameDurationUs(byte[] h) {
        // 1152 samples at 44.1 kHz last 26122 µs.
        return (int) (getSamplesPerFrame(h) * 1000000L / getSampleRate(h));
    }
}
