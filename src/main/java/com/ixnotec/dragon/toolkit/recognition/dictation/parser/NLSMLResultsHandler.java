package com.ixnotec.dragon.toolkit.recognition.dictation.parser;

import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.recognition.dictation.Sentence;
import com.ixnotec.dragon.toolkit.recognition.dictation.Token;
import com.ixnotec.dragon.toolkit.recognition.dictation.internal.DictationResultImpl;
import com.ixnotec.dragon.toolkit.recognition.dictation.internal.SentenceImpl;
import com.ixnotec.dragon.toolkit.recognition.dictation.internal.TokenImpl;
import com.ixnotec.dragon.toolkit.recognition.interpretation.Interpretation;
import com.ixnotec.dragon.toolkit.recognition.interpretation.InterpretationImpl;
import com.ixnotec.dragon.toolkit.recognition.interpretation.InterpretationResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/** Class to parse a NLSML result and transform it into a Dictation Result */
class NLSMLResultsHandler extends DefaultHandler implements XMLSaxParser.ResultsHandler {

    /**
     * Pairs a token with one space-separated piece of its text; the piece string itself is not
     * kept.
     */
    private class TokenTemp {

        /**
         * Set only for the first piece of a token, null for the rest, so fill-string positions
         * line up with whole tokens.
         */
        Token _token;

        TokenTemp(Token t, String s) {
            _token = t;
        }
    }

    /** Parsing states */
    /** Parsing a no declared element */
    public final static int PARSING_NONE = 0x0;
    /** Parsing a result element */
    public final static int PARSING_RESULT = 0x1;
    /** Parsing a NSS extra info element */
    public final static int PARSING_EXTRA_INFO = 0x2;
    /** Parsing a interpretation result element */
    public final static int PARSING_INTERPRETATION = 0x3;
    /** Parsing a literal timing element */
    public final static int PARSING_SWI_LITERAL = 0x4;
    /** Parsing an element related to POST ITN stuff */
    public final static int PARSING_INPUT_POSTITN = 0x5;
    /** Parsing an element related to PRE ITN stuff */
    public final static int PARSING_INPUT_PREITN = 0x6;
    /** Parsing a word from SWI_literal */
    public final static int PARSING_SWI_WORD = 0x7;
    /** Parsing a word from POST ITN */
    public final static int PARSING_POSTITN_WORD = 0x8;
    /** Parsing a word from PRE ITN */
    public final static int PARSING_PREITN_WORD = 0x9;
    /** Parsing a element with the meaing of the fillers */
    private final static int PARSING_SWI_MEANING_FILLERS = 0x10;
    /** Parsing the slots */
    private final static int PARSING_SLOT = 0x11;
    /** Parsing the words of a slot */
    private final static int PARSING_SLOT_WORD = 0x12;
    /** Parsing the elements with the type for a slot */
    private final static int PARSING_SLOT_TYPE = 0x13;
    /**
     * Parsing a element that can contain details on how the slot has been
     * recognized
     */
    private static final int PARSING_DETAILS = 0x14;
    /**
     * parse the fill statement contained in the details. corresponding to the
     * above.
     */
    private static final int PARSING_DETAILS_FILL = 0x15;
    /** Parsing the word alternatives */
    private static final int PARSING_WORD_ALTERNATIVES = 0x16;
    /** Parsing one word alternative */
    public final static int PARSING_ALTERNATIVES = 0x4;

    /**
     * In NLSML, the word alternative is homophones which is a list of possible
     * way to spell this word
     */
    public static final String WORD_ALTERNATIVE_TYPE_HOMOPHONE = "homophone";

    /**
     * Some constants with the different elements and attributes on the NLSML
     * format
     */
    public static final String ELEM_RESULT = "result";
    public static final String ELEM_AUDIO_STATIS = "NSS_Audio_Statistics";
    private static final String ATTR_NAME = "name";
    public static final String ELEM_INTERPRETATION = "interpretation";
    public static final String ELEM_SWI_LITERAL = "SWI_literalTimings";
    public static final String ELEM_ALTERNATIVES = "alternatives";
    public static final String ELEM_WORD = "word";
    public static final String ELEM_INPUT_POSTITN = "input_postItn";
    public static final String ELEM_INPUT_PREITN = "input_preItn";
    public static final String ELEM_WORD_ALTERNATIVES = "word_alternatives";
    public static final String ELEM_WORD_ALTERNATIVE = "word_alternative";
    public static final String ELEM_SLOT_TYPE = "SLOT_TYPE";
    public static final String ELEM_INPUT = "input";
    public static final String ELEM_SLOT = "slot";
    public static final String ELEM_SWI_MEANING_FILLERS = "SWI_meaning_fillers";
    public static final String ELEM_DETAILS = "details";
    public static final String ELEM_FILL = "fill";

