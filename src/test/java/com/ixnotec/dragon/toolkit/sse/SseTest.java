/*
 * Feeds multichannel chunks through SsePipe and VoconSsePipe into a CollectingSink, and calls Sse
 * directly for its configuration and block processing. The assertions run straight after
 * source.add, so the pipes deliver output during the add call itself. The pipe configuration is
 * set through SseInitParam.Builder, with the microphone count and on/off flags chosen per test.
 */
package com.ixnotec.dragon.toolkit.sse;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioTestUtil;
import com.ixnotec.dragon.toolkit.audio.AudioTestUtil.CollectingSink;
import com.ixnotec.dragon.toolkit.audio.AudioTestUtil.FedSource;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.MultiChannelAudioChunk;
import com.ixnotec.dragon.toolkit.audio.pipes.SseInitParam;
import com.ixnotec.dragon.toolkit.audio.pipes.SsePipe;
import com.ixnotec.dragon.toolkit.audio.pipes.VoconSsePipe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Speech signal enhancement through the native stand-in, which passes the microphone signal on.
 */
@RunWith(RobolectricTestRunner.class)
public class SseTest {
    private final Application _app = RuntimeEnvironment.getApplication();

    @Test
    public void ssePipeEnhancesTwoMicrophoneAudioAndSseReportsItsConfiguration() {
        short[] mic = AudioTestUtil.tone(640, 16000, 300, 4000);
        short[] second = AudioTestUtil.tone(640, 16000, 700, 2000);
        FedSource<MultiChannelAudioChunk> source = new FedSource<MultiChannelAudioChunk>(AudioType.PCM_16k);
        // Two microphones with PIC switched on; the last two arguments are passed as null.
        SsePipe pipe = new SsePipe(_app, new SseInitParam.Builder().setMicrophoneNumber(2).setPicOnOff(true).build(), null, null);
        CollectingSink<AudioChunk> sink = new CollectingSink<AudioChunk>();
        pipe.connectAudioSource(source);
        sink.connectAudioSource(pipe);
        // The first channel carries timestamp 1000, which the output chunk must keep.
        source.add(new MultiChannelAudioChunk(new AudioChunk(AudioType.PCM_16k, mic, 1000),
                new AudioChunk(AudioType.PCM_16k, second, 1000)));
        // The output equals the first channel sample for sample, so the second channel does not
        // show up in it.
        assertArrayEquals(mic, sink.samples());
        assertEquals(1000, sink.chunks.get(0).audioTimestamp);

        Sse sse = new Sse(_app);
        // initialize returns a boolean, which must be true before the configuration can be read.
        assertTrue(sse.initialize(AudioType.PCM_16k, new SseInitParam.Builder().setMicrophoneNumber(2)
                .setNrOnOff(false).setVoconASR(true).build(), null, null));
        // 16000 Hz (little endian), 2 channels, echo cancellation only, no .bsd data
        assertArrayEquals(new byte[] {(byte) 0x80, 0x3E, 0, 0, 2, 1, 0, 0}, sse.getVoconConfiguration());
        // Released at the end so the next test starts from a fresh Sse.
        sse.release();
    }

    /** Vocon reads the SSE configuration from the audio type of its source. */
    @Test
    public void voconSsePipeHandsTheVoconConfigurationOnInItsAudioType() {
        FedSource<MultiChannelAudioChunk> source = new FedSource<MultiChannelAudioChunk>(AudioType.PCM_16k);
        VoconSsePipe pipe = new VoconSsePipe(_app);
        CollectingSink<AudioChunk> sink = new CollectingSink<AudioChunk>();
        pipe.connectAudioSource(source);
        sink.connectAudioSource(pipe);
        // 16000 Hz, 1 channel, the default echo cancellation and noise reduction
        byte[] configuration = {(byte) 0x80, 0x3E, 0, 0, 1, 3, 0, 0};
        // The configuration is in the pipe's audio type even before any audio has flowed.
        assertArrayEquals(configuration, pipe.getAudioType().sse);
        source.add(new MultiChannelAudioChunk(new AudioChunk(AudioType.PCM_16k, AudioTestUtil.tone(640, 16000, 300, 4000))));
        // Output chunks carry the same configuration in their own audio type.
        assertArrayEquals(configuration, sink.chunks.get(0).audioType.sse);
    }

    /** 22 kHz audio is processed in blocks of 220 samples whatever AudioType instance it carries. */
    @Test
    public void sseBlocks22kAudioOfAnEqualAudioType() {
        // A new AudioType instance is built here, rather than a shared constant, to check that an
        // equal type is treated as 22 kHz.
        AudioType type22k = new AudioType(AudioType.Encoding.PCM_16, 22050);
        Sse sse = new Sse(_app);
        assertTrue(sse.initialize(type22k, new SseInitParam.Builder().build(), null, null));
        short[] audio = AudioTestUtil.tone(300, 22050, 300, 4000);
        // A single process call returns one block of 220 samples, which must equal the first 220
        // input samples.
        AudioChunk out = sse.process(new MultiChannelAudioChunk(new AudioChunk(type22k, audio)));
        assertArrayEquals(java.util.Arrays.copyOf(audio, 220), out.audioShorts);
        sse.release();
    }
}
