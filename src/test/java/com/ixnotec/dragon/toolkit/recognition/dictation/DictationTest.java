/*
 * Builds NLSML-style result XML in memory and checks what DictationResultManager builds from it.
 * DictationResult is tested for alternatives by time span, append and merge. DictationEditBuffer
 * is tested for edits and choices by character offset. InterpretationResult is tested for parsing
 * interpretations, their slots and fill strings. Times are in milliseconds, and edit-buffer
 * positions are character offsets into the current text.
 */
package com.ixnotec.dragon.toolkit.recognition.dictation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.ixnotec.dragon.toolkit.recognition.interpretation.Interpretation;
import com.ixnotec.dragon.toolkit.recognition.interpretation.InterpretationResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DictationTest {

    /** A sentence whose words last 500 ms each. */
    private static String sentence(String... words) {
        // Word times run back to back from 0, so three words get 0–500, 500–1000 and 1000–1500 ms.
        StringBuilder xml = new StringBuilder("<sentence confidence=\"0.9\">");
        long start = 0;
        for (String word : words) {
            xml.append("<word start=\"" + start + "\" end=\"" + (start + 500) + "\" confidence=\"0.8\">" + word + "</word>");
            start += 500;
        }
        return xml.append("</sentence>").toString();
    }

    /**
     * Each sentence is another reading of the same audio: the first is the shown text, and the
     * others supply alternatives for the same time spans.
     */
    private static byte[] results(String... sentences) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><result>");
        for (String sentence : sentences) {
            xml.append(sentence);
        }
        return xml.append("</result>").toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Only the input type attribute varies, so one helper covers both the post-itn and pre-itn
     * forms.
     */
    private static byte[] nlsml(String inputType) {
        return ("<?xml version=\"1.0\"?><result><interpretation confidence=\"0.7\"><alternatives>"
                + "<input type=\"" + inputType + "\"><word start=\"0\" end=\"300\" confidence=\"0.9\">call</word>"
                + "<word start=\"300\" end=\"600\" confidence=\"0.8\">home</word></input>"
                + "</alternatives></interpretation></result>").getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void resultsAlternativesAndEditBuffer() {
        byte[] data = results(sentence("hello", "big", "world"), sentence("hello", "pig", "world"));

        DictationResult result = DictationResultManager.createDictationResult(data);
        assertEquals("hello big world", result.toString());
        // 500–1000 ms is the span of the second word, so the alternatives are "big" from the first
        // sentence and "pig" from the second.
        Alternatives alternatives = result.getAlternatives(500, 1000);
        assertEquals("big", alternatives.getAlternativeAt(0).toString());
        assertEquals("pig", alternatives.getAlternativeAt(1).toString());
        // The appended sentence starts its own times at 0, yet sentence 0 then ends at 2000, so
        // "again" is placed after the existing 1500 ms as 1500–2000.
        result.append(DictationResultManager.createDictationResult(results(sentence("again"))));
        assertEquals("hello big world again", result.toString());
        assertEquals(2000, result.sentenceAt(0).getEndTime());
        // Merging over 500–1000 ms swaps only the word in that span and leaves "again" at the end.
        result.merge(DictationResultManager.createDictationResult(results(sentence("small"))), 500, 1000);
        assertEquals("hello small world again", result.toString());

        DictationEditBuffer buffer = DictationResultManager.createDictationEditBuffer(data, 0);
        assertEquals("hello big world", buffer.toString());
        // Offsets 6–9 cover "big" in "hello big world" (h=0 … o=4, space=5, b=6, g=8, end
        // exclusive at 9).
        AlterChoices choices = buffer.getChoices(6, 9);
        assertArrayEquals(new String[] {"big", "pig"}, choices.toStringArray());
        choices.choose(1);
        // After choose(1) the text reads "hello pig world", so inserting at 0 gives "Say hello pig
        // world".
        buffer.insert(0, "Say ");
        assertEquals("Say hello pig world", buffer.toString());
        // Traced: replacing 4–9 ("hello") with "Hi" gives "Say Hi pig world", delete(0, 4) drops
        // "Say ", and update then sets the whole text to "Hi pig world now".
        buffer.replace(4, 9, "Hi");
        buffer.delete(0, 4);
        buffer.update("Hi pig world now");
        buffer.append(results(sentence("today")));
        assertEquals("Hi pig world now today", buffer.toString());
        // Offsets 3–6 cover "pig" in "Hi pig world now today", which the merged "cat" replaces.
        buffer.merge(results(sentence("cat")), 3, 6);
        assertEquals("Hi cat world now today", buffer.toString());
    }

    @Test
    public void choicesForPartOfAWordHoldThatPartAndPutItBackInPlace() {
        DictationEditBuffer buffer = DictationResultManager.createDictationEditBuffer(
                results(sentence("hello", "big", "world")), 0);
        // Offsets 7–8 are only the "i" of "big", so the single choice holds that letter, and
        // choosing it puts it back with the text unchanged.
        AlterChoices choices = buffer.getChoices(7, 8);
        assertArrayEquals(new String[] {"i"}, choices.toStringArray());
        choices.choose(0);
        assertEquals("hello big world", buffer.toString());
    }

    @Test
    public void interpretationFromPostAndPreItnInput() {
        // Both input types must yield one interpretation with the same dictation text.
        for (String inputType : new String[] {"post-itn", "pre-itn"}) {
            InterpretationResult result = DictationResultManager.createInterpretationResult(nlsml(inputType));
            assertEquals(inputType, 1, result.getInterpretations().size());
            assertEquals(inputType, "call home", result.asDictationResult().toString());
        }
    }

    /** The slot and fill string of the first interpretation do not carry over into the second. */
    @Test
    public void eachInterpretationIsSplitByItsOwnFillString() {
        String first = "<interpretation confidence=\"0.9\"><alternatives><input type=\"post-itn\">"
                + "<word start=\"0\" end=\"300\" confidence=\"0.9\">call</word>"
                + "<word start=\"300\" end=\"600\" confidence=\"0.8\">John</word></input></alternatives>"
                + "<SWI_meaning_fillers><slot name=\"name\"><input type=\"post-itn\" confidence=\"0.8\">"
                + "<word start=\"300\" end=\"600\" confidence=\"0.8\">John</word></input></slot></SWI_meaning_fillers>"
                + "<details><fill>call [name] * [/name]</fill></details></interpretation>";
        // The regex strips everything up to and including <result>, and the closing </result>,
        // leaving only the bare interpretation element to append after the first.
        String second = new String(nlsml("post-itn"), StandardCharsets.UTF_8).replaceAll(".*<result>|</result>", "");
        InterpretationResult result = DictationResultManager.createInterpretationResult(
                ("<?xml version=\"1.0\"?><result>" + first + second + "</result>").getBytes(StandardCharsets.UTF_8));
        // The slot text comes from the SWI_meaning_fillers entry of the first interpretation.
        assertEquals("John", result.getInterpretations().get(0).getSlot("name").dictationResult.toString());
        List<Interpretation.RawPiece> pieces = result.getInterpretations().get(1).getRecognitionPieces();
        // Without its own fill string, the second interpretation splits into two pieces, with
        // "home" as a plain TOKEN rather than a slot as the first's "call [name] * [/name]" would
        // make it.
        assertEquals(2, pieces.size());
        assertEquals(Interpretation.RawPiece.Type.TOKEN, pieces.get(1).type);
        assertEquals("home", pieces.get(1).token.toString());
    }
}
