/*
 * Drives a VoconRecognizer through its asynchronous steps: initialize, compile, grammar load,
 * recognition, wake-up phrase check and release. Every listener callback appends to a shared
 * events list, and each test polls with waitFor until that list reaches the expected size. setUp
 * writes the model, the clc file and a BNF grammar through one FileManager, so initialize and
 * compileBnfContext find them by name. Jobs run one after another on the recognizer's worker,
 * which fixes the event order: the load result is at index 0 and the compiled name at index 1. The
 * last test counts live threads named after VoconRecognizerImpl to check that release stops that
 * worker.
 */
package com.ixnotec.dragon.toolkit.vocon;

import static com.ixnotec.dragon.toolkit.audio.AudioTestUtil.toneBursts;
import static com.ixnotec.dragon.toolkit.audio.AudioTestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioTestUtil.FedSource;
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

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Vocon through the native stand-in: a compiled BNF grammar whose slot is filled from a word list;
 * each burst of speech is one word, lasting about 60 ms per letter.
 */
@RunWith(RobolectricTestRunner.class)
public class VoconRecognizerTest {
    private Application _app;
    /**
     * The FileManager through which setUp writes the data files and the recognizer, word list and
     * content manager read them; it is rebuilt before each test.
     */
    private FileManager _fm;

    @Before
    public void setUp() throws Exception {
        _app = RuntimeEnvironment.getApplication();
        // Every file in these tests goes through this one FileManager, so the names written here
        // are the names the recognizer and the word list later open.
        _fm = Factory.createFileManager(Factory.createNMTContext(_app), ".dat", null, "vocon");
        // These names must match the two passed to VoconConfig in initialized(); the load result
        // reported to onLoaded depends on finding them.
        write("acmod3_900_enu_gen_car_f16.dat", "model");
        write("clc_enu_cmd.dat", "clc");
        // The <contact> slot is the one the first test fills from a word list, and "call
        // Maximilian" follows that branch; "play music" has no slot.
        write("cmd.bnf", "#BNF+EMV2.1;\n!grammar cmd;\n!start <main>;\n<main>: call <contact> | play music;\n");
    }

    /** A recognizer initialized on the test's model and state; whether it loaded goes into events. */
    private VoconRecognizer initialized(final List<Object> events) {
        // initialize returns before onLoaded fires, so callers wait for events to grow; the second
        // test instead relies on its compile job being queued behind the load.
        VoconRecognizer recognizer = VoconRecognizer.createVoconRecognizer(_fm);
        recognizer.initialize(new VoconConfig("acmod3_900_enu_gen_car_f16.dat", "clc_enu_cmd.dat"), "cmdstate",
                new VoconRecognizer.InitializeListener() {
                    // The Boolean lands at index 0 in every test here, because initialized is
                    // called while events is still empty.
                    public void onLoaded(VoconRecognizer r, boolean success) { events.add(success); }
                });
        return recognizer;
    }

    @Test
    public void recognizesPhraseOfGrammarAndWordList() {
        final List<Object> events = new ArrayList<Object>();
        VoconRecognizer recognizer = initialized(events);
        waitFor(() -> events.size() == 1);
        assertEquals(Boolean.TRUE, events.get(0));

        // Compiles the grammar named "cmd" written in setUp; on success that name becomes the
        // second event, on failure the VoconError does.
        recognizer.compileBnfContext("cmd", new VoconRecognizer.CompileListener() {
            public void onComplete(String name) { events.add(name); }
            public void onError(VoconError error) { events.add(error); }
        });
        waitFor(() -> events.size() == 2);
        assertEquals("cmd", events.get(1));

        // The two words differ in length, so their bursts differ in duration: "Al" has 2 letters
        // (about 120 ms) and "Maximilian" has 10 (about 600 ms).
        SimpleContentManager contacts = new SimpleContentManager("contacts_cache", _fm, true, false, _app,
                new Word("Al", null), new Word("Maximilian", null));
        VoconContext context = VoconContext.createVoconContext("cmd.fcf", Collections.singletonList("contact"));
        Grammar grammar = Grammar.createGrammar(Collections.singletonList(context), null);
        // Writes the contacts to contacts.lst through the same FileManager and binds that list to
        // the "contact" slot named in the context above, before the grammar is loaded.
        grammar.attachWordList(contacts.createWordList(_fm, "contacts.lst", false), "contact");
        // The third event must be the Grammar from onComplete, not a VoconError from onError.
        recognizer.loadGrammar(grammar, new VoconRecognizer.RebuildListener() {
            public void onComplete(Grammar g, List<SkippedWord> skipped) { events.add(g); }
            public void onError(VoconError error) { events.add(error); }
        });
        waitFor(() -> events.size() == 3);
        assertTrue(events.get(2) instanceof Grammar);

        // "call" (4 letters, 240 ms), then "Maximilian" (10 letters, 600 ms)
        final List<VoconResult> results = new ArrayList<VoconResult>();
        final List<VoconAudioInfo> levels = new ArrayList<VoconAudioInfo>();
        // The burst lengths follow from 60 ms per letter: 4 × 60 = 240 for "call" and 10 × 60 =
        // 600 for "Maximilian".
        BurstFileRecorderSource source = toneBursts(240, 600);
        recognizer.startRecognition(source, Collections.singletonList(context), null,
                new VoconRecognizer.SignalListener() {
                    public void onUpdate(VoconAudioInfo info) { levels.add(info); }
                    public void onWarning(VoconWarning warning) { }
                },
                new VoconRecognizer.ResultListener() {
                    public void onResult(VoconResult r) { results.add(r); }
                    public void onError(VoconError e) { events.add(e); }
                });
        // Recording starts only after startRecognition has attached the signal and result
        // listeners.
        source.startRecording();
        waitFor(() -> !results.isEmpty());
        // The phrase from toString ends with a space after its last word.
        assertEquals("call Maximilian ", results.get(0).toString());
        // More than one choice means alternatives are listed beside the top phrase.
        assertTrue(results.get(0).getChoiceCount() > 1);

        // The loudest report is a tone at about -15 dBFS over digital silence: negative energy,
        // positive signal-to-noise ratio.
        VoconAudioInfo loudest = levels.get(0);
        // Keeps the report with the highest snrDb instead of the last one, which may fall in
        // silence after the bursts.
        for (VoconAudioInfo info : levels) {
            if (info.snrDb > loudest.snrDb) loudest = info;
        }
        assertTrue(loudest.energyDb < 0 && loudest.snrDb > 10);

        // One phrase of two words and one of a single short word; getPhraseQuality returns an
        // Integer for each phrase checked.
        recognizer.checkWakeupPhrases(Arrays.asList("hello computer", "hi"), new VoconRecognizer.WakeupCheckListener() {
            public void onComplete(WakeupCheckResult result) { events.add(result); }
            public void onError(VoconError error) { events.add(error); }
        });
        // The wake-up result is the fourth event because recognition results and levels went into
        // their own lists, not into events.
        waitFor(() -> events.size() == 4);
        WakeupCheckResult check = (WakeupCheckResult) events.get(3);
        assertEquals(Integer.valueOf(1), check.getPhraseQuality("hello computer"));
        assertEquals(Integer.valueOf(0), check.getPhraseQuality("hi"));
        // released before the test ends, so no later test finds the shared worker thread held
        recognizer.release(new VoconRecognizer.ReleaseListener() {
            public void onReleased(VoconRecognizer r) { events.add(r); }
        });
        waitFor(() -> events.size() == 5);
    }