    public static final String ATTR_START = "start";
    public static final String ATTR_END = "end";
    public static final String ATTR_CONFIDENCE = "confidence";
    public static final String ATTR_POST_ITN = "post-itn";
    public static final String ATTR_PRE_ITN = "pre-itn";
    public static final String ATTR_WORD_ID = "wordId";
    public static final String ATTR_TYPE = "type";
    public static final String ATTR_INPUTAUDIOLENGTH = "InputAudioLength";

    private Stack<String> tokenStack;
    private ArrayList<SentenceImpl> sentences;
    private Map<String, String> extraInformation;

    // Postitn, SWI_literal and PreITN are all (alternative) result of the same
    // parsed sentence.

    /** The current sentence. This is null if we are not parsing a sentence. */
    private SentenceImpl SWISentence;
    private SentenceImpl postItnSentence;
    private SentenceImpl preItnSentence;

    /** The confidence value for the sentence */
    private double sentenceConfidence;

    private HashMap<String, ArrayList<SentenceImpl>> _fillerSentences;

    private List<InterpretationImpl> _interpretations;
    private InterpretationImpl _interpretation;
    private SentenceImpl _slotSentence;
    private String _slotKey;
    private String _details_fill_str;
    private String _currentSlotName;
    private String _currentSlotValue;
    private double _currentSlotConfidence;

    /**
     * A data structure where the key is the wordId being changed and the value
     * is a table containing the type and possible values.
     */
    private Hashtable<Integer, Hashtable<String, List<String>>> _wordAlternativeTable;
    private int _wordAlternativeWordId;
    private String _wordAlternativeType;
    private String _wordAlternativeValue;

    /** Text collected from the characters callbacks of the current text node */
    private StringBuffer _charsBuf;

    NLSMLResultsHandler() {
        tokenStack = new Stack<String>();
        sentences = new ArrayList<SentenceImpl>();
        // TODO?: Process as much as we can from the SAX parsing
        // such as creating a sentence each time a word is added
        // however it depends how we want to proceed with the results
        // and if for instance we want to call a handling function
        // each time we parse a sentence

        extraInformation = new HashMap<String, String>();

        SWISentence = null;
        postItnSentence = null;
        preItnSentence = null;
        sentenceConfidence = 0;

        _fillerSentences = new HashMap<String, ArrayList<SentenceImpl>>();

        _interpretations = new ArrayList<InterpretationImpl>();
        _interpretation = null;
        _slotSentence = null;
        _slotKey = null;
        _details_fill_str = null;
        _currentSlotName = null;
        _currentSlotValue = null;
        _currentSlotConfidence = 0.0;
        _charsBuf = new StringBuffer();

        /**
         * The data structure for holding the optional word alternatives that
         * can be inserted.
         */
        _wordAlternativeTable = new Hashtable<Integer, Hashtable<String, List<String>>>();
        _wordAlternativeWordId = 0;
        _wordAlternativeType = null;
        _wordAlternativeValue = null;
    }

    /**
     * A result element must be the outermost element: it is rejected once anything is already on
     * the stack.
     */
    private void startElementResult() throws SAXException {
        // The new result should be the first token in the stack
        if (tokenStack.size() != 0) {
            throw new SAXException("StartElement> Found result but it is not the first token.");
        }
    }

    /** Set the sentence confidence from the attribute */
    private void setSentenceConfidence(final Attributes attributes) throws SAXException {
        // Keeps the previous value when the attribute is absent; a non-numeric value throws
        // NumberFormatException.
        if ((attributes.getLength() > 0) && (attributes.getValue(ATTR_CONFIDENCE) != null)) {
            sentenceConfidence = Double.parseDouble(attributes.getValue(ATTR_CONFIDENCE));
        }
    }

