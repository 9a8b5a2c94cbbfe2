/*
 * Tests the EdrRecognizer lifecycle: initialize with a language, load a user vocabulary built from
 * a word set, recognize synthetic PCM fed through a BurstFileRecorderSource, and release. A second
 * test shows that only one instance loads. A later instance is redirected to the owner through
 * onInstanceAlreadyLoaded and gets errors at once when used. After the redirected instance is
 * released, a new one is still sent to the first. Helpers build tone and silence, join them and
 * turn samples into little-endian 16-bit bytes.
 */
package com.ixnotec.dragon.toolkit.edr;

import static com.ixnotec.dragon.toolkit.audio.AudioTestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.sources.BurstFileRecorderSource;
import com.ixnotec.dragon.toolkit.core.Word;
import com.ixnotec.dragon.toolkit.grammar.content.SimpleContentManager;
import com.ixnotec.dragon.toolkit.oem.api.Factory;
import com.ixnotec.dragon.toolkit.oem.api.FileManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Dictation with the embedded recognizer, through the native stand-in: each speech burst of the
 * audio becomes the vocabulary word whose position is the burst length in tenths of a second.
 */
@RunWith(RobolectricTestRunner.class)
public class EdrRecognizerTest {
    private Application _app;
    private FileManager _fileManager;

    @Before
    public void setUp() {
        _app = RuntimeEnvironment.getApplication();
        // The same file manager serves the recognizer, the content manager and the word set.
        _fileManager = Factory.createFileManager(Factory.createNMTContext(_app), ".dat", null, "edr");
    }

    @Test
    public void dictatesWordsOfTheUserVocabulary() {
        final List<Object> events = new ArrayList<Object>();
        EdrRecognizer recognizer = EdrRecognizer.createEdrRecognizer(_fileManager);
        EdrConfig config = EdrConfig.createEdrConfig();
        config.setParam(EdrConfig.LANGUAGE_CODE_TO_LOAD, "eng-USA");
        recognizer.initialize(config, new EdrRecognizer.InitializeListener() {
            public void onLoaded(EdrRecognizer r, boolean loaded) { events.add(loaded); }
            public void onInstanceAlreadyLoaded(EdrRecognizer n, EdrRecognizer t) { events.add(t); }
        });
        // initialize answers with exactly one callback; TRUE means this instance loaded the
        // language.
        waitFor(() -> events.size() == 1);
        assertEquals(Boolean.TRUE, events.get(0));

        SimpleContentManager colors = new SimpleContentManager("colors_cache", _fileManager, true, false, _app,
                new Word("red", null), new Word("green", null), new Word("blue", null));
        UserVocabulary vocabulary = UserVocabulary.createUserVocabulary();
        vocabulary.addWordSet(WordSet.createWordSet("colors", colors, _fileManager));
        recognizer.loadUserVocabulary(vocabulary, new EdrRecognizer.RebuildListener() {
            public void onComplete(UserVocabulary changed) { events.add(changed); }
            public void onError(EdrError error) { events.add(error); }
        });
        waitFor(() -> events.size() == 2);
        // onComplete hands back the very vocabulary object that was loaded.
        assertSame(vocabulary, events.get(1));

        // 300 ms of speech, then 100 ms: the third word, then the first.
        short[] audio = concat(tone(16000, 300), silence(16000, 400), tone(16000, 100), silence(16000, 400));
        BurstFileRecorderSource source = new BurstFileRecorderSource(AudioType.PCM_16k,
                new ByteArrayInputStream(toBytes(audio)));
        final List<EdrResult> results = new ArrayList<EdrResult>();
        recognizer.startRecognition(source, null, new EdrRecognizer.RecognitionListener() {
            public void onResult(EdrResult result) { results.add(result); }
            public void onError(EdrError error) { events.add(error); }
        });
        source.startRecording();
        // Recognition may report several results; the wait ends only once the last one is flagged
        // as the end of recognition.
        waitFor(() -> !results.isEmpty() && results.get(results.size() - 1).isAtEndOfRecognition());

        // Two results arrive, and the first is an N-best list of three choices whose best one
        // names both bursts in order.
        assertEquals(2, results.size());
        EdrResult nBest = results.get(0);
        assertEquals(3, nBest.getChoiceCount());
        assertEquals("blue red", nBest.getChoiceAtIndex(0));
        assertEquals("red green", nBest.getChoiceAtIndex(1));
        // The events list still holds only its two setup entries, so no error was reported during
        // recognition.
        assertEquals(2, events.size());

        release(recognizer);
    }

