/*
 * SAX handler that builds a DictationResultImpl from plain XML results. startElement opens a
 * sentence, word or extra element and reads its attributes, characters collects text into a shared
 * buffer, and endElement finishes the open item and stores it. The state of the element being read
 * lives in fields and the collected sentences and extras are never cleared, so one instance serves
 * one document. getDictationResult belongs after the parse ends.
 */
package com.ixnotec.dragon.toolkit.recognition.dictation.parser;

import com.ixnotec.dragon.toolkit.recognition.dictation.internal.DictationResultImpl;
import com.ixnotec.dragon.toolkit.recognition.dictation.internal.SentenceImpl;
import com.ixnotec.dragon.toolkit.recognition.dictation.internal.TokenImpl;
import com.ixnotec.dragon.toolkit.recognition.interpretation.InterpretationResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads plain XML dictation results:
 * <pre>
 * &lt;result&gt;
 *   &lt;sentence confidence="0.9"&gt;
 *     &lt;word start="0" end="400" confidence="0.8"&gt;Hello&lt;/word&gt; ...
 *   &lt;/sentence&gt; ...
 *   &lt;extra name="utterance-length"&gt;800&lt;/extra&gt; ...
 * &lt;/result&gt;
 * </pre>
 * These results carry no interpretation.
 */
class XMLResultsHandler extends DefaultHandler implements XMLSaxParser.ResultsHandler {

    public static final String ELEM_RESULT = "result";
    public static final String ELEM_SENTENCE = "sentence";
    public static final String ELEM_WORD = "word";
    public static final String ELEM_EXTRA = "extra";
    public static final String ATTR_CONFIDENCE = "confidence";
    public static final String ATTR_START = "start";
    public static final String ATTR_END = "end";
    public static final String ATTR_NAME = "name";

    /**
     * Sentences are kept in document order, and each one is added only when its end tag is read.
     */
    private final ArrayList<SentenceImpl> _sentences = new ArrayList<SentenceImpl>();
    private final Map<String, String> _extraInformation = new HashMap<String, String>();
    private boolean _inResult;
    private SentenceImpl _sentence;
    private TokenImpl _token;
    private String _extraName;
    /**
     * Text buffer shared by word and extra elements. It is null outside them, so text between
     * elements is dropped.
     */
    private StringBuilder _text;

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // The local name is empty when the parser is not namespace-aware, so the qualified name is
        // used instead.
        String name = localName.length() > 0 ? localName : qName;
        if (ELEM_RESULT.equals(name)) {
            _inResult = true;
        } else if (!_inResult) {
            // Any element before the result element opens, or after it closes, stops the parse.
            throw new SAXException("Element " + name + " outside of " + ELEM_RESULT);
        } else if (ELEM_SENTENCE.equals(name)) {
            _sentence = new SentenceImpl();
            // A missing confidence attribute reads as 0.
            _sentence.setConfidenceScore(parseDouble(attributes.getValue(ATTR_CONFIDENCE)));
        } else if (ELEM_WORD.equals(name)) {
            if (_sentence == null) {
                // _sentence is also null after a sentence closes, so a word between two sentences
                // fails here as well.
                throw new SAXException("Word outside of a sentence");
            }
            // This token only holds the timing and confidence until the text is known; for
            // example, start="0" end="400" confidence="0.8" gives 0, 400 and 0.8.
            _token = new TokenImpl("", parseLong(attributes.getValue(ATTR_START)),
                    parseLong(attributes.getValue(ATTR_END)), parseDouble(attributes.getValue(ATTR_CONFIDENCE)));
            _text = new StringBuilder();
        } else if (ELEM_EXTRA.equals(name)) {
            // A missing name attribute gives null; the text is still collected but is then dropped
            // when the element ends.
            _extraName = attributes.getValue(ATTR_NAME);
            _text = new StringBuilder();
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        if (_text != null) {
            _text.append(ch, start, length);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        String name = localName.length() > 0 ? localName : qName;
        if (ELEM_WORD.equals(name) && _token != null) {
            // A new token strips the space markers from the text it is built with.
            _sentence.appendTokenToSentence(new TokenImpl(_text.toString(), _token.getStartTime(),
                    _token.getEndTime(), _token.getConfidenceScore()));
            _token = null;
            // Clearing the buffer keeps the text that follows the word out of the next item.
            _text = null;
        } else if (ELEM_SENTENCE.equals(name) && _sentence != null) {
            _sentences.add(_sentence);
            // With no open sentence, a word that comes before the next sentence tag is refused.
            _sentence = null;
        } else if (ELEM_EXTRA.equals(name) && _text != null) {
            if (_extraName != null) {
                // A repeated name keeps the last value: extras of 800 and then 900 under the same
                // name leave 900.
                _extraInformation.put(_extraName, _text.toString());
            }
            _extraName = null;
            _text = null;
        } else if (ELEM_RESULT.equals(name)) {
            // After result closes, any further start tag throws in startElement.
            _inResult = false;
        }
    }

    private static double parseDouble(String value) throws SAXException {
        try {
            // A malformed number becomes a SAXException, so the parse stops instead of storing a
            // partial value.
            return value == null ? 0 : Double.parseDouble(value);
        } catch (NumberFormatException e) {
            throw new SAXException("Not a number: " + value);
        }
    }

    private static long parseLong(String value) throws SAXException {
        try {
            return value == null ? 0 : Long.parseLong(value);
        } catch (NumberFormatException e) {
            throw new SAXException("Not a number: " + value);
        }
    }

    @Override
    public DictationResultImpl getDictationResult() {
        // Called before the parse ends, this holds only the sentences closed so far.
        return new DictationResultImpl(_sentences, _extraInformation);
    }

    @Override
    public InterpretationResult getInterpretationResult() {
        return null;
    }
}
