/*
 * Creates a Vocalizer from a one-byte model file written through FileManager, loads it with a
 * listener, and reads its generated speech through a Sink that collects chunks until the source
 * closes. Word markers and sample counts are checked against spokenSamples, which repeats the
 * engine's timing rule. Other tests check an earcon spliced between spoken parts, a release that
 * stops the worker thread, and the VocalizerImpersonator. Loading must finish before TTS is
 * generated; tearDown releases the vocalizer unless a test has already done so and set it to null.
 */
package com.ixnotec.dragon.toolkit.vocalizer;

import static com.ixnotec.dragon.toolkit.audio.AudioTestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSink;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.TtsMarker;
import com.ixnotec.dragon.toolkit.audio.sources.BurstFileRecorderSource;
import com.ixnotec.dragon.toolkit.oem.api.Factory;
import com.ixnotec.dragon.toolkit.oem.api.FileManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Text to speech with the Vocalizer Expressive engine through the native stand-in, which speaks
 * each word as a tone of 80 ms plus 60 ms per character, followed by a 60 ms pause (250 ms after
 * punctuation), at normal speed.
 */
@RunWith(RobolectricTestRunner.class)
public class VocalizerTest {
    private Vocalizer _vocalizer;
    private final List<Object> _events = new ArrayList<Object>();

    @Before
    public void setUp() throws Exception {
        FileManager fileManager = Factory.createFileManager(
                Factory.createNMTContext(RuntimeEnvironment.getApplication()), ".dat", null, "vocalizer");
        // The model file name must match the language "enu" and voice "ava" that load() asks for;
        // getAvailableModels finds this single file.
        OutputStream model = fileManager.openFileForWriting("vex_enu_ava_female_full_22khz.dat");
        model.write(1);
        model.close();
        _vocalizer = Vocalizer.createVocalizer(Vocalizer.Engine.VOCALIZER_EXPRESSIVE, fileManager);
    }

    @After
    public void tearDown() {
        // The release test sets the field to null after releasing it, so the vocalizer is not
        // released twice.
        if (_vocalizer != null) {
            _vocalizer.release();
        }
    }

    @Test
    public void speaksTextWithOneMarkerPerWord() {
        List<VocalizerModelInfo> models = _vocalizer.getAvailableModels();
        assertEquals(1, models.size());
        assertEquals("ava", models.get(0).voice.name);
        load();
        // The loaded model gives 22050 Hz audio, which the sample arithmetic below assumes.
        assertEquals(22050, _vocalizer.getAudioType().frequency);

        String text = "Hello big world.";
        Sink sink = new Sink();
        // No listener and no tag are passed; the returned source alone delivers the audio.
        sink.connectAudioSource(_vocalizer.generateTts(text, null, null));
        waitFor(() -> sink.closed);

        int samples = 0;
        List<String> marked = new ArrayList<String>();
        for (AudioChunk chunk : sink.chunks) {
            // No chunk may exceed 200 ms, which is 22050 * 200 / 1000 = 4410 samples.
            assertTrue(chunk.audioShorts.length <= 22050 * 200 / 1000);
            samples += chunk.audioShorts.length;
            if (chunk.audioTtsMarkers != null) {
                for (TtsMarker marker : chunk.audioTtsMarkers) {
                    // Markers hold a character start and length into the text, e.g. 0+5 for
                    // "Hello", 6+3 for "big" and 10+6 for "world.".
                    marked.add(text.substring(marker.start, marker.start + marker.len));
                }
            }
        }
        assertEquals(Arrays.asList("Hello", "big", "world."), marked);
        assertEquals(spokenSamples(22050, "Hello", "big", "world."), samples);
    }