    @Test
    public void secondRecognizerIsRedirectedAndWrongAudioIsRefused() throws InterruptedException {
        final List<Object> events = new ArrayList<Object>();
        EdrRecognizer first = EdrRecognizer.createEdrRecognizer(_fileManager);
        EdrRecognizer second = EdrRecognizer.createEdrRecognizer(_fileManager);
        EdrConfig config = EdrConfig.createEdrConfig();
        config.setParam(EdrConfig.LANGUAGE_CODE_TO_LOAD, "eng-USA");
        EdrRecognizer.InitializeListener listener = new EdrRecognizer.InitializeListener() {
            public void onLoaded(EdrRecognizer r, boolean loaded) { events.add(loaded); }
            public void onInstanceAlreadyLoaded(EdrRecognizer n, EdrRecognizer t) { events.add(t); }
        };
        // Both initialize with the same config. One reports TRUE and the other reports the owner
        // through onInstanceAlreadyLoaded. Since their order is not fixed, contains is used.
        first.initialize(config, listener);
        second.initialize(config, listener);
        waitFor(() -> events.size() == 2);
        assertTrue(events.contains(Boolean.TRUE));
        assertTrue(events.contains(first));

        // 8 kHz audio is refused: the recognizer reports an EdrError, the third event, rather than
        // a result.
        BurstFileRecorderSource source = new BurstFileRecorderSource(AudioType.PCM_8k,
                new ByteArrayInputStream(toBytes(tone(8000, 100))));
        first.startRecognition(source, null, new EdrRecognizer.RecognitionListener() {
            public void onResult(EdrResult result) { events.add(result); }
            public void onError(EdrError error) { events.add(error); }
        });
        waitFor(() -> events.size() == 3);
        assertTrue(events.get(2) instanceof EdrError);

        // The redirected recognizer has no native recognizer: start and cancel fail at once
        // instead of blocking the caller, and releasing it leaves the first one the owner.
        final BurstFileRecorderSource source16k = new BurstFileRecorderSource(AudioType.PCM_16k,
                new ByteArrayInputStream(toBytes(tone(16000, 100))));
        // The calls run on their own thread, so a blocking call shows up as a thread still alive
        // after the 5 s join rather than as a hung test.
        Thread caller = new Thread(() -> {
            second.startRecognition(source16k, null, new EdrRecognizer.RecognitionListener() {
                public void onResult(EdrResult result) { events.add(result); }
                public void onError(EdrError error) { events.add(error); }
            });
            second.cancelRecognition();
        });
        caller.start();
        caller.join(5000);
        assertFalse(caller.isAlive());
        waitFor(() -> events.size() == 4);
        assertTrue(events.get(3) instanceof EdrError);
        release(second);
        // Even after the second is released, a fresh recognizer is redirected to first, which
        // stays the owner.
        EdrRecognizer.createEdrRecognizer(_fileManager).initialize(config, listener);
        waitFor(() -> events.size() == 5);
        assertSame(first, events.get(4));

        release(first);
    }

    /**
     * Waits for the release callback so the native state is free before the next test.
     */
    private static void release(EdrRecognizer recognizer) {
        final List<EdrRecognizer> released = new ArrayList<EdrRecognizer>();
        recognizer.release(new EdrRecognizer.ReleaseListener() {
            public void onRelease(EdrRecognizer r) { released.add(r); }
        });
        waitFor(() -> !released.isEmpty());
        assertNotNull(released.get(0));
    }

    /**
     * Builds a 440 Hz sine of amplitude 8000, well inside the short range; the length is rate
     * times ms over 1000, so 100 ms at 16 kHz gives 1600 samples.
     */
    static short[] tone(int rate, int ms) {
        short[] s = new short[rate * ms / 1000];
        for (int i = 0; i < s.length; i++) {
            s[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate));
        }
        return s;
    }

    static short[] silence(int rate, int ms) {
        // A new short array is all zeros, which is silence of the same length formula.
        return new short[rate * ms / 1000];
    }

    /**
     * The first pass sums the lengths to size the result; the second copies the parts in argument
     * order.
     */
    static short[] concat(short[]... parts) {
        int n = 0;
        for (short[] p : parts) n += p.length;
        short[] all = new short[n];
        int at = 0;
        for (short[] p : parts) {
            System.arraycopy(p, 0, all, at, p.length);
            at += p.length;
        }
        return all;
    }

    /**
     * Each sample becomes two bytes, low byte first (little-endian); for example, -1 becomes 0xFF,
     * 0xFF.
     */
    static byte[] toBytes(short[] samples) {
        byte[] b = new byte[samples.length * 2];
        for (int i = 0; i < samples.length; i++) {
            b[2 * i] = (byte) samples[i];
            b[2 * i + 1] = (byte) (samples[i] >> 8);
        }
        return b;
    }
}
