package com.ixnotec.dragon.toolkit.hybrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static com.ixnotec.dragon.toolkit.audio.AudioTestUtil.toneBursts;
import static com.ixnotec.dragon.toolkit.audio.AudioTestUtil.waitFor;

import android.app.Application;

import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.sources.BurstFileRecorderSource;
import com.ixnotec.dragon.toolkit.cloudservices.CloudConfig;
import com.ixnotec.dragon.toolkit.cloudservices.CloudServices;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.AsrSpec;
import com.ixnotec.dragon.toolkit.core.data.Data;
import com.ixnotec.dragon.toolkit.grammar.Scenario;
import com.ixnotec.dragon.toolkit.oem.api.Factory;
import com.ixnotec.dragon.toolkit.oem.api.FileManager;
import com.ixnotec.dragon.toolkit.oem.api.NMTContext;
import com.ixnotec.dragon.toolkit.recognition.CloudInterpreter;
import com.ixnotec.dragon.toolkit.recognition.InterpretedRecognition;
import com.ixnotec.dragon.toolkit.recognition.VoconInterpreter;
import com.ixnotec.dragon.toolkit.vocon.VoconConfig;
import com.ixnotec.dragon.toolkit.vocon.VoconContext;
import com.ixnotec.dragon.toolkit.vocon.VoconError;
import com.ixnotec.dragon.toolkit.vocon.VoconRecognizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Vocon (native stand-in) hears one word per burst of speech, about 60 ms per letter, and leaves
 * open speech "<...>" to the cloud (NMSP stand-in), which hears each burst as its pitch in Hz.
 */
@RunWith(RobolectricTestRunner.class)
public class HybridRecognizerTest {

    @Test
    public void cloudFillsTheOpenSlotOfTheVoconPhraseAndTheResultSurvivesJson() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NMTContext context = Factory.createNMTContext(app);
        FileManager fm = Factory.createFileManager(context, ".dat", null, "vocon");
        // The VoconConfig below names these two files; a short text is enough content for them.
        write(fm, "acmod3_900_enu_gen_car_f16.dat", "model");
        write(fm, "clc_enu_cmd.dat", "clc");
        // <main> is either "open" with an <app> or <name>. <name> is open speech <...>, which
        // Vocon cannot fill and leaves to the cloud.
        write(fm, "cmd.bnf", "#BNF+EMV2.1;\n!grammar cmd;\n!start <main>;\n"
                + "<main>: open <app> | <name>;\n<app>: calendar | radio;\n<name>: <...>;\n");
        final List<Object> events = new ArrayList<Object>();
        VoconRecognizer vocon = VoconRecognizer.createVoconRecognizer(fm);
        vocon.initialize(new VoconConfig("acmod3_900_enu_gen_car_f16.dat", "clc_enu_cmd.dat"), "cmdstate",
                new VoconRecognizer.InitializeListener() {
                    public void onLoaded(VoconRecognizer r, boolean success) { events.add(success); }
                });
        // Compilation waits for initialization: events index 0 is the flag, index 1 the compiled
        // name or an error.
        waitFor(() -> events.size() == 1);
        vocon.compileBnfContext("cmd", new VoconRecognizer.CompileListener() {
            public void onComplete(String name) { events.add(name); }
            public void onError(VoconError error) { events.add(error); }
        });
        waitFor(() -> events.size() == 2);
        VoconContext voconContext = VoconContext.createVoconContext("cmd.fcf", Collections.<String>emptyList());

        CloudServices cloud = CloudServices.createCloudServices(context, new CloudConfig.Builder("localhost", 4443,
                "HybridTest", new byte[] {1, 2, 3, 4}, AudioType.SPEEX_WB, AudioType.SPEEX_WB, false).build());
        Scenario scenario = new Scenario("call", null, Collections.singletonList(voconContext),
                new AsrSpec("NVC_ASR_CMD", null, "REQUEST_INFO", new Data.Dictionary(), "AUDIO_INFO", 10000));

        // Drops the setup events, so from here the list only counts recognition reports.
        events.clear();
        // a name: three bursts of a 440 Hz tone, which no "open <app>" phrase fits
        BurstFileRecorderSource audio = toneBursts(300, 200, 300);
        HybridRecognizer hybrid = HybridRecognizer.createHybridRecognizer(vocon, cloud);
        HybridRecognizer.Listener listener = new HybridRecognizer.Listener() {
            public void onStartOfSpeech() { }
            public void onEndOfSpeech() { }
            public void onResult(HybridRecognitionResult result) { events.add(result); }
            public void onError(HybridRecognitionError error) { events.add(error); }
        };
        // a cancelled recognition reports nothing
        BurstFileRecorderSource cancelled = toneBursts(300);
        // The same listener as the real run below, so any report from the cancelled run would be
        // seen there.
        hybrid.startRecognition(cancelled, scenario, new VoconInterpreter(), new CloudInterpreter(null),
                new HybridRecognitionCombiner(), listener);
        cancelled.startRecording();
        hybrid.cancel();
        // waitFor on the clock acts as a one-second pause for late reports of the cancelled run.
        final long settle = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > settle);
        assertEquals(events.toString(), 0, events.size());
        // A fresh source: the cancelled one is not reused.
        hybrid.startRecognition(audio, scenario, new VoconInterpreter(), new CloudInterpreter(null),
                new HybridRecognitionCombiner(), listener);
        audio.startRecording();
        waitFor(() -> !events.isEmpty());

        // Vocon hears the open slot <name> of <main> (second best: "open" and the rule <app>); the
        // cloud fills it: each burst heard as its pitch, within 10 Hz of the tone's after Speex coding.
        HybridRecognitionResult result = (HybridRecognitionResult) events.get(0);
        InterpretedRecognition.Choice local = result.getLocalResult().getFirstChoice();
        // The best local choice is the bare open slot; its <name> phrase is unrecognized, left for
        // the cloud.
        assertEquals("<...>", local.toString());
        assertFalse(local.getPhrase("name").isRecognized());
        assertEquals("open calendar", result.getLocalResult().getChoice(1).toString());
        InterpretedRecognition.Choice heard = result.getResult().getFirstChoice();
        // The combined choice keeps the local rule type "main" but takes its words from the remote
        // result.
        assertEquals("main", heard.getRecognitionType());
        assertEquals(result.getRemoteResult().getFirstChoice().toString(), heard.toString());
        String[] words = heard.toString().split(" ");
        assertEquals(3, words.length);
        // One word per burst, each a pitch within 10 Hz of 440.
        for (String word : words) {
            assertEquals(440, Integer.parseInt(word), 10);
        }
        // The result must compare equal after a JSON round trip.
        assertEquals(result, HybridRecognitionResult.createFromJSON(result.toJSON()));
        cloud.release();
        // released before the test ends, so no later test finds Vocon's shared worker thread held
        events.clear();
        vocon.release(new VoconRecognizer.ReleaseListener() {
            public void onReleased(VoconRecognizer r) { events.add(r); }
        });
        waitFor(() -> !events.isEmpty());
    }

    private static void write(FileManager fm, String name, String text) throws Exception {
        FileOutputStream out = fm.openFileForWriting(name);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

}
