package com.ixnotec.dragon.toolkit.vocon;

import com.ixnotec.dragon.toolkit.oem.api.JSONCompliant;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;
import com.ixnotec.dragon.toolkit.recognition.LocalRecognitionResult;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Vocon-specific recognition results
 * 
 */
public final class VoconResult extends LocalRecognitionResult implements JSONCompliant {
    /**
     * Types of Vocon results
     * 
     */
    public enum ResultType {
        /** N-BEST */
        NBEST, 
        /** TABLE */
        TABLE, 
        /** UNKNOWN */
        UNKNOWN
    }
    
    /**
     * Types of wakeup phrases
     *
     */
    public class WakeupType {
        /**
         * Default value, kept when the top hypothesis has no start rule or wake-up type detection
         * was never run.
         */
        public static final int UNKNOWN = 0;
        public static final int REGULAR = 1;
        public static final int SEAMLESS = 2;
    }

    private ResultType _resultType;

    private boolean _isSpeech;

    private boolean _isOutOfGrammar;

    private JSONArray _nbest;

    private JSONArray _interpretations;

    /**
     * Reference time in ms added to the relative speech offsets. REF_WAKEUP_TIMESTAMP_UNAVAILABLE
     * disables both timestamp getters.
     */
    private long _refWakeupTimestamp;
    /**
     * Indicates that a valid wake up timestamp is not supplied
     */
    public static final int REF_WAKEUP_TIMESTAMP_UNAVAILABLE = -1;

    /**
     * Stays -1 unless the result is NBest with at least one hypothesis.
     */
    private int _confidence;

    /**
     * Stays 0 when no tag item holds a userID.
     */
    private int _userID;

    private String _wakeupPhrase;
    
    private int _wakeupType;

    private static final String KEY_RAW_RESULT = "rawres";

    /**
     * Parses the raw JSON that the superclass holds in _rawResult. If the type is unknown or
     * parsing fails, the object keeps the defaults set below and the error is logged instead of
     * thrown.
     */
    VoconResult(String str, long refWakeupTimestamp) {
        super(str);

        // The defaults are assigned before parsing, so any field the parse never reaches keeps a
        // defined value.
        this._resultType = ResultType.UNKNOWN;
        this._isSpeech = false;
        this._isOutOfGrammar = false;
        this._nbest = null;
        this._interpretations = null;
        this._confidence = -1;
        this._userID = 0;
        this._refWakeupTimestamp = refWakeupTimestamp;
        this._wakeupPhrase = null;
        this._wakeupType = WakeupType.UNKNOWN;
        try {
            // Missing the "_resultType" key throws JSONException, which leaves the result as
            // UNKNOWN.
            String resultType = _rawResult.getString("_resultType");

            if (resultType.equals("NBest")) {
                this._resultType = ResultType.NBEST;
                // The speech flags come from "yes"/"no" strings, not JSON booleans. Any other
                // value counts as not speech and as in grammar.
                this._isSpeech = _rawResult.getString("_isSpeech").equals("yes");
                this._isOutOfGrammar = _rawResult.getString("_isInGrammar").equals("no");
                this._nbest = _rawResult.getJSONArray("_hypotheses");

                // An empty hypothesis list is legal. In that case confidence stays -1 and the user
                // ID stays 0.
                if (this._nbest.length() > 0) {
                    this._confidence = this._nbest.getJSONObject(0).getInt("_conf");
                    this._userID = getUserID(this._nbest);
                }

            } else if (resultType.equals("Table")) {
                this._resultType = ResultType.TABLE;
                this._interpretations = _rawResult.getJSONArray("_interpretations");
            } else {
                Logger.error(this, "VoCon result type not supported.");
            }

        } catch (JSONException e) {
            Logger.error(this, "Unable to parse VoCon results.", e);
        }
    }

    /**
     * Type of result
     * 
     * @return Returns the result type
     */
    public ResultType getResultType() {
        return _resultType;
    };

    /**
     * Indicates whether this is speech
     * 
     * @return true if it is speech
     */
    public boolean isSpeech() {
        // Every NBest-only accessor fails its state check on TABLE or UNKNOWN results rather than
        // returning a default value.
        Checker.checkState("ResultType", this._resultType == ResultType.NBEST);
        return _isSpeech;
    }

    /**
     * Indicates if the utterance is out of grammar
     * 
     * @return true if it is out of the current grammar
     */
    public boolean isOutOfGrammar() {
        Checker.checkState("ResultType", this._resultType == ResultType.NBEST);
        return _isOutOfGrammar;
    }
    
