/*
 * Turns cloud recognition results into InterpretedRecognition choices. NLSML XML goes through
 * NcsAsrCloudInterpreter, and a plain list of choices goes through CloudInterpreter. The first
 * test merges the cloud reading into a local choice with HybridRecognitionCombiner. The second
 * runs a full cloud recognition over tone-burst audio and interprets what comes back.
 */
package com.ixnotec.dragon.toolkit.recognition;

import static com.ixnotec.dragon.toolkit.audio.AudioTestUtil.toneBursts;
import static com.ixnotec.dragon.toolkit.audio.AudioTestUtil.waitFor;
import static org.junit.Assert.assertEquals;

import com.ixnotec.dragon.toolkit.audio.sources.BurstFileRecorderSource;
import com.ixnotec.dragon.toolkit.cloudservices.CloudTestSupport;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.CloudRecognitionError;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.CloudRecognitionResult;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.CloudRecognizer;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.RecogSpec;
import com.ixnotec.dragon.toolkit.core.data.Data;
import com.ixnotec.dragon.toolkit.hybrid.HybridRecognitionCombiner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InterpretersTest {

    /**
     * Builds a one-word mutable list whose text and its second form are the same string, with zero
     * timings and no extra data.
     */
    private static List<InterpretedRecognition.Word> words(String text) {
        return new ArrayList<InterpretedRecognition.Word>(
                Arrays.asList(new InterpretedRecognition.Word(text, text, null, 0, 0)));
    }

    @Test
    public void cloudSlotFillsTheUnrecognizedLocalPhrase() throws Exception {
        Data.Dictionary nlsmlResult = new Data.Dictionary();
        // The result_format entry tells the interpreter to read the NLSML held under xml_results.
        nlsmlResult.put("result_format", "interp_xml_results");
        nlsmlResult.put("xml_results", "<?xml version=\"1.0\"?><result><interpretation confidence=\"0.9\">"
                + "<alternatives><input type=\"post-itn\"><word start=\"0\" end=\"300\" confidence=\"0.9\">call</word>"
                + "<word start=\"300\" end=\"700\" confidence=\"0.8\">John</word></input></alternatives>"
                + "<details><name confidence=\"0.8\">John</name></details></interpretation></result>");
        InterpretedRecognition cloud = new NcsAsrCloudInterpreter()
                .getInterpretedResult(new CloudRecognitionResult(nlsmlResult));
        // The <name> element under <details> becomes a phrase named "name" in the first choice.
        assertEquals("John", cloud.getFirstChoice().getPhrase("name").toString());
        // a choice parsed from NLSML has no recognition type, and reads back from its JSON
        assertEquals("John", InterpretedRecognition.Choice.createFromJSON(cloud.getFirstChoice().toJSON()).getPhrase("name").toString());

        InterpretedRecognition local = new InterpretedRecognition();
        // The local choice has a placeholder phrase "<...>" named "name", flagged false in its
        // last argument, while the command phrase is flagged true; the combiner is expected to
        // fill the false one from the cloud phrase of the same name.
        local.addChoice("call <...>", "local", 80, Arrays.asList(
                new InterpretedRecognition.Phrase("command", "call", words("call"), null, true),
                new InterpretedRecognition.Phrase("name", "<...>", words("<...>"), null, false)), null);
        InterpretedRecognition combined = new HybridRecognitionCombiner().combine(local, cloud);
        assertEquals("call John", combined.getFirstChoice().toString());
        // The score stays the local 80, not the cloud confidence of 0.9, while only the
        // placeholder text changes.
        assertEquals(80, combined.getFirstChoice().getScore());

        Data.Dictionary choice = new Data.Dictionary();
        choice.put("trans", "call Mary");
        choice.put("score", 60);
        // Without result_format, a result is a sequence of dictionaries, each with a transcription
        // under "trans" and an integer "score", which CloudInterpreter maps one to one onto
        // choices.
        Data.Sequence choices = new Data.Sequence();
        choices.add(choice);
        Data.Dictionary choicesResult = new Data.Dictionary();
        choicesResult.put("choices", choices);
        InterpretedRecognition plain = new CloudInterpreter(null)
                .getInterpretedResult(new CloudRecognitionResult(choicesResult));
        assertEquals("call Mary", plain.getFirstChoice().toString());
        assertEquals(60, plain.getFirstChoice().getScore());
    }

    @Test
    public void cloudNluRecognitionIsInterpretedFromTheAudio() throws Exception {
        final List<Object> out = new ArrayList<Object>();
        BurstFileRecorderSource audio = toneBursts(300, 300);
        CloudRecognizer recognizer = new CloudRecognizer(CloudTestSupport.cloud("nlu-user", false));
        recognizer.startRecognition(new RecogSpec("NCS_NLU_ASR_CMD", new Data.Dictionary(), "AUDIO_INFO", 10000), audio,
                new CloudRecognizer.Listener() {
                    public void onResult(CloudRecognitionResult result) { out.add(result); }
                    public void onError(CloudRecognitionError error) { out.add(error); }
                    public void onTransactionIdGenerated(String id) { }
                });
        // processResult is called before recording starts, so the recognizer is already waiting
        // for a result when audio begins to flow.
        recognizer.processResult();
        audio.startRecording();
        // Exactly one event is expected, either result or error; if an error arrives, the cast
        // below fails with ClassCastException.
        waitFor(() -> out.size() == 1);

        // each 440 Hz burst is a word and a slot, within 10 Hz after coding
        InterpretedRecognition.Choice choice = new NcsAsrCloudInterpreter()
                .getInterpretedResult((CloudRecognitionResult) out.get(0)).getFirstChoice();
        String[] words = choice.toString().split(" ");
        assertEquals(2, words.length);
        // The third argument is the allowed delta, so any pitch from 430 to 450 passes.
        assertEquals(440, Integer.parseInt(words[1]), 10);
        // Each word is also a slot named by its position, so the second word is read back as
        // phrase "word2".
        assertEquals(words[1], choice.getPhrase("word2").toString());
    }
}
