package com.ixnotec.dragon.toolkit.hybrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.ixnotec.dragon.toolkit.audio.AudioTestUtil.waitFor;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSink;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.cloudservices.CloudConfig;
import com.ixnotec.dragon.toolkit.cloudservices.CloudServices;
import com.ixnotec.dragon.toolkit.cloudservices.vocalizer.TtsSpec;
import com.ixnotec.dragon.toolkit.core.data.Data;
import com.ixnotec.dragon.toolkit.oem.api.Factory;
import com.ixnotec.dragon.toolkit.oem.api.FileManager;
import com.ixnotec.dragon.toolkit.oem.api.NMTContext;
import com.ixnotec.dragon.toolkit.vocalizer.Vocalizer;
import com.ixnotec.dragon.toolkit.vocalizer.VocalizerConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The cloud is the NMSP stand-in, which speaks each character as 80 ms of audio and refuses a text
 * without any; the local vocalizer is the Vocalizer stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class HybridVocalizerTest {

    /**
     * A plain-text TTS request body carrying the given input.
     */
    private static Data.Dictionary text(String text) {
        Data.Dictionary dict = new Data.Dictionary();
        dict.put("tts_type", "text");
        dict.put("tts_input", text);
        return dict;
    }

    /**
     * The cloud text goes in the TtsSpec; the local text is a separate dictionary, so the two can
     * differ.
     */
    private static HybridTtsSpec spec(String cloudText, String localText) {
        return new HybridTtsSpec(new TtsSpec("NVC_TTS_CMD", new Data.Dictionary(), "TEXT_TO_READ", text(cloudText),
                AudioType.SPEEX_WB), text(localText));
    }

    /** Collects the samples of a source until it closes; the count is -1 until then. */
    private static final class Collector extends AudioSink<AudioChunk> {
        /**
         * Stays 0 until chunks arrive; only the closed flag shows that the source has finished.
         */
        int samples;
        boolean closed;

        Collector() {
            super(null);
        }

        public void chunksAvailable(AudioSource<AudioChunk> source) {
            for (AudioChunk chunk : source.getAllAudioChunksForSink(this)) {
                // Counts 16-bit samples, not chunks, so chunk sizes do not matter.
                samples += chunk.audioShorts.length;
            }
        }

        public void framesDropped(AudioSource<AudioChunk> source) {
        }

        public void sourceClosed(AudioSource<AudioChunk> source) {
            closed = true;
        }
    }

    @Test
    public void cloudSpeaksFirstAndLocalTakesOverOnACloudError() throws Exception {
        NMTContext context = Factory.createNMTContext(RuntimeEnvironment.getApplication());
        FileManager fileManager = Factory.createFileManager(context, ".dat", null, "vocalizer");
        // A one-byte voice file under the name the Vocalizer loads for enu and ava.
        OutputStream model = fileManager.openFileForWriting("vex_enu_ava_female_full_22khz.dat");
        model.write(1);
        model.close();
        CloudServices cloud = CloudServices.createCloudServices(context, new CloudConfig.Builder("localhost", 4443,
                "HybridTest", new byte[] {1, 2, 3, 4}, AudioType.SPEEX_WB, AudioType.SPEEX_WB, false).build());
        Vocalizer local = Vocalizer.createVocalizer(fileManager);
        local.load(new VocalizerConfig("enu", "ava"));
        HybridVocalizer vocalizer = new HybridVocalizer(local, cloud);
        final List<Object> events = new ArrayList<Object>();
        HybridVocalizer.Listener listener = new HybridVocalizer.Listener() {
            public void onSuccess(boolean fromCloud) { events.add(fromCloud ? "cloud" : "local"); }
            public void onError(HybridTtsError error) { events.add(error); }
        };

        final Collector fromCloud = new Collector();
        fromCloud.connectAudioSource(vocalizer.generateTts(spec("Hello", "Hello"), listener));
        final Collector fromLocal = new Collector();
        // The cloud refuses this blank text, so the local vocalizer speaks "Hello" instead and
        // reports "local".
        fromLocal.connectAudioSource(vocalizer.generateTts(spec(" ", "Hello"), listener));
        // Both success events and both closed sources are needed: a success can arrive before the
        // last audio.
        waitFor(() -> events.size() == 2 && fromCloud.closed && fromLocal.closed);

        // The test expects the cloud request's success to be reported first.
        assertEquals("cloud", events.get(0));
        assertEquals("local", events.get(1));
        // 5 characters of 80 ms at 16 kHz
        assertEquals(5 * 1280, fromCloud.samples);
        assertTrue(fromLocal.samples > 0);

        // A late callback of a cancelled request does not end the next one.
        events.clear();
        vocalizer.generateTts(spec("Hello", "Hello"), listener);
        vocalizer.cancelTts();
        final Collector next = new Collector();
        // No cloud spec: only the local vocalizer can speak this one.
        next.connectAudioSource(vocalizer.generateTts(new HybridTtsSpec(null, text("Hi")), listener));
        waitFor(() -> next.closed && events.size() == 2);
        // The cancelled request reports an error before the next request succeeds locally; that
        // late report must not end the next one.
        assertTrue(events.get(0) instanceof HybridTtsError);
        assertEquals("local", events.get(1));
        assertTrue(next.samples > 0);
        cloud.release();
    }
}