    /**
     * Create a word and add it to a sentence. The word attributes should be
     * extracted
     */
    private void createWord(Sentence sentences, Attributes attributes) throws SAXException {
        // Fewer than three attributes is rejected; start, end and confidence must each be present
        // and numeric or parsing throws.
        if (attributes.getLength() < 3) {
            throw new SAXException("sentences is empty or attributes is missing in createWord!");
        }
        // Create the token for adding to the sentence
        long start = Long.parseLong(attributes.getValue(ATTR_START));
        long end = Long.parseLong(attributes.getValue(ATTR_END));

        double confidence = Double.parseDouble(attributes.getValue(ATTR_CONFIDENCE));

        // The word text stays empty until characters() reaches this word through setWordText.
        TokenImpl token = new TokenImpl("", start, end, confidence);
        ((SentenceImpl) sentences).appendTokenToSentence(token);
    }

    /** Set current word to the last word in a sentence. */
    private void setWordText(Sentence sentence, String wordChars) throws SAXException {
        // Text always goes to the last token, which is the one createWord just appended.
        if (sentence.size() == 0) {
            throw new SAXException("sentence is empty in setWord!");
        }
        Token token = sentence.tokenAt(sentence.size() - 1);
        ((TokenImpl) token).setWord(wordChars);
    }

    /** pick the one sentence */
    private void pickSentence() {
        // Post-ITN wins over SWI literal, which wins over pre-ITN; if none was built, null is
        // still stored and added.
        SentenceImpl pickedSentence = null;

        if (postItnSentence != null) {
            pickedSentence = postItnSentence;
        } else if (SWISentence != null) {
            pickedSentence = SWISentence;
        } else if (preItnSentence != null) {
            pickedSentence = preItnSentence;
        }

        // Needs an open interpretation, so alternatives must sit inside an interpretation element.
        _interpretation.setInnerSentence(pickedSentence);

        // Reset so the next alternatives block starts without leftover sentences or confidence.
        sentences.add(pickedSentence);

        SWISentence = null;
        postItnSentence = null;
        preItnSentence = null;
        sentenceConfidence = 0;
    }

    /** Store the current slot sentence under its slot key */
    private void pickFiller() {
        // A slot without a non-empty name or without a sentence is dropped, but the state is still
        // reset.
        if ((_slotKey != null) && (_slotSentence != null)) {
            ArrayList<SentenceImpl> arr;
            if (!_fillerSentences.containsKey(_slotKey)) {
                arr = new ArrayList<SentenceImpl>();
                _fillerSentences.put(_slotKey, arr);
            } else {
                arr = _fillerSentences.get(_slotKey);
            }

            arr.add(_slotSentence);
        }

        _slotKey = null;
        _slotSentence = null;
        sentenceConfidence = 0;
    }

    /** Build the pieces of the current interpretation */
    private void pickInterp() {
        if (_details_fill_str != null) {
            Sentence sentence = _interpretation.getInnerSentence();

            // see if there is a word of the original sentence mapping to this
            // token in the filled interpretation.
            ArrayList<TokenTemp> tokens = new ArrayList<TokenTemp>();
            // A token "New York" gives two entries, the first holding the token and the second
            // null, one per word of the fill string.
            for (int i = 0; i < sentence.size(); i++) {
                Token token = sentence.tokenAt(i);
                String token_str = token.toString();
                String[] split = token_str.split(" ");
                boolean first = true;

                for (String str : split) {
                    tokens.add(new TokenTemp(first ? token : null, str));
                    first = false;
                }

            }

            int token_pos = 0;

            String currSlot = null;

            // try to build up a data structure that can capture the real tokens behind the * of the filler string.
            for (String str : _details_fill_str.split(" ")) {
                // For "[city] * [/city] to", "[city]" opens the slot, "*" skips a word, "[/city]"
                // emits the slot's filler sentences and "to" emits the token at its position.
                if (str.startsWith("[") && str.endsWith("]") && !str.startsWith("[/")) {
                    currSlot = str.substring(1, str.length() - 1);
                } else if (str.startsWith("[/") && str.endsWith("]")) {
                    // All filler sentences collected under this slot name form the slot result;
                    // the list is null if no slot of that name was stored.
                    DictationResultImpl slotResult = new DictationResultImpl(_fillerSentences.get(currSlot), null);
                    Interpretation.RawPiece piece =
                            new Interpretation.RawPiece(Interpretation.RawPiece.Type.DICTATION_RESULT, currSlot,
                                    slotResult);

                    _interpretation.addPiece(piece);
                    _interpretation.addSlot(currSlot, slotResult);

                    currSlot = null;
                } else if (str.equals("*")) {
                    // A "*" covers a word owned by the slot and advances the position without
                    // adding a token piece.
                    token_pos++;
                } else {
                    // Words past the end, or second pieces of a multi-word token, produce no piece
                    // but still advance the position.
                    Token t = (token_pos < tokens.size() ? tokens.get(token_pos)._token : null);
                    if (t != null) {
                        Interpretation.RawPiece piece =
                                new Interpretation.RawPiece(Interpretation.RawPiece.Type.TOKEN, "", t);

                        _interpretation.addPiece(piece);
                    }
                    token_pos++;
                }
            }
        } else {
            // Without a fill string every token of the inner sentence becomes a piece, in order.
            Sentence sentence = _interpretation.getInnerSentence();
            if (sentence != null) {
                for (int i = 0; i < sentence.size(); i++) {
                    Token t = sentence.tokenAt(i);

                    Interpretation.RawPiece piece = new Interpretation.RawPiece(Interpretation.RawPiece.Type.TOKEN, "", t);

                    _interpretation.addPiece(piece);
                }
            }
        }

        // Interpretations that never got an inner sentence are discarded.
        if (_interpretation.getInnerSentence() != null) {
            _interpretations.add(_interpretation);
        }

        // Cleared so a later element cannot write into a finished interpretation.
        _interpretation = null;
        _details_fill_str = null;
        _fillerSentences.clear();
    }