    @Test
    public void droppedFramesEndTheRecognitionAndFreeTheWorker() {
        final List<Object> events = new ArrayList<Object>();
        // Compile is issued here without waiting for the load; since the worker runs jobs in
        // order, events still begin with TRUE and then "cmd".
        VoconRecognizer recognizer = initialized(events);
        recognizer.compileBnfContext("cmd", new VoconRecognizer.CompileListener() {
            public void onComplete(String name) { events.add(name); }
            public void onError(VoconError error) { events.add(error); }
        });
        waitFor(() -> events.size() == 2);
        // A FedSource lets the test push chunks and then drop the stream by hand, unlike the timed
        // bursts of the first test.
        FedSource<AudioChunk> source = new FedSource<AudioChunk>(AudioType.PCM_16k);
        // The context has an empty slot list and no signal listener is given, so only the result
        // listener reports.
        recognizer.startRecognition(source, Collections.singletonList(VoconContext.createVoconContext("cmd.fcf", new ArrayList<String>())),
                null, null, new VoconRecognizer.ResultListener() {
                    public void onResult(VoconResult r) { events.add(r); }
                    public void onError(VoconError e) { events.add(e.getReasonCode()); }
                });
        // 1600 zero samples at 16 kHz are 100 ms of silence, fed before the drop.
        source.add(new AudioChunk(AudioType.PCM_16k, new short[1600]));
        // No waitFor follows, so the error with reason code 1 must already be delivered when
        // drop() returns, and no result arrives.
        source.drop();
        assertEquals(Arrays.asList(Boolean.TRUE, "cmd", 1), events);
        // the worker no longer waits for audio, so the release job behind it runs
        recognizer.release(new VoconRecognizer.ReleaseListener() {
            public void onReleased(VoconRecognizer r) { events.add(r); }
        });
        // Four events: the three asserted above plus the released recognizer.
        waitFor(() -> events.size() == 4);
    }

    @Test
    public void releaseWithListenerStopsTheSharedWorkerThread() {
        final List<Object> events = new ArrayList<Object>();
        VoconRecognizer recognizer = initialized(events);
        waitFor(() -> events.size() == 1);
        recognizer.release(new VoconRecognizer.ReleaseListener() {
            public void onReleased(VoconRecognizer r) { events.add(r); }
        });
        // Both must hold: the release listener ran and no thread with the worker's name is alive,
        // so the worker was stopped, not merely idle.
        waitFor(() -> events.size() == 2 && workerThreads() == 0);
    }

    /**
     * Counts live threads whose name equals VoconRecognizerImpl's fully qualified class name,
     * which is how the worker thread is found.
     */
    private static int workerThreads() {
        int n = 0;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.isAlive() && t.getName().equals(VoconRecognizerImpl.class.getName())) n++;
        }
        return n;
    }

    /**
     * Writes the text as UTF-8 bytes through _fm, so the file is stored where the recognizer reads
     * its data.
     */
    private void write(String name, String text) throws Exception {
        FileOutputStream out = _fm.openFileForWriting(name);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

}
