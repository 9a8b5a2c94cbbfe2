/*
 * Exercises pipes fed by hand and read through collecting sinks. One test chains timeout, energy,
 * Speex encoder, end-pointer, Speex decoder and resampler, then checks event order against the
 * sink's sample count, output length, levels and RMS. Two tests check AlignedMergerPipe: pairing a
 * delayed secondary microphone by correlation, and padding a short last frame. The last test
 * checks that a buffering pipe moved to a new source closes only when that source does.
 */
package com.ixnotec.dragon.toolkit.audio.pipes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioEnergyListener;
import com.ixnotec.dragon.toolkit.audio.AudioTestUtil;
import com.ixnotec.dragon.toolkit.audio.AudioTestUtil.CollectingSink;
import com.ixnotec.dragon.toolkit.audio.AudioTestUtil.FedSource;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.MultiChannelAudioChunk;
import com.ixnotec.dragon.toolkit.audio.SpeechDetectionListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The pipes of a cloud recognition chain, and the two-microphone merger.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioPipesTest {

    /**
     * 0.6 s of near silence, 1 s of tone, 1.4 s of near silence through timeout, energy, Speex encoder with
     * end-pointer, end-pointer, Speex decoder and resampler to 8 kHz.
     */
    @Test
    public void speechIsFoundEncodedDecodedAndResampled() {
        // 9600 + 16000 + 22400 = 48000 samples, 3 s at 16 kHz; amplitude 0 leaves only the -4..3
        // noise.
        short[] audio = AudioTestUtil.concat(AudioTestUtil.tone(9600, 16000, 0, 0),
                AudioTestUtil.tone(16000, 16000, 500, 8000), AudioTestUtil.tone(22400, 16000, 0, 0));
        final List<String> events = new ArrayList<String>();
        final List<Float> levels = new ArrayList<Float>();
        final CollectingSink<AudioChunk> sink = new CollectingSink<AudioChunk>();

        FedSource<AudioChunk> source = new FedSource<AudioChunk>(AudioType.PCM_16k);
        TimeoutPipe<AudioChunk> timeout = new TimeoutPipe<AudioChunk>(1000, () -> events.add("timeout at " + levels.size()));
        AudioEnergyCalculatorPipe energy = new AudioEnergyCalculatorPipe(new AudioEnergyListener() {
            @Override
            public void onEnergyLevelAvailable(float level, boolean speech) {
                levels.add(level);
            }
        });
        SpeexEncoderPipe encoder = new SpeexEncoderPipe();
        EndPointerPipe endPointer = new EndPointerPipe(new SpeechDetectionListener() {
            @Override
            public void onStartOfSpeech() {
                // Recording the sink's sample count at each event shows how far the audio had
                // reached the output when the event fired.
                events.add("start at " + sink.samples().length);
            }

            @Override
            public void onEndOfSpeech() {
                events.add("end at " + sink.samples().length);
            }
        });
        SpeexDecoderPipe decoder = new SpeexDecoderPipe();
        ResamplerPipe resampler = new ResamplerPipe(AudioType.PCM_8k);
        timeout.connectAudioSource(source);
        energy.connectAudioSource(timeout);
        encoder.connectAudioSource(energy);
        endPointer.connectAudioSource(encoder);
        decoder.connectAudioSource(endPointer);
        resampler.connectAudioSource(decoder);
        sink.connectAudioSource(resampler);
        // 150 chunks of 320 samples (20 ms each); 48000 divides evenly by 320.
        for (int i = 0; i < audio.length; i += 320) {
            source.add(new AudioChunk(AudioType.PCM_16k, Arrays.copyOfRange(audio, i, i + 320)));
        }
        source.close();
        encoder.release();

        // 20 ms frames: speech starts with the 5th loud frame (frame 34), ends with the 50th quiet one (frame 129);
        // the events come before that frame reaches the 8 kHz output (160 samples a frame); the timeout comes with
        // the 50th chunk (1000 ms), before the energy pipe sees it
        assertEquals(Arrays.asList("start at " + 34 * 160, "timeout at 49", "end at " + 129 * 160), events);
        assertEquals(1, sink.closed);
        short[] out = sink.samples();
        // Resampling from 16 kHz to 8 kHz halves the count: 48000 input samples give 24000.
        assertEquals(audio.length / 2, out.length);
        // There is one level per chunk: level 10 lies in the quiet lead-in (chunks 0..29) and
        // level 50 in the tone (chunks 30..79).
        assertTrue(levels.get(50) > levels.get(10) + 40);
        // At 8 kHz the tone spans samples 4800..12800 (0.6 s to 1.6 s), and 800 samples (100 ms)
        // are left out at each edge. 5657 is the RMS of a sine of amplitude 8000, that is 8000/√2.
        double toneRms = rms(out, 4800 + 800, 12800 - 800);
        assertTrue("tone rms " + toneRms, toneRms > 5657 * 0.6 && toneRms < 5657 * 1.4);
        // From sample 14000 (1.75 s) to the end, the output must be near silence.
        assertTrue(rms(out, 14000, 24000) < 100);
    }

    /** The secondary microphone hears the primary's signal 25 ms later; the merger pairs the same samples. */
    @Test
    public void mergerAlignsSecondaryMicrophoneByCorrelation() {
        short[] noise = noise(16000 + 400);
        // primary[j] = noise[j+400] while secondary[j] = noise[j], so the secondary hears each
        // sample 400 samples (25 ms) later.
        short[] primary = Arrays.copyOfRange(noise, 400, noise.length);
        short[] secondary = Arrays.copyOfRange(noise, 0, 16000);
        FedSource<AudioChunk> primarySource = new FedSource<AudioChunk>(AudioType.PCM_16k);
        FedSource<AudioChunk> secondarySource = new FedSource<AudioChunk>(AudioType.PCM_16k);
        AlignedMergerPipe merger = new AlignedMergerPipe(AudioType.PCM_16k, 20, -60, 60, 200);
        CollectingSink<MultiChannelAudioChunk> sink = new CollectingSink<MultiChannelAudioChunk>();
        sink.connectAudioSource(merger);
        merger.connectAudioSource(primarySource);
        merger.connectSecondarySource(secondarySource);
        for (int i = 0; i < 16000; i += 320) {
            // Timestamps are in ms at 16 samples a millisecond, so a chunk starts at 1000 + i/16;
            // for example i = 320 gives 1020.
            primarySource.add(new AudioChunk(AudioType.PCM_16k, Arrays.copyOfRange(primary, i, i + 320), 1000 + i / 16));
            secondarySource.add(new AudioChunk(AudioType.PCM_16k, Arrays.copyOfRange(secondary, i, i + 320), 1000 + i / 16));
        }
        // Waits until the newest merged chunk carries both channels.
        AudioTestUtil.waitFor(() -> sink.chunks.size() > 0 && sink.chunks.get(sink.chunks.size() - 1).channelCount == 2);

        int paired = 0;
        for (MultiChannelAudioChunk chunk : sink.chunks) {
            if (chunk.channelCount == 2) {
                // The two halves of a two-channel chunk must be equal, meaning both channels hold
                // the same samples once the delay is taken out.
                int half = chunk.audioShorts.length / 2;
                assertArrayEquals(Arrays.copyOfRange(chunk.audioShorts, 0, half),
                        Arrays.copyOfRange(chunk.audioShorts, half, 2 * half));
                paired += half;
            }
        }
        // Up to 400 samples lost to the lag and two 320-sample chunks at the edges are allowed, so
        // at least 14960 must be paired.
        assertTrue("paired " + paired, paired >= 16000 - 400 - 2 * 320);
    }

    /** When the primary closes mid-frame, the last frame is completed with silence right after the audio. */
    @Test
    public void mergerPadsTheLastFrameWithSilence() {
        short[] audio = noise(720);
        FedSource<AudioChunk> primarySource = new FedSource<AudioChunk>(AudioType.PCM_16k);
        AlignedMergerPipe merger = new AlignedMergerPipe(AudioType.PCM_16k, 20, 0);
        CollectingSink<MultiChannelAudioChunk> sink = new CollectingSink<MultiChannelAudioChunk>();
        sink.connectAudioSource(merger);
        merger.connectAudioSource(primarySource);
        // 400 samples are 25 ms, so the second chunk starts at 1025 and the audio ends at 1045.
        primarySource.add(new AudioChunk(AudioType.PCM_16k, Arrays.copyOfRange(audio, 0, 400), 1000));
        primarySource.add(new AudioChunk(AudioType.PCM_16k, Arrays.copyOfRange(audio, 400, 720), 1025));
        primarySource.close();
        AudioTestUtil.waitFor(() -> sink.closed == 1);

        // 720 samples fill two 320-sample (20 ms) frames plus 80; 240 zeros complete the third,
        // 960 samples in all.
        assertArrayEquals(AudioTestUtil.concat(audio, new short[240]), sink.samples());
        MultiChannelAudioChunk last = sink.chunks.get(sink.chunks.size() - 1);
        // Three 20 ms frames from 1000 end at 1060.
        assertEquals(1060, last.audioTimestamp + last.audioDuration);
    }

    /** A pipe whose first source closed before any sink came closes for its sink with the next source, after its audio. */
    @Test
    public void pipeClosesWithItsNewSource() {
        short[] audio = noise(320);
        FedSource<AudioChunk> first = new FedSource<AudioChunk>(AudioType.PCM_16k);
        FedSource<AudioChunk> second = new FedSource<AudioChunk>(AudioType.PCM_16k);
        BufferingPipe<AudioChunk> pipe = new BufferingPipe<AudioChunk>();
        CollectingSink<AudioChunk> sink = new CollectingSink<AudioChunk>();
        // The first source closes while the pipe has no sink, and the pipe is then moved to the
        // second source.
        pipe.connectAudioSource(first);
        first.close();
        pipe.disconnectAudioSource();
        pipe.connectAudioSource(second);
        sink.connectAudioSource(pipe);
        // Running queued main-looper work first shows that the earlier close does not reach the
        // new sink.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, sink.closed);

        second.add(new AudioChunk(AudioType.PCM_16k, audio));
        second.close();
        AudioTestUtil.waitFor(() -> sink.closed > 0);
        assertArrayEquals(audio, sink.samples());
        assertEquals(1, sink.closed);
    }

    private static short[] noise(int n) {
        short[] s = new short[n];
        long seed = 42;
        for (int i = 0; i < n; i++) {
            seed = seed * 6364136223846793005L + 1442695040888963407L;
            // The top 16 bits (0..65535), taken modulo 6000 and shifted down by 3000, give
            // -3000..2999.
            s[i] = (short) ((seed >>> 48) % 6000 - 3000);
        }
        return s;
    }

    private static double rms(short[] s, int from, int to) {
        double sum = 0;
        for (int i = from; i < to; i++) {
            sum += (double) s[i] * s[i];
        }
        return Math.sqrt(sum / (to - from));
    }
}
