/*
 * Drives each audio source into a CollectingSink and checks the samples or bytes it gathers, the
 * chunk sizes and the close count. Each test starts recording and then polls with
 * AudioTestUtil.waitFor until the sink holds enough audio or has seen its close. Only then does it
 * assert, so a source that never closes makes its test fail in the wait. The sources covered are a
 * one-shot file reader for PCM and MP3, a push buffer behind a queue, the mono and stereo
 * microphones fed through Robolectric's AudioRecord shadow, and a file streamed at real-time pace.
 */
package com.ixnotec.dragon.toolkit.audio.sources;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.SystemClock;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioTestUtil;
import com.ixnotec.dragon.toolkit.audio.AudioTestUtil.CollectingSink;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.MultiChannelAudioChunk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A queue plays a whole PCM file read in one burst, then audio pushed into a streaming buffer, one after the other.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioSourcesTest {

    @Test
    public void queuePlaysBurstFileThenPushedAudio() {
        // The 9000 file samples come as one full read of 6400 and a short read of 2600, and the
        // 640 pushed samples follow them, 9640 in all, which is the count waited for below.
        short[] file = AudioTestUtil.tone(9000, 16000, 300, 4000);
        short[] pushed = AudioTestUtil.tone(640, 16000, 1000, 6000);

        BurstFileRecorderSource burst = new BurstFileRecorderSource(AudioType.PCM_16k,
                new ByteArrayInputStream(AudioTestUtil.littleEndian(file)));
        StreamingBufferAudioSource<AudioChunk> buffer = new StreamingBufferAudioSource<AudioChunk>(AudioType.PCM_16k, null);
        QueuingAudioSource<AudioChunk> queue = new QueuingAudioSource<AudioChunk>(AudioType.PCM_16k, true);
        CollectingSink<AudioChunk> sink = new CollectingSink<AudioChunk>();
        sink.connectAudioSource(queue);

        buffer.start(null);
        buffer.pushAudio(new AudioChunk(AudioType.PCM_16k, pushed));
        // Waiting until the buffer is active and holds exactly the one pushed chunk makes sure
        // that audio is in place before the buffer is queued.
        AudioTestUtil.waitFor(() -> buffer.isActive() && buffer.getChunksAvailable() == 1);
        // The burst source is started before it is queued, and it plays first because it is queued
        // first.
        burst.startRecording();
        queue.queue(burst);
        queue.queue(buffer);
        AudioTestUtil.waitFor(() -> sink.samples().length == file.length + pushed.length);
        // The buffer is stopped only after every sample has arrived, so the pushed chunk is not
        // cut off; the sink's single close is awaited after that.
        buffer.stop();
        AudioTestUtil.waitFor(() -> sink.closed == 1);

        assertArrayEquals(AudioTestUtil.concat(file, pushed), sink.samples());
        // 9000 samples in 400 ms reads of 6400 samples
        assertEquals(6400, sink.chunks.get(0).audioShorts.length);
    }

    /** A file whose reads fail after its first 400 ms gives those 400 ms, then closes. */
    @Test
    public void burstFileEndsAtAReadError() {
        // 6400 samples are 12800 little-endian bytes, exactly 400 ms at 16 kHz, and the stream
        // hands all of them out before failing.
        final short[] audio = AudioTestUtil.tone(6400, 16000, 300, 4000);
        final byte[] bytes = AudioTestUtil.littleEndian(audio);
        InputStream failing = new InputStream() {
            private int _pos;
            private int _errors;

            @Override
            public int read() throws IOException {
                byte[] b = new byte[1];
                return read(b, 0, 1) < 0 ? -1 : b[0] & 0xFF;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                // Bytes are served in pieces as large as the caller asks for until the 12800 bytes
                // are used up; from then on every call throws.
                if (_pos < bytes.length) {
                    int n = Math.min(len, bytes.length - _pos);
                    System.arraycopy(bytes, _pos, b, off, n);
                    _pos += n;
                    return n;
                }
                // Counting the failures bounds the test: a source that kept retrying after an
                // IOException hits the IllegalStateException after 1000 attempts instead of
                // spinning forever.
                if (++_errors > 1000) {
                    throw new IllegalStateException("still reading after " + _errors + " errors");
                }
                // An IOException, not end of stream, is what the source has to treat as the end of
                // this file.
                throw new IOException("device error");
            }
        };
        BurstFileRecorderSource burst = new BurstFileRecorderSource(AudioType.PCM_16k, failing);
        CollectingSink<AudioChunk> sink = new CollectingSink<AudioChunk>();
        sink.connectAudioSource(burst);
        burst.startRecording();
        // Waiting only on the close, the test then expects exactly the 6400 samples read before
        // the error, with nothing lost and nothing padded.
        AudioTestUtil.waitFor(() -> sink.closed == 1);

        assertArrayEquals(audio, sink.samples());
    }

    /**
     * The microphone (Robolectric's AudioRecord, fed with a tone in the left and another in the right channel) records
     * 20 ms chunks: mono from the first channel, stereo with each channel stored whole.
     */
    @Test
    public void microphonesRecordChunksOfWhatTheyHear() {
        final short[] left = AudioTestUtil.tone(3200, 16000, 300, 4000);
        final short[] right = AudioTestUtil.tone(3200, 16000, 900, 3000);
        // samples handed out so far, per AudioRecord (the provider is asked at each read)
        final Map<AudioRecord, Integer> positions = new HashMap<AudioRecord, Integer>();
        // The provider gets the record at each read, so the interleaved position is kept per
        // record in positions, and the mono and stereo recorders each start from sample 0.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                int pos = positions.containsKey(record) ? positions.get(record) : 0;
                for (int i = 0; i < size; i++, pos++) {
                    // pos runs over interleaved samples: with two channels, even positions take
                    // the left tone and odd ones the right at frame pos / 2, so pos 5 is right[2];
                    // with one channel, every position is left[pos]. Past the tone's end, zeros
                    // are returned.
                    int frame = pos / record.getChannelCount();
                    short[] channel = (pos % record.getChannelCount() == 0) ? left : right;
                    buffer[offset + i] = frame < channel.length ? channel[frame] : 0;
                }
                positions.put(record, pos);
                return size;
            }
        });

        MicrophoneRecorderSource mono = new MicrophoneRecorderSource(AudioType.PCM_16k);
        CollectingSink<AudioChunk> monoSink = new CollectingSink<AudioChunk>();
        monoSink.connectAudioSource(mono);
        mono.startRecording();
        // 3200 samples at 16 kHz take 200 ms; only the first 3200 gathered samples are compared,
        // since reads after the tone can add zeros.
        AudioTestUtil.waitFor(() -> monoSink.samples().length >= left.length);
        mono.stopRecording();
        AudioTestUtil.waitFor(() -> monoSink.closed == 1);
        assertArrayEquals(left, Arrays.copyOf(monoSink.samples(), left.length));
        // 320 samples at 16 kHz are 20 ms, and the next check expects chunk 1 to start exactly
        // where chunk 0 ended, with no gap in timestamps.
        assertEquals(320, monoSink.chunks.get(0).audioShorts.length);
        assertEquals(monoSink.chunks.get(0).audioEndTimestamp, monoSink.chunks.get(1).audioTimestamp);

        // 1280 bytes of 16-bit stereo per VAD frame (20 ms), a buffer of 25600 bytes (400 ms)
        StereoMicrophoneRecorderSource stereo = new StereoMicrophoneRecorderSource(MediaRecorder.AudioSource.MIC,
                AudioType.PCM_16k, 1280, 25600, null);
        CollectingSink<MultiChannelAudioChunk> stereoSink = new CollectingSink<MultiChannelAudioChunk>();
        stereoSink.connectAudioSource(stereo);
        stereo.startRecording();
        // Two chunks are awaited so that the first is complete before recording stops.
        AudioTestUtil.waitFor(() -> stereoSink.chunks.size() >= 2);
        stereo.stopRecording();
        AudioTestUtil.waitFor(() -> stereoSink.closed == 1);
        MultiChannelAudioChunk first = stereoSink.chunks.get(0);
        assertEquals(2, first.channelCount);
        assertEquals(20, first.audioDuration);
        // The first chunk holds 320 frames (1280 bytes / 2 bytes / 2 channels) and stores the
        // whole left channel before the whole right one, not interleaved as the AudioRecord hands
        // them out.
        assertArrayEquals(AudioTestUtil.concat(Arrays.copyOf(left, 320), Arrays.copyOf(right, 320)), first.audioShorts);
        // Only the two-channel record is checked for the MIC source, because the mono recorder's
        // record also sits in positions.
        for (AudioRecord record : positions.keySet()) {
            if (record.getChannelCount() == 2) {
                assertEquals(MediaRecorder.AudioSource.MIC, record.getAudioSource());
            }
        }
    }

    /**
     * An MP3 file (ID3v2 tag, then 20 MPEG-1 layer III frames of 128 kbps at 44.1 kHz, 417 bytes and 26 ms each) comes
     * in chunks of whole frames of at least 400 ms, without the tag.
     */
    @Test
    public void burstFileSplitsMp3IntoWholeFrames() throws Exception {
        ByteArrayOutputStream mp3 = new ByteArrayOutputStream();
        // The tag takes the first 15 bytes, which is why frames below is the stream from offset 15
        // on.
        mp3.write(new byte[] {'I', 'D', '3', 3, 0, 0, 0, 0, 0, 5, 1, 2, 3, 4, 5});
        for (int f = 0; f < 20; f++) {
            byte[] frame = new byte[417];
            frame[0] = (byte) 0xFF;
            frame[1] = (byte) 0xFB;
            frame[2] = (byte) 0x90;
            // Each frame carries its index in byte 4, so frames that were dropped, repeated or
            // reordered would break the byte comparisons.
            frame[4] = (byte) f;
            mp3.write(frame);
        }
        byte[] frames = Arrays.copyOfRange(mp3.toByteArray(), 15, mp3.size());
        BurstFileRecorderSource file = new BurstFileRecorderSource(new AudioType(AudioType.Encoding.MP3_128KBPS, 44100),
                new ByteArrayInputStream(mp3.toByteArray()));
        CollectingSink<AudioChunk> sink = new CollectingSink<AudioChunk>();
        sink.connectAudioSource(file);
        file.startRecording();
        AudioTestUtil.waitFor(() -> sink.closed == 1);

        // At 26 ms per frame, 15 frames give 390 ms, under 400, so the first chunk takes 16 frames
        // (416 ms, 6672 bytes), and the 4 frames left (104 ms) make a short last chunk at end of
        // file.
        assertEquals(2, sink.chunks.size());
        assertArrayEquals(Arrays.copyOfRange(frames, 0, 16 * 417), sink.chunks.get(0).audioBytes);
        assertArrayEquals(Arrays.copyOfRange(frames, 16 * 417, 20 * 417), sink.chunks.get(1).audioBytes);
    }

    /** A PCM file streamed like real time: one 400 ms chunk per 400 ms. */
    @Test
    public void streamingFileComesPacedLikeRealTime() throws Exception {
        // 16000 samples are 1000 ms, read as 6400 + 6400 + 3200, hence the three chunks expected
        // below.
        short[] audio = AudioTestUtil.tone(16000, 16000, 300, 4000);
        File file = File.createTempFile("streaming", ".pcm");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(AudioTestUtil.littleEndian(audio));
        }
        StreamingFileRecorderSource source = new StreamingFileRecorderSource(AudioType.PCM_16k, file.getAbsolutePath());
        final List<Long> arrivals = new ArrayList<Long>();
        CollectingSink<AudioChunk> sink = new CollectingSink<AudioChunk>() {
            @Override
            public void chunksAvailable(com.ixnotec.dragon.toolkit.audio.AudioSource<AudioChunk> src) {
                super.chunksAvailable(src);
                // An arrival time is taken each time the source announces chunks.
                arrivals.add(SystemClock.uptimeMillis());
            }
        };
        sink.connectAudioSource(source);
        source.startRecording();
        AudioTestUtil.waitFor(() -> sink.closed == 1);

        assertArrayEquals(audio, sink.samples());
        assertEquals(3, sink.chunks.size());
        // Averaging the two gaps between three arrivals evens out jitter; 400 ms per chunk is
        // expected, and 380 to 480 ms is accepted.
        long step = (arrivals.get(2) - arrivals.get(0)) / 2;
        assertTrue("chunk every " + step + " ms", step >= 380 && step <= 480);
    }
}