    /** Returns the parsing state */
    private int getParsingState() {
        // Walks the stack from the outermost element inward; each element refines the state only
        // when its parent state matches, so the state depends on the whole path.
        int retState = PARSING_NONE;

        // Go up the stack looking for the parsing context
        for (int i = 0; i < tokenStack.size(); ++i) {

            if (tokenStack.get(i).equals(ELEM_RESULT)) {
                retState = PARSING_RESULT;
            } else if ((retState == PARSING_RESULT) && tokenStack.get(i).equals(ELEM_AUDIO_STATIS)) {
                // If there is exactly one token after audio statistics
                // we are on extra info
                if (i == (tokenStack.size() - 2)) {
                    return PARSING_EXTRA_INFO;
                }
            } else if ((retState == PARSING_RESULT) && tokenStack.get(i).equals(ELEM_INTERPRETATION)) {
                retState = PARSING_INTERPRETATION;
            } else if ((retState == PARSING_INTERPRETATION) && tokenStack.get(i).equals(ELEM_SWI_LITERAL)
                    || ((retState == PARSING_INTERPRETATION) && tokenStack.get(i).equals(ELEM_ALTERNATIVES))) {
                retState = PARSING_SWI_LITERAL;
            } else if ((retState == PARSING_INTERPRETATION) && tokenStack.get(i).equals(ELEM_SWI_MEANING_FILLERS)) {
                retState = PARSING_SWI_MEANING_FILLERS;
            } else if ((retState == PARSING_SWI_MEANING_FILLERS) && tokenStack.get(i).equals(ELEM_SLOT)) {
                retState = PARSING_SLOT;
            } else if ((retState == PARSING_SWI_LITERAL) && tokenStack.get(i).equals(ELEM_WORD)) {
                retState = PARSING_SWI_WORD;
            } else if (((retState == PARSING_SWI_LITERAL) || (retState == PARSING_SWI_MEANING_FILLERS))
                    && tokenStack.get(i).equals(ELEM_INPUT_POSTITN)) {
                retState = PARSING_INPUT_POSTITN;
            } else if ((retState == PARSING_INPUT_POSTITN) && tokenStack.get(i).equals(ELEM_WORD)) {
                retState = PARSING_POSTITN_WORD;
            } else if ((retState == PARSING_INPUT_POSTITN) && tokenStack.get(i).equals(ELEM_WORD_ALTERNATIVES)) {
                retState = PARSING_WORD_ALTERNATIVES;
            } else if (((retState == PARSING_SWI_LITERAL) || (retState == PARSING_SWI_MEANING_FILLERS))
                    && tokenStack.get(i).equals(ELEM_INPUT_PREITN)) {
                retState = PARSING_INPUT_PREITN;
            } else if ((retState == PARSING_INPUT_PREITN) && tokenStack.get(i).equals(ELEM_WORD)) {
                retState = PARSING_PREITN_WORD;
            } else if ((retState == PARSING_SLOT) && tokenStack.get(i).equals(ELEM_WORD)) {
                retState = PARSING_SLOT_WORD;
            } else if ((retState == PARSING_INTERPRETATION) && tokenStack.get(i).equals(ELEM_SLOT_TYPE)) {
                retState = PARSING_SLOT_TYPE;
            } else if ((retState == PARSING_INTERPRETATION) && tokenStack.get(i).equals(ELEM_DETAILS)) {
                retState = PARSING_DETAILS;
            } else if ((retState == PARSING_DETAILS) && tokenStack.get(i).equals(ELEM_FILL)) {
                retState = PARSING_DETAILS_FILL;
            }
        }

        return retState;
    }

