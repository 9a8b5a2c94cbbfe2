/*
 * Tests two player sinks, each fed by a FedSource and watched through a PlayerSink.Listener that
 * records "started" and "stopped". Each test waits for "stopped" before its checks, and the
 * source's close is what ends playback. The file test compares the exact output bytes and then
 * parses them back through BurstFileRecorderSource into a CollectingSink. The speaker test
 * connects collectors to its reference source, plays two runs in a row and checks what each
 * collector got.
 */
package com.ixnotec.dragon.toolkit.audio.sinks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioTestUtil;
import com.ixnotec.dragon.toolkit.audio.AudioTestUtil.CollectingSink;
import com.ixnotec.dragon.toolkit.audio.AudioTestUtil.FedSource;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.sources.BurstFileRecorderSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Players: a file player writes Speex chunks each behind its length (which a file source reads back), the speaker
 * plays PCM and hands on what it played.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioSinksTest {

    @Test
    public void filePlayerWritesEachSpeexChunkBehindItsLength() {
        byte[] small = {1, 2, 3};
        // 200 is above 127, so this chunk needs a two-byte length prefix; the i * 7 pattern,
        // wrapped by the byte cast, makes any shifted or reordered byte show up.
        byte[] large = new byte[200];
        for (int i = 0; i < large.length; i++) {
            large[i] = (byte) (i * 7);
        }
        FedSource<AudioChunk> source = new FedSource<AudioChunk>(AudioType.SPEEX_WB);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        FilePlayerSink player = new FilePlayerSink(AudioType.SPEEX_WB, out);
        player.connectAudioSource(source);
        final List<String> events = new ArrayList<String>();
        player.startPlaying(listener(events));
        source.add(new AudioChunk(AudioType.SPEEX_WB, small, 20));
        source.add(new AudioChunk(AudioType.SPEEX_WB, large, 20));
        // Closing the source ends the stream, and that makes the player report "stopped", which
        // the wait below depends on.
        source.close();
        AudioTestUtil.waitFor(() -> events.contains("stopped"));

        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        // 3 is below 128, so its length takes a single prefix byte with the continuation bit
        // clear.
        expected.write(3);
        expected.write(small, 0, 3);
        // 200 = 1 * 128 + 72: two prefix bytes, the first with the continuation bit
        expected.write(0x81);
        // 72 has its high bit clear, so it ends the prefix; the higher group (1, in 0x81) is
        // written first.
        expected.write(72);
        expected.write(large, 0, large.length);
        assertArrayEquals(expected.toByteArray(), out.toByteArray());

        // read back as a file of length-prefixed chunks
        BurstFileRecorderSource file = new BurstFileRecorderSource(AudioType.SPEEX_WB, new ByteArrayInputStream(out.toByteArray()));
        CollectingSink<AudioChunk> read = new CollectingSink<AudioChunk>();
        read.connectAudioSource(file);
        file.startRecording();
        // The collector's close count reaches 1 only once the file source has read to the end of
        // the bytes.
        AudioTestUtil.waitFor(() -> read.closed == 1);
        assertEquals(2, read.chunks.size());
        assertArrayEquals(small, read.chunks.get(0).audioBytes);
        assertArrayEquals(large, read.chunks.get(1).audioBytes);
    }

    @Test
    public void speakerPlaysPcmAndHandsOnWhatItPlayed() {
        // The tone is exactly 8000 samples long, as the whole-array comparison with the two slices
        // below proves.
        short[] audio = AudioTestUtil.tone(8000, 16000, 500, 5000);
        FedSource<AudioChunk> source = new FedSource<AudioChunk>(AudioType.PCM_16k);
        SpeakerPlayerSink speaker = new SpeakerPlayerSink(AudioType.PCM_16k);
        CollectingSink<AudioChunk> played = new CollectingSink<AudioChunk>();
        // The collector is attached to the reference source before the input is connected and
        // playback starts, so it hears the first chunk.
        played.connectAudioSource(speaker.getReferenceSource());
        speaker.connectAudioSource(source);
        final List<String> events = new ArrayList<String>();
        speaker.startPlaying(listener(events));
        // The chunks are uneven (3200 and 4800 samples), so the check also covers joining audio
        // across a chunk boundary.
        source.add(new AudioChunk(AudioType.PCM_16k, java.util.Arrays.copyOfRange(audio, 0, 3200)));
        source.add(new AudioChunk(AudioType.PCM_16k, java.util.Arrays.copyOfRange(audio, 3200, 8000)));
        source.close();
        AudioTestUtil.waitFor(() -> events.contains("stopped"));

        assertEquals("started", events.get(0));
        assertArrayEquals(audio, played.samples());
        // The reference source is closed exactly once when the first playback ends.
        assertEquals(1, played.closed);

        // played again: the first sink and one that asks for the reference source after the stop both hear it
        CollectingSink<AudioChunk> late = new CollectingSink<AudioChunk>();
        late.connectAudioSource(speaker.getReferenceSource());
        FedSource<AudioChunk> again = new FedSource<AudioChunk>(AudioType.PCM_16k);
        speaker.connectAudioSource(again);
        speaker.startPlaying(listener(events));
        again.add(new AudioChunk(AudioType.PCM_16k, java.util.Arrays.copyOfRange(audio, 0, 1600)));
        again.close();
        // Four events: "started" and "stopped" from each of the two runs.
        AudioTestUtil.waitFor(() -> events.size() == 4);
        // The first collector stays attached across the replay, so it holds 8000 + 1600 = 9600
        // samples.
        assertEquals(8000 + 1600, played.samples().length);
        // The late collector joined after the first run, so it hears only the 1600 samples of the
        // second.
        assertEquals(1600, late.samples().length);
    }

    /**
     * Shared by both tests; the sink argument is ignored and only the order of events is kept.
     */
    private static PlayerSink.Listener listener(final List<String> events) {
        return new PlayerSink.Listener() {
            @Override
            public void onStarted(PlayerSink sink) {
                events.add("started");
            }

            @Override
            public void onStopped(PlayerSink sink) {
                events.add("stopped");
            }
        };
    }
}
