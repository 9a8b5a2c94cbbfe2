/*
 * Drives a native recorder and player created by one NativeAudioManager. A hand-fed source feeds
 * the player, the player's reference source is collected, and the recorder's output is collected
 * separately. The test plays 800 ms of tone, waits for playback to stop and for enough recorded
 * buffers, stops recording and releases the manager. It then checks that the reference copy is
 * exact and that the recording carries the same energy.
 */
package com.ixnotec.dragon.toolkit.audio.nat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioTestUtil;
import com.ixnotec.dragon.toolkit.audio.AudioTestUtil.CollectingSink;
import com.ixnotec.dragon.toolkit.audio.AudioTestUtil.FedSource;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.sinks.PlayerSink;
import com.ixnotec.dragon.toolkit.audio.sources.RecorderSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Native recorder and player (dmt_audio stand-in, where the recorder hears what the player plays).
 */
@RunWith(RobolectricTestRunner.class)
public class NativeAudioManagerTest {

    @Test
    public void recorderHearsWhatThePlayerPlayed() {
        // 12800 samples at 16 kHz are 800 ms.
        final short[] tone = AudioTestUtil.tone(12800, 16000, 400, 5000);
        final List<String> events = new ArrayList<String>();
        NativeAudioManager manager = new NativeAudioManager();
        RecorderSource<AudioChunk> recorder = manager.createRecorderSource(AudioType.PCM_16k);
        PlayerSink player = manager.createPlayerSink(AudioType.PCM_16k);
        CollectingSink<AudioChunk> recorded = new CollectingSink<AudioChunk>();
        CollectingSink<AudioChunk> played = new CollectingSink<AudioChunk>();
        FedSource<AudioChunk> source = new FedSource<AudioChunk>(AudioType.PCM_16k);
        recorded.connectAudioSource(recorder);
        played.connectAudioSource(player.getReferenceSource());
        player.connectAudioSource(source);

        recorder.startRecording(new RecorderSource.Listener<AudioChunk>() {
            public void onStarted(RecorderSource<AudioChunk> s) { events.add("recording"); }
            public void onStopped(RecorderSource<AudioChunk> s) { events.add("recorded"); }
            public void onError(RecorderSource<AudioChunk> s) { events.add("error"); }
        });
        player.startPlaying(new PlayerSink.Listener() {
            public void onStarted(PlayerSink s) { events.add("playing"); }
            public void onStopped(PlayerSink s) { events.add("played"); }
        });
        // Five chunks of 3200 samples, 200 ms each; 12800 divides evenly, so no range runs past
        // the end.
        for (int i = 0; i < tone.length; i += 3200) {
            source.add(new AudioChunk(AudioType.PCM_16k, Arrays.copyOfRange(tone, i, i + 3200)));
        }
        source.close();
        AudioTestUtil.waitFor(() -> events.contains("played") && recorded.chunks.size() >= 4);
        recorder.stopRecording();
        AudioTestUtil.waitFor(() -> events.contains("recorded"));
        manager.release();

        assertArrayEquals(tone, played.samples());
        // recorded 400 ms buffers: the played samples in order, silence where nothing was left to hear
        assertEquals(6400, recorded.chunks.get(0).audioShorts.length);
        // Comparing energy leaves the tone's position in the recording open, since silent samples
        // add nothing to the sum.
        assertEquals(energy(tone), energy(recorded.samples()));
        // recording starts with the first full buffer, 400 ms after the start
        assertEquals(Arrays.asList("played", "recorded"), events.subList(2, 4));
    }

    /**
     * The sum is kept in a long because one full-scale sample squared is about 1.07e9, so a few of
     * them would overflow an int.
     */
    private static long energy(short[] s) {
        long e = 0;
        for (short v : s) {
            e += (long) v * v;
        }
        return e;
    }
}
