/*
 * Drives SpeechKit against a cloud recognizer that hears a tone as its pitch and a local engine
 * that speaks words as tones. The first test writes a tone file, streams it to the cloud
 * recognizer, then speaks one string with the cloud vocalizer. The second test speaks queued
 * texts, runs a prompt and cancels a text. Each test collects listener events in one list and
 * polls with waitFor until enough have arrived, then checks their order.
 */
package com.ixnotec.dragon.toolkit.speechkit;

import static com.ixnotec.dragon.toolkit.audio.AudioTestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ixnotec.dragon.toolkit.cloudservices.TransactionError;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.CloudRecognitionError;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.CloudRecognitionResult;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.RecogSpec;
import com.ixnotec.dragon.toolkit.core.data.Data;
import com.ixnotec.dragon.toolkit.oem.api.Factory;
import com.ixnotec.dragon.toolkit.oem.api.NMTContext;
import com.ixnotec.dragon.toolkit.vocalizer.VocalizerConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The cloud side is the NMSP stand-in, which hears a tone as its pitch in Hz; the local side is
 * the Vocalizer stand-in, which speaks each word as a tone.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeechKitTest {

    private final Application _app = RuntimeEnvironment.getApplication();

    @Test
    public void cloudRecognizerHearsAFileAndCloudVocalizerSpeaks() throws Exception {
        File file = File.createTempFile("tone", ".pcm");
        FileOutputStream out = new FileOutputStream(file);
        // Traced: 400 ms at 16000 Hz is 6400 tone samples, plus 4800 silent samples for 300 ms,
        // giving 11200 samples or 22400 bytes.
        out.write(toBytes(tone(440, 400), 16000 * 300 / 1000));
        out.close();
        SpeechKit kit = new SpeechKit(new SKCloudConfig("localhost", 4443, "SpeechKitTest", new byte[] {1, 2, 3, 4}, false),
                null, Factory.createNMTContext(_app));
        final List<Object> events = new ArrayList<Object>();

        SKCloudRecognizer recognizer = kit.createCloudRecognizer(new RecogSpec("NVC_ASR_CMD", new Data.Dictionary(),
                "AUDIO_INFO", 10000), SKCloudRecognizer.EndPointerTypes.NONE, file.getPath(), false,
                new SKCloudRecognizer.Listener() {
                    public void onListeningStart(SKCloudRecognizer r) { events.add("start"); }
                    public void onListeningStop(SKCloudRecognizer r) { events.add("stop"); }
                    public void onResult(SKCloudRecognizer r, CloudRecognitionResult result) { events.add(result); }
                    public void onError(SKCloudRecognizer r, CloudRecognitionError error) { events.add(error); }
                });
        recognizer.start();
        // Timing starts only once listening has begun, so the 1.5 s wait covers the whole
        // real-time stream.
        waitFor(() -> events.contains("start"));
        // the file streams in real time: let all of its 700 ms be read
        final long streamed = System.currentTimeMillis() + 1500;
        waitFor(() -> System.currentTimeMillis() > streamed);
        recognizer.stopListening();
        // Three events are expected in order: "start", "stop", then the result or an error.
        waitFor(() -> events.size() == 3);
        // the pitch the stand-in estimates after Speex coding is within 10 Hz of the tone's
        CloudRecognitionResult result = (CloudRecognitionResult) events.get(2);
        // The first transcription is the pitch as text, parsed and allowed a delta of 10.
        assertEquals(440, Integer.parseInt(result.getDictionary().getSequence("transcriptions").getString(0).value), 10);

        // Clearing lets the vocalizer's events be compared as a fresh list.
        events.clear();
        kit.createCloudVocalizer(new SKCloudVocalizer.Listener() {
            public void onSpeakingBegin(SKCloudVocalizer v, Object context) { events.add("begin " + context); }
            public void onSpeakingDone(SKCloudVocalizer v, boolean willSpeakNext, TransactionError error, Object context) {
                events.add("done " + context + " " + error);
            }
        }).speakString("Hi", false, new SKCloudVocalizer.Language("eng-USA"), "hi");
        waitFor(() -> events.size() == 2);
        // The context object "hi" comes back in both callbacks, and a null error marks success.
        assertEquals(Arrays.asList("begin hi", "done hi null"), events);
        kit.release();
    }

    @Test
    public void localVocalizerSpeaksQueuedTextsInTurnAndPromptsFinish() throws Exception {
        NMTContext context = Factory.createNMTContext(_app);
        // the voice model the stand-in engine finds where SpeechKit looks for it
        OutputStream model = Factory.createFileManager(context, ".jpg", "vexpressive", "vexpressive")
                .openFileForWriting("vex_enu_ava_female_full_22khz.dat");
        model.write(1);
        model.close();
        // With no cloud config, only the local vocalizer is set up, for language "enu" and voice
        // "ava".
        SpeechKit kit = new SpeechKit(null, new VocalizerConfig("enu", "ava"), context);
        final List<Object> events = new ArrayList<Object>();
        SKVocalizer vocalizer = kit.createVocalizer(new SKVocalizer.Listener() {
            public void onSpeakingBegin(SKVocalizer v, Object context) { events.add("begin " + context); }
            public void onSpeakingDone(SKVocalizer v, boolean willSpeakNext, boolean error, Object context) {
                events.add("done " + context + " " + willSpeakNext + " " + error);
            }
        });
        vocalizer.speakString("one", "a");
        vocalizer.speakString("two", "b");
        // Each text gives a begin and a done event, so two texts give four; willSpeakNext is true
        // for "a" because "b" is already queued.
        waitFor(() -> events.size() == 4);
        assertEquals(Arrays.asList("begin a", "done a true false", "begin b", "done b false false"), events);

        SKPrompt prompt = kit.createVocalizerPrompt("ready");
        prompt.start(new SKPrompt.Listener() {
            // The prompt passes itself as the source, so the fifth event is the SKPrompt object.
            public void onFinished(SKPrompt source) { events.add(source); }
        });
        waitFor(() -> events.size() == 5);

        // the player of a cancelled text, starting and stopping late, neither reports nor ends the
        // text spoken after it
        events.clear();
        vocalizer.speakString("three", "c");
        vocalizer.cancel();
        vocalizer.speakString("four", "d");
        waitFor(() -> events.contains("done d false false"));
        // The cancelled "c" reports done with error true and never reports begin, and "d" then
        // runs normally.
        assertEquals(Arrays.asList("done c false true", "begin d", "done d false false"), events);
        kit.release();
    }

    public static short[] tone(int hz, int ms) {
        // 16000 samples per second is 16 per millisecond, so 400 ms gives 6400 samples.
        short[] s = new short[16000 * ms / 1000];
        for (int i = 0; i < s.length; i++) {
            // The amplitude of 8000 stays well inside the short range, so the cast never wraps.
            s[i] = (short) (8000 * Math.sin(2 * Math.PI * hz * i / 16000));
        }
        return s;
    }

    /** Little-endian PCM of the samples followed by silence. */
    public static byte[] toBytes(short[] samples, int silentSamples) {
        // Two bytes per sample; the silent tail needs no writes because a new Java array starts
        // zero-filled.
        byte[] b = new byte[(samples.length + silentSamples) * 2];
        for (int i = 0; i < samples.length; i++) {
            // The low byte comes first (little-endian); each cast keeps only the lowest 8 bits.
            b[2 * i] = (byte) samples[i];
            b[2 * i + 1] = (byte) (samples[i] >> 8);
        }
        return b;
    }
}
