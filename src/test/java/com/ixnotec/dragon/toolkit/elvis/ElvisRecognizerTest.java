/*
 * Tests ElvisRecognizer: initialize from a model file name, load grammars built from word slots
 * and constraints, recognize tone bursts, and release. One test shows that a word's spoken form,
 * not its surface form, decides recognition, and that the word id comes back in the result.
 * Another shows that removing a word from content behind an update-mode slot and reloading the
 * same grammar stops that word being recognized. The last shows that releasing stops the
 * recognizer's worker thread. Helpers wrap each asynchronous call and wait on its callback.
 */
package com.ixnotec.dragon.toolkit.elvis;

import static com.ixnotec.dragon.toolkit.audio.AudioTestUtil.toneBursts;
import static com.ixnotec.dragon.toolkit.audio.AudioTestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.ixnotec.dragon.toolkit.audio.sources.BurstFileRecorderSource;
import com.ixnotec.dragon.toolkit.core.Word;
import com.ixnotec.dragon.toolkit.core.WordList;
import com.ixnotec.dragon.toolkit.grammar.content.SimpleContentManager;
import com.ixnotec.dragon.toolkit.oem.api.Factory;
import com.ixnotec.dragon.toolkit.oem.api.FileManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Elvis through the native stand-in: the constraint "command contact" over two word slots; each
 * burst of speech is one word, lasting about 60 ms per letter of its spoken form.
 */
@RunWith(RobolectricTestRunner.class)
public class ElvisRecognizerTest {
    private FileManager _fm;

    @Before
    public void setUp() throws Exception {
        _fm = Factory.createFileManager(Factory.createNMTContext(RuntimeEnvironment.getApplication()), ".dat", null, "elvis");
        // An empty file with the model name is created before each test because initialize below
        // is given that name.
        _fm.openFileForWriting("lvr_enus_high_16k.bin").close();
    }

    @Test
    public void recognizesAMemberOfEachSlotOfTheConstraint() {
        ElvisRecognizer recognizer = initialized(new ArrayList<Object>());

        WordSlot command = new WordSlot("command");
        command.addWord(new Word("call", null));
        command.addWord(new Word("text", null));
        WordSlot contact = new WordSlot("contact", WordSlot.Types.WORDSLOT_NAME);
        // Word ids 7 and 8 come back in the result's wordIds; "Dr. Who" is heard through its
        // spoken form as two bursts.
        contact.addWord(new Word(7, "Al", null));
        contact.addWord(new Word(8, "Dr. Who", "doctor who"));
        Constraint constraint = new Constraint("dial");
        // The transitions run START, command, contact, END, so the constraint takes one word from
        // each slot in that order.
        constraint.addTransition(Constraint.START, "command", 0);
        constraint.addTransition("command", "contact", 0);
        constraint.addTransition("contact", Constraint.END, 0);
        load(recognizer, Grammar.createGrammar(Arrays.asList(command, contact), Collections.singletonList(constraint)));

        // "call" (240 ms), then "doctor" (360 ms) and "who" (180 ms): the spoken form decides.
        ElvisNbestList.Entry best = recognize(recognizer, "dial", toneBursts(240, 360, 180));
        assertEquals("dial", best.getConstraint());
        assertEquals(2, best.getWords().size());
        assertEquals("call", best.getWords().get(0).surfaceForm);
        assertEquals("contact", best.getWords().get(1).wordSlot);
        assertEquals("Dr. Who", best.getWords().get(1).surfaceForm);
        // The second word's first id is the 8 given to the "Dr. Who" word.
        assertEquals(8, best.getWords().get(1).wordIds[0]);
        release(recognizer);
    }

