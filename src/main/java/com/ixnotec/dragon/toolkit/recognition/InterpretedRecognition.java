package com.ixnotec.dragon.toolkit.recognition;

import com.ixnotec.dragon.toolkit.core.data.Data;
import com.ixnotec.dragon.toolkit.oem.api.JSONCompliant;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.json.JSONArray;
import com.ixnotec.dragon.toolkit.recognition.dictation.DictationResult;
import com.ixnotec.dragon.toolkit.recognition.dictation.internal.DictationResultImpl;
import com.ixnotec.dragon.toolkit.util.internal.ObjectUtils;
import com.ixnotec.dragon.toolkit.util.internal.ReadOnlyList;
import com.ixnotec.dragon.toolkit.util.internal.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.Assert;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The {@link InterpretedRecognition} class represents interpreted results of a command recognition event.<br/>
 * <br/>
 * {@link #getPhrases()} provides a List of {@link Phrase}s.
 */
public final class InterpretedRecognition implements JSONCompliant
{
    /**
     * Gate confidence score value indicating it is not available.
     */
    public static final int GATE_CONFIDENCE_UNAVAILABLE = -1;
    private static final String KEY_CHOICES = "choices";
    private static final String KEY_PROMPT = "prompt";
    private static final String KEY_GATE_CONFIDENCE = "gate_confidence";
    private final List<Choice> _choices;
    private final String _prompt;
    private final int _gateConfidence;

    /**
     * Creates an empty InterpretedRecognition object with a score of 0 and no prompt to show to the user.
     */
    public InterpretedRecognition()
    {
        // The null is cast to neither int nor String overload by the compiler; it resolves to the
        // String constructor, so gate confidence is set to GATE_CONFIDENCE_UNAVAILABLE.
        this(null);
    }

    /**
     * Creates an empty InterpretedRecognition object with no prompt shown to the user
     */
    public InterpretedRecognition(int gateConfidence)
    {
        _choices = new ArrayList<Choice>();
        _prompt = null;
        _gateConfidence = gateConfidence;
    }

    /**
     * Create a new InterpretedRecognition instance.
     * 
     * @param prompt
     *            A prompt to show to the user.
     */
    public InterpretedRecognition(String prompt)
    {
        _choices = new ArrayList<Choice>();
        _prompt = prompt;
        _gateConfidence = GATE_CONFIDENCE_UNAVAILABLE;
    }

    InterpretedRecognition(List<Choice> choices, String prompt, int gateConfidence)
    {
        // The given list is copied, so later changes to the caller's list do not alter this
        // recognition.
        _choices = new ArrayList<Choice>(choices.size());
        _choices.addAll(choices);
        _prompt = prompt;
        _gateConfidence = gateConfidence;
    }
    
    /**
     * Returns the prompt of this recognition. If no prompt is provided, returns null.
     * 
     * @return The prompt, or null.
     */
    public String getPrompt()
    {
        return _prompt;
    }

    /**
     * Returns the score of the first recognition choice.
     * 
     * @return The recognition score, or 0 if there are no choices.
     */
    public int getScore()
    {
        // Only the first choice is treated as best; nothing here sorts choices by score, so order
        // of addChoice decides it.
        if (!_choices.isEmpty())
        {
            Choice best = (_choices.get(0));
            return best.getScore();
        }
        else
        {
            return 0;
        }
    }

    /**
     * Return the gate confidence score.
     * 
     * @return Gate confidence score value. See {@link InterpretedRecognition#GATE_CONFIDENCE_UNAVAILABLE} to validate if
     *         the gate_confidence value is available.
     */
    public int getGateConfidence()
    {
        return _gateConfidence;
    }

    /**
     * Returns all the phrases in this recognition result for the first choice.
     * 
     * @return A List of {@link Phrase}s.
     */
    public List<Phrase> getPhrases()
    {
        if (!_choices.isEmpty())
        {
            Choice best = (_choices.get(0));
            return best.getPhrases();
        }
        else
        {
            // An empty new list is returned for no choices, so callers never receive null from
            // this method.
            return new ArrayList<Phrase>(0);
        }
    }

    /**
     * Returns the phrase with the specified key in the first choice.
     * 
     * @param key
     *            Key of the Phrase.
     * @return The corresponding Phrase, or null if it is not found or there are no choices.
     */
    public Phrase getPhrase(String key)
    {
        if (!_choices.isEmpty())
        {
            Choice best = (_choices.get(0));
            return best.getPhrase(key);
        }
        else
        {
            return null;
        }
    }

    public void addChoice(String transcription, String type, int score, List<Phrase> phrases, Data.Dictionary extra)
    {
        final Choice c = new Choice(transcription, type, score, phrases, extra);
        _choices.add(c);
    }
    
    public int getChoiceCount()
    {
        return _choices.size();
    }

    public Choice getFirstChoice()
    {
        // Throws IndexOutOfBoundsException when there are no choices; check getChoiceCount first.
        return _choices.get(0);
    }

    public Choice getChoice(int index)
    {
        return _choices.get(index);
    }

    /**
     * A {@link Choice} is an object representing one result of a recognition. An {@link InterpretedRecognition} can
     * hold several Choices.
     */
    public static final class Choice implements JSONCompliant
    {
        private final String _recognitionType;

        private final Map<String, Phrase> _phraseMap;
        private final List<Phrase> _phrases;
        private final String _transcription;
        private final int _score;
        private final Data.Dictionary _extra;
        private final boolean _isAllRecognized;

        private Choice(String transcription, String type, int score, List<Phrase> phrases, Data.Dictionary extra)
        {
            _recognitionType = type;
            _phraseMap = new HashMap<String, Phrase>();
            // The phrases are copied into a new list, so later changes to the caller's list do not
            // alter this choice; a null list fails on size().
            _phrases = new ArrayList<Phrase>(phrases.size());
            _transcription = transcription;
            _score = score;
            _extra = extra;
            _phrases.addAll(phrases);

            // A choice with no phrases counts as all recognized, because the flag starts true and
            // nothing clears it.
            boolean allrecognized = true;
            for (Phrase ph : phrases)
            {
                // If two phrases share a key, the map keeps the later one, while _phrases keeps
                // both in order.
                _phraseMap.put(ph.getKey(), ph);
                if (!ph.isRecognized())
                    allrecognized = false;
            }
            _isAllRecognized = allrecognized;
        }

        public String getRecognitionType()
        {
            return _recognitionType;
        }
        
        public boolean isAllRecognized()
        {
            return _isAllRecognized;
        }

        /**
         * Returns true if this choice has unrecognized phrases, or if the given choice has the same recognition type
         * and the same phrase keys in the same order as this one.
         * 
         * @param other
         *            Other choice.
         * @return True if the two choices match.
         */
        public boolean matches(Choice other)
        {
            // A choice that still has unrecognized phrases matches any other choice, regardless of
            // type or phrase keys.
            if (!isAllRecognized())
                return true;

            // Null types compare through ObjectUtils.compareObjects, so two null types are treated
            // as the same here.
            if (!ObjectUtils.compareObjects(other._recognitionType, this._recognitionType))
                return false;

            final int numPhrases = this._phrases.size();
            if (other._phrases.size() != numPhrases)
                return false;

            // Only keys are compared, position by position; phrase text, words and recognition
            // state do not take part.
            for (int i = 0; i < numPhrases; ++i)
            {
                final Phrase myPhrase = this._phrases.get(i);
                final Phrase otherPhrase = other._phrases.get(i);
                if (!ObjectUtils.compareObjects(myPhrase.getKey(), otherPhrase.getKey()))
                    return false;
            }

            return true;
        }

        /**
         * Returns a copy of this choice, with its unrecognized phrases replaced by recognized phrases from the
         * matching choices of the given recognition. Phrases are matched by key and, failing that, by position.
         * 
         * @param recognition
         *            Recognition whose choices are searched for recognized phrases.
         * @param keepUnresolved
         *            If true, unresolved phrases are kept as-is; if false, null is returned if any phrase is
         *            unresolved.
         * @return This choice if all its phrases are recognized, otherwise a copy with resolved phrases, or null.
         */
        public Choice resolveUnrecognizedPhrases(InterpretedRecognition recognition, boolean keepUnresolved)
        {
            // An all-recognized choice is returned as is rather than copied, so callers may
            // receive the same instance.
            if (isAllRecognized())
                return this;

            final List<Phrase> resultPhrases = new ArrayList<Phrase>(this._phrases.size());
            Data.Dictionary resultDict = null;
            int phraseNum = -1;
            // phraseNum counts every phrase, recognized or not, so it stays the position of the
            // current phrase in this choice and can be used as the fallback index into a parent
            // choice.
            for (Phrase phrase : this._phrases)
            {
                ++phraseNum;
                if (!phrase.isRecognized())
                {
                    final String key = phrase.getKey();
                    Phrase parentPhrase = null;
                    // A phrase with a null key is never looked up in the parent choices, so it
                    // stays unresolved and, when keepUnresolved is false, makes the whole method
                    // return null.
                    if (key != null)
                    {
                        choices: for (Choice parentChoice : recognition._choices)
                        {
                            // Because this choice has unrecognized phrases at this point,
                            // matches() always returns true, so every choice of the recognition is
                            // searched in order and the first recognized candidate wins.
                            if (matches(parentChoice))
                            {
                                /* search phrases by key, and failing that, by index. */
                                Phrase candidate = parentChoice.getPhrase(key);
                                // The index fallback only applies when the key lookup fails; for
                                // example, the third phrase (phraseNum 2) falls back to the parent
                                // choice's third phrase, if that choice has at least three
                                // phrases.
                                if (candidate == null && phraseNum < parentChoice.getPhrases().size())
                                    candidate = parentChoice.getPhrases().get(phraseNum);

                                if (candidate != null && candidate.isRecognized())
                                {
                                    parentPhrase = candidate;
                                    // Extras from resolving choices are merged by putAll into a
                                    // new dictionary owned by the result, so no parent's own
                                    // dictionary is changed.
                                    if (resultDict == null && parentChoice._extra != null)
                                        resultDict = new Data.Dictionary();
                                    if (parentChoice._extra != null)
                                        resultDict.putAll(parentChoice._extra);
                                    // Only the first matching choice with a recognized candidate
                                    // is used for a phrase; later choices are not consulted for
                                    // it.
                                    break choices;
                                }
                            }
                        }
                    }
                    if (parentPhrase == null)
                    {
                        // With keepUnresolved true, the original unrecognized phrase is kept in
                        // its slot, so the result still has the same number of phrases as this
                        // choice.
                        if (!keepUnresolved)
                        {
                            Logger.warn(this, "Unable to resolve unrecognized phrases in " + this._transcription);
                            return null;
                        }
                    }
                    else
                    {
                        phrase = parentPhrase;
                    }
                }
                resultPhrases.add(phrase);
            }

            // The new transcription is rebuilt by joining the phrases' toString values with single
            // spaces; type and score are carried over from this choice, while extra is only what
            // the resolving choices supplied and is null if none did.
            return new Choice(StringUtils.joinStrings(resultPhrases, " "), this._recognitionType, this._score,
                    resultPhrases, resultDict);
        }

        /**
         * Returns the score of this choice.
         * 
         * @return The recognition score associated with this {@link Choice}.
         */
        public int getScore()
        {
            return _score;
        }

        /**
         * Returns all phrases in this recognition result, as a List of {@link Phrase}s.
         * 
         * @return A List of {@link Phrase}s.
         */
        public List<Phrase> getPhrases()
        {
            return _phrases;
        }

        /**
         * Returns the Phrase object associated with a certain Phrase key. Returns null if the Phrase was not found.
         * 
         * @param key
         *            Key of the Phrase.
         * @return The corresponding Phrase, or null if the phrase is not found.
         */
        public Phrase getPhrase(String key)
        {
            return _phraseMap.get(key);
        }

        /**
         * Returns other data associated with this result.
         * 
         * @return Other data associated with this result.
         */
        public Data.Dictionary getExtra()
        {
            return _extra;
        }

        /**
         * Returns the full transcription of this choice.
         * 
         * @return The transcription of this choice
         */
        @Override
        public String toString()
        {
            return _transcription;
        }

        @Override
        public int hashCode()
        {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((_extra == null) ? 0 : _extra.hashCode());
            result = prime * result + (_isAllRecognized ? 1231 : 1237);
            result = prime * result + ((_phraseMap == null) ? 0 : _phraseMap.hashCode());
            result = prime * result + ((_phrases == null) ? 0 : _phrases.hashCode());
            result = prime * result + ((_recognitionType == null) ? 0 : _recognitionType.hashCode());
            result = prime * result + _score;
            result = prime * result + ((_transcription != null) ? _transcription.hashCode() : 0);
            return result;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            Choice other = (Choice) obj;
            if (_extra == null)
            {
                if (other._extra != null)
                    return false;
            }
            else if (!_extra.equals(other._extra))
                return false;
            if (_isAllRecognized != other._isAllRecognized)
                return false;
            if (_phraseMap == null)
            {
                if (other._phraseMap != null)
                    return false;
            }
            else if (!_phraseMap.equals(other._phraseMap))
                return false;
            if (_phrases == null)
            {
                if (other._phrases != null)
                    return false;
            }
            else if (!_phrases.equals(other._phrases))
                return false;
            if (_recognitionType == null)
            {
                if (other._recognitionType != null)
                    return false;
            }
            else if (!_recognitionType.equals(other._recognitionType))
                return false;
            if (_score != other._score)
                return false;
            if (_transcription == null)
            {
                if (other._transcription != null)
                    return false;
            }
            else if (!_transcription.equals(other._transcription))
                return false;
            return true;
        }

        private static final String KEY_TRANSCRIPTION = "trans";
        private static final String KEY_RECOGNITION_TYPE = "type";
        private static final String KEY_SCORE = "score";
        private static final String KEY_PHRASES = "phrases";
        private static final String KEY_EXTRA = "extra";

        @Override
        public JSONObject toJSON()
        {
            com.ixnotec.dragon.toolkit.oem.api.json.JSONObject json = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();
            json.tryPut(KEY_TRANSCRIPTION, _transcription);
            json.tryPut(KEY_RECOGNITION_TYPE, _recognitionType);
            json.tryPut(KEY_SCORE, _score);
            if (_extra != null)
            {
                // The extra dictionary is written here as the object itself, while Phrase.toJSON
                // writes _extra.toJSON().
                json.tryPut(KEY_EXTRA, _extra);
            }
            JSONArray phraseArray = new JSONArray();
            for (Phrase phrase : _phrases)
            {
                phraseArray.tryPut(phrase.toJSON());
            }
            json.tryPut(KEY_PHRASES, phraseArray);
            return json;
        }

        public static Choice createFromJSON(JSONObject json) throws JSONException
        {
            String trans = json.getString(KEY_TRANSCRIPTION);
            // A choice with a null type was written without one, and reads back with a null type.
            String recotype = json.optString(KEY_RECOGNITION_TYPE, null);
            int score = json.getInt(KEY_SCORE);
            org.json.JSONArray phraseArray = json.getJSONArray(KEY_PHRASES);
            List<Phrase> phrases = new ArrayList<Phrase>(phraseArray.length());
            for (int i = 0; i < phraseArray.length(); ++i)
            {
                JSONObject phraseJson = phraseArray.getJSONObject(i);
                Phrase phrase = Phrase.createFromJSON(phraseJson);
                phrases.add(phrase);
            }
            // type and extra are optional in JSON, while trans, score and phrases are required and
            // throw JSONException when missing.
            JSONObject extrajson = json.optJSONObject(KEY_EXTRA);
            Data.Dictionary extra = null;
            if (extrajson != null)
            {
                extra = Data.Dictionary.createFromJSON(extrajson);
            }
            return new Choice(trans, recotype, score, phrases, extra);
        }
    }

    /**
     * A {@link Phrase} is an object containing phrase-specific information for a {@link Choice}.
     */
    public static final class Phrase implements JSONCompliant
    {
        private final String _key;
        private final String _transcription;
        private final ReadOnlyList<Word> _words;

        private final Data.Dictionary _extra;
        private final DictationResult _dictationResult;
        private final boolean _isRecognized;

        private Phrase(String key, String transcription, List<Word> words, DictationResult dictationResult,
                Data.Dictionary extra, boolean isRecognized)
        {
            /* Sanity check: either the phrase is unrecognized, or it has a dictation result or a few words. */
            Assert.assertTrue(!isRecognized || dictationResult != null || (words != null && !words.isEmpty()));

            _key = key;
            _transcription = transcription;
            // A null word list becomes an empty read-only list, so _words is never null and the
            // start and end time getters never see null.
            _words = (words == null) ? new ReadOnlyList<Word>() : new ReadOnlyList<Word>(words);
            _extra = extra;
            _dictationResult = dictationResult;
            _isRecognized = isRecognized;
        }

        public Phrase(String key, String transcription, List<Word> words, Data.Dictionary extra, boolean isRecognized)
        {
            this(key, transcription, words, null, extra, isRecognized);
        }

        public Phrase(String key, DictationResult dictationResult, Data.Dictionary extra)
        {
            // Dictation phrases always count as recognized, and their transcription is taken from
            // the dictation result's text; a null result fails here.
            this(key, dictationResult.toString(), null, dictationResult, extra, true);
        }

        /**
         * Returns the key associated with this {@link Phrase}.
         * 
         * @return The key associated with this {@link Phrase}
         */
        public String getKey()
        {
            return _key;
        }

        public boolean isRecognized()
        {
            return _isRecognized;
        }

        /**
         * Returns all the {@link Word}s of the {@link Phrase}.
         * 
         * @return All the {@link Word}s of the {@link Phrase}.
         */
        public List<Word> getWords()
        {
            return _words;
        }

        /**
         * Returns the start time of the first {@link Word} of this {@link Phrase}, or 0 if it has no words.
         */
        public long getStartTime()
        {
            if (!_words.isEmpty())
            {
                return _words.get(0)._start;
            }
            else
            {
                return 0;
            }
        }

        /**
         * Returns the end time of the last {@link Word} of this {@link Phrase}, or 0 if it has no words.
         */
        public long getEndTime()
        {
            if (!_words.isEmpty())
            {
                return _words.get(_words.size() - 1)._end;
            }
            else
            {
                return 0;
            }
        }

        /**
         * Returns any extra data associated with this {@link Phrase}.
         * 
         * @return Optional data associated with this phrase.
         */
        public Data.Dictionary getExtra()
        {
            return _extra;
        }

        /**
         * Returns the {@link DictationResult} of the {@link Phrase} if it was computed with dictation <b>NULL</b> will
         * be returned if dictation was not used.
         * 
         * @return The dictation result of the phrase or <b>NULL</b> if no dictation was performed.
         */
        public DictationResult getDictationResult()
        {
            return _dictationResult;
        }

        /**
         * Returns the full text associated with this {@link Phrase}.
         * 
         * @return The full text associated with this {@link Phrase}
         */
        @Override
        public String toString()
        {
            return _transcription;
        }

        @Override
        public int hashCode()
        {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((_dictationResult == null) ? 0 : _dictationResult.hashCode());
            result = prime * result + ((_extra == null) ? 0 : _extra.hashCode());
            result = prime * result + (_isRecognized ? 1231 : 1237);
            result = prime * result + ((_key == null) ? 0 : _key.hashCode());
            result = prime * result + ((_transcription == null) ? 0 : _transcription.hashCode());
            result = prime * result + ((_words != null) ? _words.hashCode() : 0);
            return result;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            Phrase other = (Phrase) obj;
            if (_dictationResult == null)
            {
                if (other._dictationResult != null)
                    return false;
            }
            else if (!_dictationResult.equals(other._dictationResult))
                return false;
            if (_extra == null)
            {
                if (other._extra != null)
                    return false;
            }
            else if (!_extra.equals(other._extra))
                return false;
            if (_isRecognized != other._isRecognized)
                return false;
            if (_key == null)
            {
                if (other._key != null)
                    return false;
            }
            else if (!_key.equals(other._key))
                return false;
            if (_transcription == null)
            {
                if (other._transcription != null)
                    return false;
            }
            else if (!_transcription.equals(other._transcription))
                return false;
            if (_words == null)
            {
                if (other._words != null)
                    return false;
            }
            else if (!_words.equals(other._words))
                return false;
            return true;
        }

        private static final String KEY_KEY = "key";
        private static final String KEY_TRANSCRIPTION = "trans";
        private static final String KEY_WORDS = "words";
        private static final String KEY_EXTRA = "extra";
        private static final String KEY_ISRECOGNIZED = "isrecognized";
        private static final String KEY_DICTATIONRESULT = "dictresult";

        @Override
        public JSONObject toJSON()
        {
            com.ixnotec.dragon.toolkit.oem.api.json.JSONObject json = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();
            json.tryPut(KEY_KEY, _key);
            json.tryPut(KEY_TRANSCRIPTION, _transcription);
            if (_extra != null)
            {
                json.tryPut(KEY_EXTRA, _extra.toJSON());
            }
            json.tryPutList(KEY_WORDS, _words);
            json.tryPut(KEY_ISRECOGNIZED, _isRecognized);
            if (_dictationResult != null)
            {
                json.tryPut(KEY_DICTATIONRESULT, _dictationResult.toJSON());
            }
            return json;
        }

        public static Phrase createFromJSON(JSONObject json) throws JSONException
        {
            // A phrase with a null key was written without one, and reads back with a null key.
            String key = json.optString(KEY_KEY, null);
            String trans = json.getString(KEY_TRANSCRIPTION);
            boolean isrecognized = json.getBoolean(KEY_ISRECOGNIZED);
            org.json.JSONArray wordsarray = json.getJSONArray(KEY_WORDS);
            List<Word> words = new ArrayList<Word>(wordsarray.length());
            for (int i = 0; i < wordsarray.length(); ++i)
            {
                JSONObject wordobj = wordsarray.getJSONObject(i);
                Word word = Word.createFromJSON(wordobj);
                words.add(word);
            }
            JSONObject extrajson = json.optJSONObject(KEY_EXTRA);
            Data.Dictionary extra = null;
            if (extrajson != null)
            {
                extra = Data.Dictionary.createFromJSON(extrajson);
            }
            JSONObject dictresultobj = json.optJSONObject(KEY_DICTATIONRESULT);
            DictationResultImpl dictresult = null;
            if (dictresultobj != null)
            {
                dictresult = DictationResultImpl.createFromJSON(dictresultobj);
            }
            // The word-or-dictation assertion in the constructor also applies to phrases read from
            // JSON.
            return new Phrase(key, trans, words, dictresult, extra, isrecognized);
        }
    }

    /**
     * A {@link Word} is an object containing specific information for one word of a {@link Phrase}.
     */
    public static final class Word implements JSONCompliant
    {
        /**
         * Value returned by {@link #getStartTime()} or {@link #getEndTime()} if no timing information is available.
         */
        public static final int TIMING_NOT_SUPPORTED = 0;
        private final String _text;
        private final String _fullText;
        private final String _pron;
        private final long _start;
        private final long _end;

        public Word(String text, String fullText, String pronunciation, long start, long end)
        {
            _text = text;
            _fullText = fullText;
            _pron = pronunciation;
            _start = start;
            _end = end;
        }

        public String getText()
        {
            return _text;
        }

        /**
         * Returns the full text of the word, or the plain text if no full text is set.
         * 
         * @return The full text, or the plain text.
         */
        public String getFullText()
        {
            // A null full text falls back to the plain text, so callers always get some text when
            // _text is set.
            return _fullText == null ? _text : _fullText;
        }

        public String getPronunciation()
        {
            return _pron;
        }

        /**
         * Returns the start time of the {@link Word}.
         * <p>
         * Note: Timing information for each Word is subject to availability, see
         * {@link Word#TIMING_NOT_SUPPORTED}.
         * </p>
         */
        public long getStartTime()
        {
            return _start;
        }

        /**
         * Returns the end time of the {@link Word}.
         * <p>
         * Note: Timing information for each Word is subject to availability, see
         * {@link Word#TIMING_NOT_SUPPORTED}.
         * </p>
         */
        public long getEndTime()
        {
            return _end;
        }

        /**
         * Indicates whether timing information for the Word was available. If not supported, then
         * {@link #getStartTime()} and {@link #getEndTime()} will return {@link #TIMING_NOT_SUPPORTED}.
         */
        public boolean isTimingSupported()
        {
            // Timing counts as supported when either time is non-zero; a word that truly starts
            // and ends at 0 is reported as unsupported.
            return !(_start == TIMING_NOT_SUPPORTED && _end == TIMING_NOT_SUPPORTED);
        }

        private static final String KEY_TEXT = "text";
        private static final String KEY_FULLTEXT = "fulltext";
        private static final String KEY_PRON = "pron";
        private static final String KEY_START = "start";
        private static final String KEY_END = "end";

        @Override
        public JSONObject toJSON()
        {
            com.ixnotec.dragon.toolkit.oem.api.json.JSONObject json = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();
            json.tryPut(KEY_TEXT, _text);
            json.tryPut(KEY_FULLTEXT, _fullText);
            json.tryPut(KEY_PRON, _pron);
            json.tryPut(KEY_START, _start);
            json.tryPut(KEY_END, _end);
            return json;
        }

        public static Word createFromJSON(JSONObject json) throws JSONException
        {
            String text = json.getString(KEY_TEXT);
            String fulltext = json.optString(KEY_FULLTEXT, null);
            String pron = json.optString(KEY_PRON, null);
            // Times are read with getInt although fields are long, so values beyond the int range
            // do not survive a JSON round trip.
            int start = json.getInt(KEY_START);
            int end = json.getInt(KEY_END);
            return new Word(text, fulltext, pron, start, end);
        }

        @Override
        public String toString()
        {
            return _text;
        }

        @Override
        public int hashCode()
        {
            final int prime = 31;
            int result = 1;
            result = prime * result + (int) (_end ^ (_end >>> 32));
            result = prime * result + ((_fullText == null) ? 0 : _fullText.hashCode());
            result = prime * result + ((_pron == null) ? 0 : _pron.hashCode());
            result = prime * result + (int) (_start ^ (_start >>> 32));
            result = prime * result + ((_text != null) ? _text.hashCode() : 0);
            return result;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            Word other = (Word) obj;
            if (_end != other._end)
                return false;
            if (_fullText == null)
            {
                if (other._fullText != null)
                    return false;
            }
            else if (!_fullText.equals(other._fullText))
                return false;
            if (_pron == null)
            {
                if (other._pron != null)
                    return false;
            }
            else if (!_pron.equals(other._pron))
                return false;
            if (_start != other._start)
                return false;
            if (_text == null)
            {
                if (other._text != null)
                    return false;
            }
            else if (!_text.equals(other._text))
                return false;
            return true;
        }
    }

    @Override
    public String toString()
    {
        if (!_choices.isEmpty())
        {
            return _choices.get(0).toString();
        }
        return "[no choices]";
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((_choices == null) ? 0 : _choices.hashCode());
        result = prime * result + _gateConfidence;
        result = prime * result + ((_prompt != null) ? _prompt.hashCode() : 0);
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        InterpretedRecognition other = (InterpretedRecognition) obj;
        if (_choices == null)
        {
            if (other._choices != null)
                return false;
        }
        else if (!_choices.equals(other._choices))
            return false;
        if (_gateConfidence != other._gateConfidence)
            return false;
        if (_prompt == null)
        {
            if (other._prompt != null)
                return false;
        }
        else if (!_prompt.equals(other._prompt))
            return false;
        return true;
    }

    @Override
    public JSONObject toJSON()
    {
        com.ixnotec.dragon.toolkit.oem.api.json.JSONObject resultjson = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();

        JSONArray choices = new JSONArray();
        for (Choice choice : _choices)
        {
            choices.tryPut(choice.toJSON());
        }
        resultjson.tryPut(KEY_CHOICES, choices);
        resultjson.tryPut(KEY_PROMPT, _prompt);
        resultjson.tryPut(KEY_GATE_CONFIDENCE, _gateConfidence);
        return resultjson;
    }

    public static InterpretedRecognition createFromJSON(JSONObject json) throws JSONException
    {
        org.json.JSONArray choices = json.getJSONArray(KEY_CHOICES);
        List<Choice> choicelist = new ArrayList<Choice>(choices.length());
        for (int i = 0; i < choices.length(); ++i)
        {
            Choice choice = Choice.createFromJSON(choices.getJSONObject(i));
            choicelist.add(choice);
        }
        // A missing prompt reads back as null and a missing gate confidence as
        // GATE_CONFIDENCE_UNAVAILABLE, matching the constructor defaults.
        return new InterpretedRecognition(choicelist, json.optString(KEY_PROMPT, null),
                json.optInt(KEY_GATE_CONFIDENCE, GATE_CONFIDENCE_UNAVAILABLE));
    }
}
