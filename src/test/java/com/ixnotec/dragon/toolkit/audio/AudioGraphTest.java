/*
 * Checks fan-out through a DuplicatorPipe. One chunk is queued in a hand-fed source before
 * anything connects; the two sinks then attach to the pipe and the pipe to the source. After the
 * first chunk arrives, a second chunk, a frame drop and a close follow. Each sink must end up with
 * both tones in order and exactly one drop and one close notice, and the pipe must report the
 * source's audio type.
 */
package com.ixnotec.dragon.toolkit.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.ixnotec.dragon.toolkit.audio.AudioTestUtil.CollectingSink;
import com.ixnotec.dragon.toolkit.audio.AudioTestUtil.FedSource;
import com.ixnotec.dragon.toolkit.audio.pipes.DuplicatorPipe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A source, a pipe and two sinks: chunks queued before the sinks connect, new chunks, a drop and the close all reach
 * both sinks.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioGraphTest {

    @Test
    public void everySinkGetsEveryChunkTheDropAndTheClose() {
        short[] first = AudioTestUtil.tone(320, 16000, 440, 3000);
        short[] second = AudioTestUtil.tone(480, 16000, 880, 2000);
        FedSource<AudioChunk> source = new FedSource<AudioChunk>(AudioType.PCM_16k);
        source.add(new AudioChunk(AudioType.PCM_16k, first));

        DuplicatorPipe<AudioChunk> pipe = new DuplicatorPipe<AudioChunk>();
        CollectingSink<AudioChunk> a = new CollectingSink<AudioChunk>();
        CollectingSink<AudioChunk> b = new CollectingSink<AudioChunk>();
        a.connectAudioSource(pipe);
        b.connectAudioSource(pipe);
        pipe.connectAudioSource(source);
        // Waiting here lets the queued chunk reach the sinks before the later events, so the order
        // of samples is fixed.
        AudioTestUtil.waitFor(() -> a.chunks.size() == 1);

        source.add(new AudioChunk(AudioType.PCM_16k, second));
        source.drop();
        source.close();

        short[] expected = AudioTestUtil.concat(first, second);
        for (CollectingSink<AudioChunk> sink : new CollectingSink[] {a, b}) {
            assertArrayEquals(expected, sink.samples());
            assertEquals(1, sink.dropped);
            assertEquals(1, sink.closed);
        }
        assertEquals(AudioType.PCM_16k, pipe.getAudioType());
    }
}