    /**
     * Receive notification of the start of an element (tag): Verify the correct
     * nesting of the tags Extract relevant data and use it For the sentences,
     * call the appropriate method, which can be overriden by sub-classes
     * (implements the Observer pattern)
     * @throws SAXException If there is some problem parsing
     */
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        Logger.debug(this, "Received startElement " + localName);
        _charsBuf.setLength(0);

        // Keep the element where the character nodes to be parsed are expected
        String expectedTokenForCharacters = localName;

        if (localName.equals(ELEM_RESULT)) {
            startElementResult();
        } else if (localName.equals(ELEM_INTERPRETATION)) {
            setSentenceConfidence(attributes);
            _interpretation = new InterpretationImpl(sentenceConfidence);
        } else if (localName.equals(ELEM_SWI_LITERAL)) {
            // Start a new SWI sentence
            SWISentence = new SentenceImpl();
            SWISentence.setConfidenceScore(sentenceConfidence);
        } else if (localName.equals(ELEM_WORD_ALTERNATIVE)) {
            // The state here is that of the parent, since this element is not pushed yet.
            int parsingState = getParsingState();
            if (PARSING_WORD_ALTERNATIVES == parsingState) {
                startElementWordAlternative(attributes);
            }
        } else if (localName.equals(ELEM_INPUT)) {
            if ((attributes.getLength() > 0) && (attributes.getValue(ATTR_TYPE) != null)) {
                // A sub-element of SWI_literalTimings:
                // either postItn,SLOT_TYPE or input
                if (attributes.getValue(ATTR_TYPE).equals(ATTR_POST_ITN)) {
                    expectedTokenForCharacters = ELEM_INPUT_POSTITN;
                    postItnSentence = new SentenceImpl();
                    postItnSentence.setConfidenceScore(sentenceConfidence);
                } else if (attributes.getValue(ATTR_TYPE).equals(ATTR_PRE_ITN)) {
                    expectedTokenForCharacters = ELEM_INPUT_PREITN;
                    preItnSentence = new SentenceImpl();
                    preItnSentence.setConfidenceScore(sentenceConfidence);
                }

                // Inside a slot the input element must carry a numeric confidence, or parsing
                // throws.
                if (_slotSentence != null) {
                    double confidence = Double.parseDouble(attributes.getValue(ATTR_CONFIDENCE));

                    _slotSentence.setConfidenceScore(confidence);
                }
            }
        } else if (localName.equals(ELEM_SLOT)) {
            int length = attributes.getLength();

            String key = attributes.getValue(ATTR_NAME);
            // An empty or missing slot name leaves no slot sentence, so its words are ignored.
            if ((length > 0) && (key != null) && !key.equals("")) {
                _slotKey = key;
                _slotSentence = new SentenceImpl();
            }
        } else if (localName.equals(ELEM_WORD)) {
            // The word is not on the stack yet, so the state is the one of its parent
            if (getParsingState() == PARSING_SWI_LITERAL) {
                createWord(SWISentence, attributes);
            } else if (getParsingState() == PARSING_INPUT_POSTITN) {
                createWord(postItnSentence, attributes);
            } else if (getParsingState() == PARSING_INPUT_PREITN) {
                createWord(preItnSentence, attributes);
            } else if (getParsingState() == PARSING_SLOT) {
                createWord(_slotSentence, attributes);
            }
        }

        // Computed before the push, so PARSING_DETAILS means this element is a direct child of
        // details, and its name is taken as the slot name.
        int parsingState = getParsingState();

        if (parsingState == PARSING_DETAILS) {
            // this element is the name of the slot, keep it.
            _currentSlotName = localName;

            if ((attributes.getLength() > 0) && (attributes.getValue(ATTR_CONFIDENCE) != null)) {
                _currentSlotConfidence = Double.parseDouble(attributes.getValue(ATTR_CONFIDENCE));
            }
        }