    @Test
    public void wordRemovedFromTheWordListOfAnUpdateSlotIsNoLongerRecognized() {
        ElvisRecognizer recognizer = initialized(new ArrayList<Object>());
        SimpleContentManager content = new SimpleContentManager("commands", _fm, true, false,
                RuntimeEnvironment.getApplication(), new Word("call", null), new Word("message", null));
        // The word list is filled asynchronously, so the test waits until its full iterator counts
        // both words.
        final WordList list = content.createWordList(_fm, "commands.lst", false);
        waitFor(() -> list.getFullIterator().getCount() == 2);
        // The slot takes its words from the attached list and rebuilds in update mode, so a later
        // load of the same grammar applies changes to that list.
        WordSlot command = new WordSlot("command", WordSlot.Types.WORDSLOT_DEFAULT, WordSlot.RebuildModes.WORDSLOT_REBUILD_UPDATE);
        command.attachWordList(list);
        Constraint constraint = new Constraint("say");
        constraint.addTransition(Constraint.START, "command", 0);
        constraint.addTransition("command", Constraint.END, 0);
        Grammar grammar = Grammar.createGrammar(Collections.singletonList(command), Collections.singletonList(constraint));
        load(recognizer, grammar);

        content.removeContent(new Word("message", null));
        // The modified iterator must report the one removal before the reload, or the second load
        // would not see the change.
        waitFor(() -> list.getModifiedIterator().getCount() == 1);
        load(recognizer, grammar);
        // "message" (7 letters, 420 ms): only "call" is left to hear
        assertEquals("call", recognize(recognizer, "say", toneBursts(420)).getWords().get(0).surfaceForm);
        // The content manager is released before the recognizer.
        content.release();
        release(recognizer);
    }

    private static void load(ElvisRecognizer recognizer, Grammar grammar) {
        final List<Object> events = new ArrayList<Object>();
        recognizer.loadGrammar(grammar, new ElvisRecognizer.RebuildListener() {
            public void onComplete(Grammar g, List<SkippedWord> skipped) { events.add(g); }
            public void onError(ElvisError error) { events.add(error); }
        });
        waitFor(() -> !events.isEmpty());
        assertTrue(events.get(0) instanceof Grammar);
    }

    private static ElvisNbestList.Entry recognize(ElvisRecognizer recognizer, String constraint, BurstFileRecorderSource source) {
        final List<Object> results = new ArrayList<Object>();
        // Only the named constraint is made active before recognition starts.
        recognizer.setActiveConstraintNames(Collections.singletonList(constraint));
        recognizer.startRecognition(source, null, new ElvisRecognizer.ResultListener() {
            public void onResult(ElvisResult result) { results.add(result); }
            public void onError(ElvisError error) { results.add(error); }
        });
        source.startRecording();
        waitFor(() -> !results.isEmpty());
        // Returns the top choice of the first callback; an error there fails the test through the
        // cast.
        return ((ElvisResult) results.get(0)).getChoiceList().get(0);
    }

    /** released before the test ends, so no later test finds the shared worker thread held */
    private static void release(ElvisRecognizer recognizer) {
        final List<Object> events = new ArrayList<Object>();
        recognizer.release(new ElvisRecognizer.ReleaseListener() {
            public void onReleased(ElvisRecognizer r) { events.add(r); }
        });
        waitFor(() -> !events.isEmpty());
    }

    @Test
    public void releaseWithListenerStopsTheSharedWorkerThread() {
        final List<Object> events = new ArrayList<Object>();
        ElvisRecognizer recognizer = initialized(events);
        recognizer.release(new ElvisRecognizer.ReleaseListener() {
            public void onReleased(ElvisRecognizer r) { events.add(r); }
        });
        // events holds the initialize result and the release callback. The wait also needs every
        // live thread named after ElvisRecognizerImpl to be gone.
        waitFor(() -> events.size() == 2 && workerThreads() == 0);
    }

    private ElvisRecognizer initialized(final List<Object> events) {
        ElvisRecognizer recognizer = ElvisRecognizer.createElvisRecognizer(_fm);
        // The listener is the same list the caller passes in, so its first entry is always the
        // initialize result.
        recognizer.initialize(new ElvisConfig("lvr_enus_high_16k.bin"), "dialstate", new ElvisRecognizer.InitializeListener() {
            public void onLoaded(ElvisRecognizer r, boolean success) { events.add(success); }
        });
        waitFor(() -> events.size() == 1);
        assertEquals(Boolean.TRUE, events.get(0));
        return recognizer;
    }

    private static int workerThreads() {
        int n = 0;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Worker threads are recognized only by an exact name match with ElvisRecognizerImpl's
            // class name.
            if (t.isAlive() && t.getName().equals(ElvisRecognizerImpl.class.getName())) n++;
        }
        return n;
    }

}