    /**
     * Checks whether a generic speech [...] has been recognized for this result with the given index.
     * @param hypothesisIndex
     * @return boolean
     */
    public boolean hasGenericSpeech(int hypothesisIndex) {
        // Looks for the "<...>" terminal with positive confidence, either at the top level of the
        // hypothesis or one level down inside non-terminal items.
        Checker.checkState("ResultType", this._resultType == ResultType.NBEST);
        boolean result = false;

        // An index past the end of the list returns false without failing. A negative index fails
        // inside getJSONObject, and that is logged and also returns false.
        if (hypothesisIndex < _nbest.length()) {
            try {
                
                JSONObject choice = this._nbest.getJSONObject(hypothesisIndex);
                JSONArray topChoiceArray = choice.getJSONArray("_items");
                
                for (int i = 0; i < topChoiceArray.length(); ++i) {
                    JSONObject aJSONObj = topChoiceArray.getJSONObject(i);
                    String type = aJSONObj.getString("_type");
                    if (!type.equals("terminal")) {
                        JSONArray innerArray = aJSONObj.getJSONArray("_items");
                        for (int k = 0; k < innerArray.length(); ++k) {
                            JSONObject anInnerObj = innerArray.getJSONObject(k);
                            String anInnterType = anInnerObj.getString("_type");
                            if (anInnterType.equals("terminal")
                                    && anInnerObj.getString("_orthography").equals("<...>")
                                    && anInnerObj.getInt("_conf") > 0) {
                                result = true;
                                // This break only leaves the inner loop. The outer loop keeps
                                // scanning, but the result stays true.
                                break;
                            }
                        }
                    } else if (aJSONObj.getString("_orthography").equals("<...>") && aJSONObj.getInt("_conf") > 0) {
                        result = true;
                        break;
                    }
                }

            } catch (JSONException e) {
                Logger.error(this, "Unable to detect generic speech data", e);
            }
        }

        // A parse failure partway through returns whatever was found before the failure.
        return result;
    }

    /**
     * The confidence for the top result (NBest results).
     * 
     * @return Returns the confidence level
     */
    public int getConfidence() {
        Checker.checkState("ResultType", this._resultType == ResultType.NBEST);
        return _confidence;
    }

    /**
     * Gets the user ID matching the top result (NBest results).
     * 
     * @return Returns the user ID of the match, or 0 if none
     */
    public int getUserID() {
        Checker.checkState("ResultType", this._resultType == ResultType.NBEST);
        return _userID;
    }