    @Test
    public void earconIsPlayedBetweenTheSpokenParts() {
        load();
        // 2205 samples is 100 ms at 22050 Hz.
        short[] beep = new short[2205];
        Arrays.fill(beep, (short) 1000);
        byte[] bytes = new byte[beep.length * 2];
        for (int i = 0; i < beep.length; i++) {
            bytes[2 * i] = (byte) beep[i];
            bytes[2 * i + 1] = (byte) (beep[i] >> 8);
        }
        BurstFileRecorderSource beepSource = new BurstFileRecorderSource(AudioType.PCM_22k, new ByteArrayInputStream(bytes));
        // Recording is started before the source is handed to the earcon source.
        beepSource.startRecording();

        EarconTtsAudioSource source = new EarconTtsAudioSource(_vocalizer.getAudioType());
        Sink sink = new Sink();
        sink.connectAudioSource(source);
        // An escape character followed by \earcon=beep\ marks where the earcon named "beep" is
        // played; the name is looked up in the map.
        source.start(_vocalizer, "Hi\u001b\\earcon=beep\\there",
                Collections.<String, AudioSource<AudioChunk>>singletonMap("beep", beepSource), null);
        waitFor(() -> sink.closed);

        List<Short> all = new ArrayList<Short>();
        for (AudioChunk chunk : sink.chunks) {
            for (short s : chunk.audioShorts) all.add(s);
        }
        int hi = spokenSamples(22050, "Hi");
        // Traced: "Hi" is (80 + 120) * 22.05 = 4410 plus 1323 for the pause, so 5733 samples; the
        // beep must fill positions 5733 through 5733 + 2204.
        assertEquals(hi + beep.length + spokenSamples(22050, "there"), all.size());
        assertEquals(Short.valueOf((short) 1000), all.get(hi));
        assertEquals(Short.valueOf((short) 1000), all.get(hi + beep.length - 1));
    }

    @Test
    public void releaseWithAListenerStopsTheWorkerThread() {
        // The count is taken before release so the test can expect exactly one fewer worker thread
        // afterwards.
        final long running = workerThreads();
        final List<Object> released = new ArrayList<Object>();
        _vocalizer.release(new Vocalizer.ReleaseListener() {
            public void onReleased(Vocalizer vocalizer) { released.add(vocalizer); }
        });
        _vocalizer = null;
        // The wait needs both the listener call and the thread count dropping by one.
        waitFor(() -> !released.isEmpty() && workerThreads() == running - 1);
    }

    @Test
    public void impersonatorCompletesItsTtsJobs() {
        // The impersonator is created with a null argument; it must still load, generate and
        // report success.
        Vocalizer impersonator = new VocalizerImpersonator(null);
        impersonator.load(new VocalizerConfig("enu"));
        impersonator.generateTts("Hi", new Vocalizer.TtsListener() {
            public void ttsGenerationStarted(String text, Object tag, Vocalizer source) { }
            public void ttsGenerationFinished(String text, Object tag, Vocalizer source, boolean ok) { _events.add(ok); }
            public void ttsStreamingFinished(String text, Object tag, Vocalizer source) { }
            public void ttsStreamingStarted(String text, Object tag, Vocalizer source) { }
        }, null);
        waitFor(() -> !_events.isEmpty());
        assertEquals(Boolean.TRUE, _events.get(0));
        impersonator.release();
    }

    private static long workerThreads() {
        long alive = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Worker threads are recognized by a name equal to VocalizerImpl's class name.
            if (thread.getName().equals(VocalizerImpl.class.getName()) && thread.isAlive()) {
                alive++;
            }
        }
        return alive;
    }

    private void load() {
        _vocalizer.load(new VocalizerConfig("enu", "ava"), new Vocalizer.LoadListener() {
            // JUnit gives each test a fresh instance, so _events is empty here and its first entry
            // is this load result.
            public void onLoaded(Vocalizer vocalizer, boolean success) { _events.add(success); }
        });
        waitFor(() -> !_events.isEmpty());
        assertEquals(Boolean.TRUE, _events.get(0));
    }

    /** Samples the stand-in speaks for these words at normal speed. */
    private static int spokenSamples(int rate, String... words) {
        int samples = 0;
        for (String word : words) {
            char last = word.charAt(word.length() - 1);
            // Words ending in . ! ? or , get a 250 ms pause; all others get 60 ms.
            int pause = (last == '.' || last == '!' || last == '?' || last == ',') ? 250 : 60;
            // Traced for "Hello big world." at 22050: 8379+1323, 5733+1323 and 9702+5512 (250 ms
            // truncated from 5512.5) give 31972 samples.
            samples += (80 + 60 * word.length()) * rate / 1000 + pause * rate / 1000;
        }
        return samples;
    }

    private static class Sink extends AudioSink<AudioChunk> {
        final List<AudioChunk> chunks = new ArrayList<AudioChunk>();
        boolean closed;

        Sink() {
            super(null);
        }

        @Override
        public void chunksAvailable(AudioSource<AudioChunk> source) {
            // Takes every chunk queued for this sink, so no chunk is read twice.
            chunks.addAll(source.getAllAudioChunksForSink(this));
        }

        @Override
        public void framesDropped(AudioSource<AudioChunk> source) {
        }

        @Override
        public void sourceClosed(AudioSource<AudioChunk> source) {
            // Leftover chunks are drained before closed is set, so a wait on closed sees the
            // complete audio.
            chunks.addAll(source.getAllAudioChunksForSink(this));
            closed = true;
        }
    }

}