        // Add the current element to the stack
        tokenStack.push(expectedTokenForCharacters);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        Logger.debug(this, "Received endElement " + localName);
        _charsBuf.setLength(0);

        // Every startElement pushes exactly one entry, so this pop pairs with it.
        String top = tokenStack.pop();

        if (top.equals(ELEM_INPUT_POSTITN)) {
            top = ELEM_INPUT;
        } else if (top.equals(ELEM_INPUT_PREITN)) {
            top = ELEM_INPUT;
        }

        // Make sure that the token present in the top of the stack
        // is the expected one
        if (!top.equals(localName)) {
            // Mark the parsed data as invalid since
            // the xml is malformed
            sentences = null;
            extraInformation = null;
            return;
        }

        // If a sentence has been completed
        if (localName.equals(ELEM_SLOT)) {
            pickFiller();
        }

        if (localName.equals(ELEM_INTERPRETATION)) {
            pickInterp();
        }

        // Alternatives must be merged into the post-ITN tokens before pickSentence clears the
        // post-ITN sentence.
        if (localName.equals(ELEM_ALTERNATIVES)) {
            // merge word alternatives into exist postItnSentence variable
            mergeWordAlternatives();
            pickSentence();
        }

        // After the pop, PARSING_DETAILS means the closed element was a direct child of details,
        // so one slot is added per child.
        int parsingState = getParsingState();

        if (parsingState == PARSING_DETAILS) {
            _interpretation.addSlot(_currentSlotName, _currentSlotValue, _currentSlotConfidence);
        }

