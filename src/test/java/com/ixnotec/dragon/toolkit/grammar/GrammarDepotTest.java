/*
 * Builds a GrammarDepot from one English grammar entry and one content manager, then checks that
 * the content's words fill the matching Vocon dynamic slot. It also checks scenario lookup, the
 * accepted checksum of a list with no content manager, the upload statuses reported through a
 * CloudServices instance, and a round trip through toJSON and createFromJSON. The second test
 * builds an NcsGrammarDepot only after its content manager has reported that it is ready. The name
 * "contacts" (or "songs") ties together the content entry, the context's slot list, the dynamic
 * slot and the word slot.
 */
package com.ixnotec.dragon.toolkit.grammar;

import static com.ixnotec.dragon.toolkit.audio.AudioTestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.cloudservices.CloudConfig;
import com.ixnotec.dragon.toolkit.cloudservices.CloudServices;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.AsrSpec;
import com.ixnotec.dragon.toolkit.core.data.Data;

import com.ixnotec.dragon.toolkit.core.Word;
import com.ixnotec.dragon.toolkit.elvis.Constraint;
import com.ixnotec.dragon.toolkit.elvis.WordSlot;
import com.ixnotec.dragon.toolkit.grammar.content.SimpleContentManager;
import com.ixnotec.dragon.toolkit.language.Languages;
import com.ixnotec.dragon.toolkit.oem.api.Factory;
import com.ixnotec.dragon.toolkit.oem.api.FileManager;
import com.ixnotec.dragon.toolkit.vocon.DynamicSlot;
import com.ixnotec.dragon.toolkit.vocon.VoconContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GrammarDepotTest {

    @Test
    public void attachesTheContentWordListsAndSurvivesJson() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FileManager fm = Factory.createFileManager(Factory.createNMTContext(app), ".dat", null, "depot");
        SimpleContentManager contacts = new SimpleContentManager("contacts_cache", fm, true, false, app,
                new Word("Anna", null), new Word("Bob", null));
        // The entry id must match the dynamic slot name below, or the slot would not receive the
        // words.
        GrammarDepot.ContentManagerEntry entry = new GrammarDepot.ContentManagerEntry("contacts", contacts);

        // The context names "contacts" as a slot, the same name the depot uses to find the content
        // manager.
        VoconContext context = VoconContext.createVoconContext("dial.fcf", Collections.singletonList("contacts"));
        com.ixnotec.dragon.toolkit.vocon.Grammar vocon = com.ixnotec.dragon.toolkit.vocon.Grammar.createGrammar(
                Collections.singletonList(context), Collections.singletonList(new DynamicSlot("contacts")));
        WordSlot command = new WordSlot("command");
        command.addWord(new Word("call", null));
        WordSlot names = new WordSlot("contacts");
        // Unlike the command slot, no words are added here; the slot is marked as needing a word
        // list.
        names.setWordListRequired(true);
        Constraint dial = new Constraint("dial");
        // Together these three transitions allow exactly one path: START, then a command word,
        // then a contact, then END.
        dial.addTransition(Constraint.START, "command", 0);
        dial.addTransition("command", "contacts", 0);
        dial.addTransition("contacts", Constraint.END, 0);
        com.ixnotec.dragon.toolkit.elvis.Grammar elvis = com.ixnotec.dragon.toolkit.elvis.Grammar.createGrammar(
                Arrays.asList(command, names), Collections.singletonList(dial));
        // The request carries a single grammar_list entry for the "contacts" list, of type
        // custom_words.
        Data.Dictionary grammarEntry = new Data.Dictionary();
        grammarEntry.put("id", "contacts");
        grammarEntry.put("type", "custom_words");
        Data.Sequence grammarList = new Data.Sequence();
        grammarList.add(grammarEntry);
        Data.Dictionary request = new Data.Dictionary();
        request.put("grammar_list", grammarList);
        Scenario scenario = new Scenario("dial", Collections.singletonList("dial"), Collections.singletonList(context),
                new AsrSpec("NVC_ASR_CMD", null, "REQUEST_INFO", request, "AUDIO_INFO", 5000));
        GrammarDepot depot = new GrammarDepot(Collections.singletonList(new GrammarDepot.GrammarEntry(
                Languages.lookupFromGrammarLanguage("eng-USA"), Collections.singletonList(scenario), elvis, vocon)),
                Collections.singletonList(entry), fm);

        // The order follows the order the words were given to the content manager.
        assertEquals(Arrays.asList("Anna", "Bob"),
                surfaceForms(depot.getVoconGrammar().getDynamicSlotByName("contacts").getWords(true)));
        assertSame(scenario, depot.getScenario("dial"));
        // a list without a content manager has no accepted version
        assertEquals(0, depot.getAcceptedWordListChecksum("news"));

        // A cloud connection is needed only for the upload and clear calls below.
        CloudServices cloud = CloudServices.createCloudServices(Factory.createNMTContext(app), new CloudConfig.Builder(
                "localhost", 4443, "GrammarDepotTest", new byte[] { 7, 7, 7 }, AudioType.PCM_16k, AudioType.PCM_16k)
                .setDeviceId("depot-user").build());
        final List<Integer> statuses = new ArrayList<Integer>();
        GrammarDepot.GrammarUploadListener listener = new GrammarDepot.GrammarUploadListener() {
            public void onComplete(String wordListId, int status) { statuses.add(status); }
        };
        // The first upload sends the current words and reports SUCCESS; the second one below finds
        // nothing new because the depot remembers the accepted version.
        depot.uploadServerWordList("contacts", cloud, false, listener);
        waitFor(() -> statuses.size() == 1);
        assertEquals(GrammarDepot.GrammarUploadStatus.SUCCESS, statuses.get(0).intValue());
        depot.uploadServerWordList("contacts", cloud, false, listener);
        waitFor(() -> statuses.size() == 2);
        assertEquals(GrammarDepot.GrammarUploadStatus.NOTHING_TO_UPLOAD, statuses.get(1).intValue());
        // while the batch runs, a single upload and a clear are refused, and the batch still reports
        depot.uploadServerWordLists(cloud, listener);
        depot.uploadServerWordList("news", cloud, false, listener);
        depot.clearServerWordLists(cloud, listener);
        waitFor(() -> statuses.size() == 5);
        assertEquals(Arrays.asList(GrammarDepot.GrammarUploadStatus.UPLOAD_IN_PROGRESS,
                GrammarDepot.GrammarUploadStatus.UPLOAD_IN_PROGRESS, GrammarDepot.GrammarUploadStatus.SUCCESS),
                statuses.subList(2, 5));
        // Released only after all five statuses have arrived, so no upload is still using it.
        cloud.release();

        // The copy is built with the same file manager and content entry; comparing the JSON text
        // of both checks that nothing is lost in the round trip.
        GrammarDepot copy = GrammarDepot.createFromJSON(depot.toJSON(), fm, entry);
        assertEquals(depot.toJSON().toString(), copy.toJSON().toString());
        assertEquals("eng-USA", copy.getLanguage().getGrammarLanguage());
        contacts.release();
    }

    @Test
    public void ncsDepotCanBeBuiltOnAContentManagerThatIsAlreadyReady() {
        Application app = RuntimeEnvironment.getApplication();
        FileManager fm = Factory.createFileManager(Factory.createNMTContext(app), ".dat", null, "ncsdepot");
        SimpleContentManager songs = new SimpleContentManager("songs_cache", fm, true, false, app, new Word("Help", null));
        final List<Object> ready = new ArrayList<Object>();
        // The listener is registered under the key "GrammarDepot" and collects the manager once
        // its initial sync is done.
        songs.setInitListener("GrammarDepot", new com.ixnotec.dragon.toolkit.grammar.content.ContentManager.SyncListener() {
            public void onDone(com.ixnotec.dragon.toolkit.grammar.content.ContentManager cm) { ready.add(cm); }
        });
        // The depot is built only after this point, which is the case this test covers: a content
        // manager that is already ready.
        waitFor(() -> ready.size() == 1);

        VoconContext context = VoconContext.createVoconContext("play.fcf", Collections.singletonList("songs"));
        NcsScenario scenario = new NcsScenario("play", null, Collections.singletonList(context), null);
        // No Elvis grammar is given (null); only the Vocon grammar with the "songs" slot is used.
        NcsGrammarDepot depot = new NcsGrammarDepot(Collections.singletonList(new NcsGrammarDepot.GrammarEntry(
                Languages.lookupFromGrammarLanguage("eng-GBR"), Collections.singletonList(scenario), null,
                com.ixnotec.dragon.toolkit.vocon.Grammar.createGrammar(Collections.singletonList(context),
                        Collections.singletonList(new DynamicSlot("songs"))))),
                Collections.singletonList(new NcsGrammarDepot.ContentManagerEntry("songs", songs)), fm);
        assertEquals(Arrays.asList("Help"),
                surfaceForms(depot.getVoconGrammar().getDynamicSlotByName("songs").getWords(true)));
        // "albums" has no content manager, so its accepted checksum is 0.
        assertEquals(0, depot.getAcceptedWordListChecksum("albums"));
        songs.release();
    }

    /**
     * Drains the iterator and keeps only each word's surface form, in iteration order.
     */
    private static List<String> surfaceForms(DynamicSlot.WordIterator words) {
        List<String> forms = new ArrayList<String>();
        while (words.hasNext()) {
            forms.add(words.getNext().getWord().getSurfaceForm());
        }
        return forms;
    }
}