    /**
     * Wake up recognition phrases can be mapped in Vocon to the same grammar item, assuming they may begin with very
     * different words (and have variable number of words) and recognition is run against a direct acyclic graph.
     */
    void setRecognizedWakeupPhrase(List<String> wakeupPhrases) {
        if (this._nbest != null) {
            try {
                if (this._nbest.length() > 0) {
                    JSONObject topChoice = this._nbest.getJSONObject(0);
                    // optString gives an empty string when the key is missing, so the length check
                    // below skips hypotheses that have no start rule.
                    String wakeUpGrammarItemNameID = topChoice.optString("_startRule"); // ID of the start production
                                                                                        // rule
                    if (wakeUpGrammarItemNameID != null && wakeUpGrammarItemNameID.length() > 0) {
                        int index = wakeUpGrammarItemNameID.indexOf("#");
                        // index > 0 requires a non-empty prefix before '#'. A rule that starts
                        // with '#' is ignored.
                        if (index > 0) {
                            // The prefix before '#' is the hash code of the recognized phrase
                            int grammarItemID = Integer.valueOf(wakeUpGrammarItemNameID.substring(0, index));
                            for (String wakeupPhrase : wakeupPhrases) {
                                // When two phrases share a hash code, the first one in the list
                                // wins.
                                if (wakeupPhrase.hashCode() == grammarItemID) {
                                    this._wakeupPhrase = wakeupPhrase;
                                    break;
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Logger.error(this, "Error setting recognized wake-up phrase", e);
            }
        }
    }
    
    void setRecognizedWakeupType() {
        if (this._nbest != null) {
            try {
                if (this._nbest.length() > 0) {
                    JSONObject topChoice = this._nbest.getJSONObject(0);
                    String wakeUpGrammarItemNameID = topChoice.optString("_startRule"); // ID of the start production
                                                                                        // rule
                    if (wakeUpGrammarItemNameID != null && wakeUpGrammarItemNameID.length() > 0) {
                        // The type is decided only by whether the start rule contains "seamless".
                        // Any other non-empty rule counts as REGULAR.
                        boolean seamless = wakeUpGrammarItemNameID.contains("seamless");
                        this._wakeupType = seamless? WakeupType.SEAMLESS: WakeupType.REGULAR;
                    }
                }
            } catch (Exception e) {
                Logger.error(this, "Error setting recognized wake-up phrase", e);
            }
        }
    }

    /**
     * If recognition has been triggered by a wake-up, gets the recognized phrase
     * 
     * @return Returns the matched phrase.
     */
    public String getRecognizedWakeupPhrase() {
        Checker.checkState("ResultType", this._resultType == ResultType.NBEST);
        return this._wakeupPhrase;
    }
    
    /**
     * Obtain the type corresponding to the recognized wake-up
     * 
     * @return wake-up type
     */
    public int getWakeupType() {
        Checker.checkState("ResultType", this._resultType == ResultType.NBEST);
        return this._wakeupType;
    }

    /**
     * Gets the timestamp of when the wake up mode triggered (in ms, relative to Epoch time). This is useful when stop
     * recognition is triggered by external listener (e.g. KWD). Notice that in those cases, VoCon will be able to
     * compute start and end of speech for the most recent chunks that have been passed to the audio channel and thus
     * this function will return.
     * 
     * @return wake up timestamp indicator
     */
    public long getWakeupStartTimestamp() {
        Checker.checkState("ResultType", this._resultType == ResultType.NBEST);
        long wakeupStartTimestamp = REF_WAKEUP_TIMESTAMP_UNAVAILABLE;
        // Without a reference time, -1 is returned unchanged.
        if (this._refWakeupTimestamp != REF_WAKEUP_TIMESTAMP_UNAVAILABLE)
            try {
                // optInt gives 0 when "_beginTimeMs" is missing, so the start falls back to the
                // reference time itself. An empty hypothesis list throws and is logged, and -1 is
                // returned.
                int startOfSpeech_ms = this._nbest.getJSONObject(0).optInt("_beginTimeMs");
                // Worked example: reference 1000000 ms plus a begin time of 250 ms gives 1000250.
                wakeupStartTimestamp = this._refWakeupTimestamp + startOfSpeech_ms;
            } catch (JSONException e) {
                Logger.error(this, "Unable to parse wake-up start timestamp.", e);
            }
        return wakeupStartTimestamp;
    }

    /**
     * Gets the timestamp of when the wake up mode switched off
     * 
     * @return the timestamp indicator
     */
    public long getWakeupEndTimestamp() {
        Checker.checkState("ResultType", this._resultType == ResultType.NBEST);
        long wakeupEndTimestamp = REF_WAKEUP_TIMESTAMP_UNAVAILABLE;
        if (this._refWakeupTimestamp != REF_WAKEUP_TIMESTAMP_UNAVAILABLE) {
            JSONObject topChoice;
            try {
                topChoice = this._nbest.getJSONObject(0);
                JSONArray topChoiceArray = topChoice.getJSONArray("_items");
                // Every "wuw_X" item is checked, so the last one found sets the end timestamp. If
                // none is found, the value stays -1.
                for (int i = 0; i < topChoiceArray.length(); i++) {
                    JSONObject aJSONObj = topChoiceArray.getJSONObject(i);

                    String aTag = aJSONObj.getString("_orthography");

                    if (aTag.equals("wuw_X")) {
                        // The relative end in ms is added to the reference time; for example,
                        // 1000000 + 900 gives 1000900.
                        int endOfSpeech_ms = aJSONObj.getInt("_endTimeMs");
                        wakeupEndTimestamp = this._refWakeupTimestamp + endOfSpeech_ms;
                    }
                }
            } catch (JSONException e) {
                Logger.error(this, "Unable to parse wake-up end timestamp.", e);
            }
        }
        return wakeupEndTimestamp;
    }

    /**
     * Gets the raw result
     * 
     * @return Returns the list of choices
     */
    public JSONArray getChoiceList() {
        Checker.checkState("ResultType", this._resultType == ResultType.NBEST);
        return this._nbest;
    }

    /**
     * Gets the number of choices
     * 
     * @return Return the number of choices
     */
    public int getChoiceCount() {
        Checker.checkState("ResultType", this._resultType == ResultType.NBEST);
        return this._nbest.length();
    }

    /**
     * Gets the table list for Table-based results
     * 
     * @return Returns the interpretation table
     */
    public JSONArray getInterpretationList() {
        Checker.checkState("ResultType", this._resultType == ResultType.TABLE);
        return this._interpretations;
    }

    /**
     * Gets the set count for Table-based results
     * 
     * @return Return the interpretation table count
     */
    public int getInterpretationCount() {
        Checker.checkState("ResultType", this._resultType == ResultType.TABLE);
        return this._interpretations.length();
    }

    @Override
    public JSONObject toJSON() {
        com.ixnotec.dragon.toolkit.oem.api.json.JSONObject jsonObject = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();
        // Only the raw result is serialized. Wake-up phrase, type and reference timestamp are not
        // part of the JSON.
        jsonObject.tryPut(KEY_RAW_RESULT, _rawResult);

        return jsonObject;
    }

    @Override
    public String toString() {
        String ret = new String();
        switch (_resultType) {
        case NBEST:
            try {
                int i;
                // Only the top hypothesis is rendered. Each orthography is followed by a space, so
                // the text ends with a trailing space.
                JSONObject choice = this._nbest.getJSONObject(0);
                JSONArray jsonArray = choice.getJSONArray("_items");
                for (i = 0; i < jsonArray.length(); i++) {
                    JSONObject json = jsonArray.getJSONObject(i);
                    String type = json.getString("_type");
                    
                    if (type.equals("terminal"))
                        ret += json.getString("_orthography") + " ";
                    else {
                        // Non-terminal items contribute their children's orthographies, one level
                        // deep only.
                        JSONArray jsonArray2 = json.getJSONArray("_items");
                        int j;
                        for (j = 0; j < jsonArray2.length(); j++) {
                            JSONObject json2 = jsonArray2.getJSONObject(j);
                            ret += json2.getString("_orthography") + " ";
                        }
                    }
                }
            } catch (JSONException e) {
                // On error, the text collected so far is returned
                Logger.error(this, "Failed to parse top-entry.", e);
            }
            break;
        
        case TABLE:
        case UNKNOWN:
        default:
            ret = super.toString();
            break;
        }

        return ret;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + _confidence;
        result = prime * result + ((this._interpretations == null) ? 0 : this._interpretations.hashCode());
        // 1231 and 1237 are the constants that Boolean.hashCode uses for true and false.
        result = prime * result + (_isOutOfGrammar ? 1231 : 1237);
        result = prime * result + (_isSpeech ? 1231 : 1237);
        result = prime * result + ((this._nbest == null) ? 0 : this._nbest.hashCode());
        // Folds the 64-bit timestamp into an int the same way Long.hashCode does.
        result = prime * result + (int) (_refWakeupTimestamp ^ (_refWakeupTimestamp >>> 32));
        result = prime * result + ((this._resultType == null) ? 0 : this._resultType.hashCode());
        result = prime * result + _userID;
        result = prime * result + ((this._wakeupPhrase != null) ? this._wakeupPhrase.hashCode() : 0);
        result = prime * result + _wakeupType;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        // Must compare the same fields as hashCode so that equal objects get equal hashes.
        VoconResult other = (VoconResult) obj;
        if (this._confidence != other._confidence)
            return false;
        if (this._interpretations == null) {
            if (other._interpretations != null)
                return false;
        } else if (!this._interpretations.equals(other._interpretations))
            return false;
        if (this._isOutOfGrammar != other._isOutOfGrammar)
            return false;
        if (this._isSpeech != other._isSpeech)
            return false;
        if (this._nbest == null) {
            if (other._nbest != null)
                return false;
        } else if (!this._nbest.equals(other._nbest))
            return false;
        if (this._refWakeupTimestamp != other._refWakeupTimestamp)
            return false;
        if (this._resultType != other._resultType)
            return false;
        if (this._userID != other._userID)
            return false;
        if (this._wakeupPhrase == null){
            if (other._wakeupPhrase != null) {
                return false;
            }
        }
        else if (!this._wakeupPhrase.equals(other._wakeupPhrase)) {
            return false;
        }
        if (this._wakeupType != other._wakeupType) {
            return false;
        }
        return true;
    }

    /**
     * The caller has already checked that nbest has at least one entry. This reads the top
     * hypothesis only.
     */
    private static int getUserID(JSONArray nbest) throws JSONException {
        JSONObject json = nbest.getJSONObject(0);
        JSONArray jsonArray = json.getJSONArray("_items");

        int result = 0;
        for (int i = 0; i < jsonArray.length(); i++) {
            json = jsonArray.getJSONObject(i);
            // Only "tag" items are searched, and only their direct children.
            if (json.getString("_type").equals("tag")) {
                JSONArray innerArray = json.getJSONArray("_items");
                for (int j = 0; j < innerArray.length(); j++) {
                    JSONObject innerJson = innerArray.getJSONObject(j);
                    if (innerJson.has("_userID.lo32")) {
                        result = innerJson.getInt("_userID.lo32");
                        // A zero or negative ID does not stop the search. Because break leaves
                        // only the inner loop, a later tag item can still overwrite a positive ID.
                        if (result > 0) {
                            break;
                        }
                    }
                }
            }
        }

        return result;
    }
}