        if (localName.equals(ELEM_WORD_ALTERNATIVE)) {
            endElementWordAlternative();
        }
    }

    /**
     * receive notification of character data inside an element. verify the
     * correct nesting of the tags extract relevant data and use it For the
     * words and NSS_Audio_Statistics, call the appropriate method, which can be
     * overriden by sub-classes (implements the Observer pattern)
     */
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        Logger.debug(this, "Received characters: " + new String(ch, start, length));

        StringBuffer cBuf = _charsBuf;
        cBuf.append(ch, start, length);

        int parsingState = getParsingState();

        if (parsingState == PARSING_EXTRA_INFO) {
            // obtain the name of the element
            String elem = tokenStack.peek();
            // If InputAudioLength, use a special key
            if (elem.equals(ATTR_INPUTAUDIOLENGTH)) {
                // InputAudioLength is stored under "IAL" as well as under its own name.
                extraInformation.put("IAL", new String(cBuf));
            }
            extraInformation.put(elem, new String(cBuf));
        } else if (parsingState == PARSING_SWI_WORD) {
            setWordText(SWISentence, new String(cBuf));
        } else if (parsingState == PARSING_POSTITN_WORD) {
            setWordText(postItnSentence, new String(cBuf));
        } else if (parsingState == PARSING_PREITN_WORD) {
            setWordText(preItnSentence, new String(cBuf));
        } else if (parsingState == PARSING_SLOT_WORD) {
            if (_slotSentence != null) {
                setWordText(_slotSentence, new String(cBuf));
            }
        } else if (parsingState == PARSING_SLOT_TYPE) {
            _interpretation.setSlotType(new String(cBuf));
        } else if (parsingState == PARSING_DETAILS_FILL) {
            // The fill text is used both as the slot value and as the pattern for pickInterp.
            _details_fill_str = new String(cBuf);
            _currentSlotValue = new String(cBuf);
        } else if (parsingState == PARSING_DETAILS) {
            _currentSlotValue = new String(cBuf);
        } else if (parsingState == PARSING_WORD_ALTERNATIVES) {
            _wordAlternativeValue = new String(cBuf);
        }
    }

    private void mergeWordAlternatives() throws SAXException {
        // There are no word alternatives to be attached.
        if (_wordAlternativeTable.size() == 0) {
            return;
        }

        // Alternatives were collected, so a post-ITN sentence must exist to receive them.
        if (postItnSentence == null) {
            // If not, then something is wrong and the NLSML sent is invalid
            throw new SAXException("There is no Post-ITN sentence in current context for word alternatives");
        }

        // For each modified ID, grab the wordcount.
        for (Map.Entry<Integer, Hashtable<String, List<String>>> modified_word : _wordAlternativeTable.entrySet()) {
            // For each word thats been modified, grab all the key/value pairs.
            TokenImpl modified_token = (TokenImpl) postItnSentence.tokenAt(modified_word.getKey());
            for (Map.Entry<String, List<String>> list_of_type : modified_word.getValue().entrySet()) {
                String type = list_of_type.getKey();
                for (String new_alternatives : list_of_type.getValue()) {
                    // Homophones are stored apart; every other type is recorded as a spoken form
                    // of that type.
                    if (type.equals(WORD_ALTERNATIVE_TYPE_HOMOPHONE)) {
                        modified_token.addHomophone(new_alternatives);
                    } else {
                        modified_token.addSpokenForm(type, new_alternatives);
                    }
                }
            }
        }

        // Cleared so alternatives never carry over into the next alternatives block.
        _wordAlternativeTable.clear();
    }

    /**
     * Pushes an extra entry on top of the one startElement pushes; endElementWordAlternative
     * removes it, so the stack stays balanced.
     */
    private void startElementWordAlternative(Attributes attributes) throws SAXException {
        if (tokenStack.isEmpty() || !tokenStack.peek().equals(ELEM_WORD_ALTERNATIVES)) {
            throw new SAXException("StartElement> The word_alternative token was found without a word_alternatives being opened before.");
        }

        // push the new token
        tokenStack.push(ELEM_WORD_ALTERNATIVE);

        String wordId = attributes.getValue(ATTR_WORD_ID);
        String type = attributes.getValue(ATTR_TYPE);

        if (wordId == null) {
            throw new SAXException("StartElement> There is no wordId associated with this word_alternative.");
        }

        if (type == null) {
            throw new SAXException("StartElement> There is no type associated with this word_alternative.");
        }

        try {
            // cache in local variables.
            _wordAlternativeWordId = Integer.parseInt(wordId);
            _wordAlternativeType = type;
        } catch (NumberFormatException nfe) {
            throw new SAXException("StartElement> Could not parse the wordId : " + wordId, nfe);
        }
    }

    private void endElementWordAlternative() throws SAXException {
        // Compares by reference, which holds because the same constant was pushed in
        // startElementWordAlternative.
        if (tokenStack.isEmpty() || (tokenStack.peek() != ELEM_WORD_ALTERNATIVE)) {
            throw new SAXException("End Element> The top of the stack does not contain the token word_alternative");
        }

        if (_wordAlternativeValue == null) {
            throw new SAXException("Did not get any character from word");
        }

        // find the word id.
        Hashtable<String, List<String>> wordAlternativeEntry = _wordAlternativeTable.get(_wordAlternativeWordId);
        // Entries are grouped by word id, then by type, keeping values in arrival order.
        if (wordAlternativeEntry == null) {
            wordAlternativeEntry = new Hashtable<String, List<String>>();
            _wordAlternativeTable.put(_wordAlternativeWordId, wordAlternativeEntry);
        }

        // This is now a list of spoken forms.
        List<String> list_for_this_type_of_alternative = wordAlternativeEntry.get(_wordAlternativeType);
        if (list_for_this_type_of_alternative == null) {
            list_for_this_type_of_alternative = new LinkedList<String>();
            wordAlternativeEntry.put(_wordAlternativeType, list_for_this_type_of_alternative);
        }

        list_for_this_type_of_alternative.add(_wordAlternativeValue);

        // cleaning up
        _wordAlternativeWordId = 0;
        _wordAlternativeType = null;
        _wordAlternativeValue = null;

        // pop the <word_alternative> off the stack.
        tokenStack.pop();
    }

    /**
     * Return the result of the parsing
     * @return A dictation result built from the parsed sentences and extra
     *         information
     */
    @Override
    public DictationResultImpl getDictationResult() {
        // Holds nulls if endElement found badly nested tags.
        return new DictationResultImpl(sentences, extraInformation);
    }

    /**
     * Return the result of the parsing
     * @return An interpretation result built from the parsed interpretations,
     *         or <code>null</code> if there is none
     */
    @Override
    public InterpretationResult getInterpretationResult() {
        // Returns null rather than an empty result when no interpretation had an inner sentence.
        if (_interpretations != null && _interpretations.size() > 0) {
            return new InterpretationResult(_interpretations, extraInformation);
        } else {
            return null;
        }
    }
}
