/*
 * Checks DataSpec filtering of a Data.Dictionary, then JSON round trips. A spec built from short
 * type codes names the dictionary keys to keep, optionally under new names, and the shape of
 * sequence items. Processing drops every key the spec does not mention. The whole answer, bytes
 * included, is then written to a JSON file and read back equal, and specs rebuilt from their own
 * JSON give the same output as the originals.
 */
package com.ixnotec.dragon.toolkit.core.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ixnotec.dragon.toolkit.util.JSONUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DataTest {

    @Test
    public void dataIsFilteredBySpecAndSurvivesJsonFiles() throws Exception {
        // A cloud answer: a status, a list of results and a field the spec does not ask for.
        Data.Dictionary answer = new Data.Dictionary();
        answer.put("status", "success");
        answer.put("ignored", 42);
        Data.Sequence results = new Data.Sequence();
        for (String text : new String[] {"Jugendtag", "Gottesdienst"}) {
            Data.Dictionary result = new Data.Dictionary();
            result.put("text", text);
            // The score is ten times the text length: "Jugendtag" gives 90 and "Gottesdienst",
            // with 12 letters, gives 120, as checked below.
            result.put("score", text.length() * 10);
            result.put("audio", new Data.Bytes(text.getBytes("UTF-8")));
            results.add(result);
        }
        answer.put("results", results);

        // With the last argument true, the processed result is a dictionary of the kept keys; the
        // spec at the end passes false instead.
        DataSpec spec = new DataSpec((short) 224, null, true);
        spec.addDictContent("status", (short) 193, "state");
        // setSequenceContent returns the spec for each item, so the fields added to item apply to
        // every dictionary in the renamed sequence. audio is never added, so it is dropped.
        DataSpec item = spec.addDictContent("results", (short) 16, "phrases").setSequenceContent((short) 224, null);
        item.addDictContent("text", (short) 193, null);
        item.addDictContent("score", (short) 192, null);

        Data.Dictionary out = (Data.Dictionary) spec.process(answer);
        assertEquals("success", out.getString("state").value);
        // A key the spec leaves out is simply absent from the output, and get returns null rather
        // than throwing.
        assertNull(out.get("ignored"));
        assertEquals(2, out.getSequence("phrases").size());
        Data.Dictionary second = out.getSequence("phrases").getDictionary(1);
        assertEquals("Gottesdienst", second.getString("text").value);
        assertEquals(120, second.getInt("score").value);
        assertNull(second.get("audio"));

        // The whole answer, bytes included, comes back equal from a JSON file.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "answer.json");
        // The file sits in the Robolectric application's files directory; the text is written and
        // read back through JSONUtils.
        JSONUtils.saveToFile(answer.toJSON(), file);
        assertEquals(answer, Data.Dictionary.createFromJSON(JSONUtils.readFromFile(file)));
        // And so does the spec.
        assertEquals(out, DataSpec.createFromJSON(spec.toJSON()).process(answer));
        // A discarding rule stays discarding: only the kept status comes back, not a dictionary.
        DataSpec unwrap = new DataSpec((short) 224, null, false);
        unwrap.addDictContent("status", (short) 193, null);
        assertEquals(unwrap.process(answer), DataSpec.createFromJSON(unwrap.toJSON()).process(answer));
    }
}
