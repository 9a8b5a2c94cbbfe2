/*
 * Represents one recognised word with its start and end times, a confidence, optional homophones
 * and per-language spoken forms, and two spacing flags. removeSpaceMarkers strips spacing markers
 * from incoming text and records them in the flags, which SentenceImpl.toString reads to decide
 * where spaces go. Equality, hashing and JSON cover only the word, the two times and the
 * confidence.
 */
package com.ixnotec.dragon.toolkit.recognition.dictation.internal;

import com.ixnotec.dragon.toolkit.oem.api.JSONCompliant;
import com.ixnotec.dragon.toolkit.recognition.dictation.EditorItem;
import com.ixnotec.dragon.toolkit.recognition.dictation.Token;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenImpl implements Token, JSONCompliant {
    private static final String KEY_WORD = "word";
    private static final String KEY_START = "start";
    private static final String KEY_END = "end";
    private static final String KEY_CONFIDENCE = "conf";
    
    /**
     * Matched as plain text with indexOf, not as a regular expression, so the backslash is part of
     * the marker.
     */
    private static final String NO_SPACE_BEFORE = "\\*no-space-before";
    private static final String NO_SPACE_AFTER = "\\*no-space-after";

    private List<String> homophones;

    private Hashtable<String, String> spokenForms;

    private String word;

    private long startTime;

    private long endTime;

    private double confidence;

    private boolean noSpaceBefore = false;
    private boolean noSpaceAfter = false;

    /**
     * word must not be null, because removeSpaceMarkers calls indexOf on it. The homophones are
     * copied into a new LinkedList, so later changes to the caller's list are not seen here.
     */
    public TokenImpl(String word, List<String> homophones, long startTime, long endTime, double confidence) {
        this.word = removeSpaceMarkers(word);
        this.homophones = new LinkedList<String>();
        if (homophones != null) {
            this.homophones.addAll(homophones);
        }
        this.startTime = startTime;
        this.endTime = endTime;
        this.confidence = confidence;
    }

    public TokenImpl(String word, long startTime, long endTime, double confidence) {
        this(word, null, startTime, endTime, confidence);
    }

    public String getWord() {
        return this.word;
    }

    /**
     * Unlike the constructor, this stores the text as given without stripping markers.
     */
    public void setWord(String word) {
        this.word = word;
    }

    @Override
    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    @Override
    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    @Override
    public double getConfidenceScore() {
        return this.confidence;
    }

    @Override
    public String toString() {
        return this.word;
    }

    @Override
    public TokenImpl clone() {
        // The constructor receives an already stripped word and would leave both flags false, so
        // they are copied explicitly afterwards.
        TokenImpl newToken = new TokenImpl(this.word, this.homophones, this.startTime, this.endTime, this.confidence);
        newToken.noSpaceAfter = this.noSpaceAfter;
        newToken.noSpaceBefore = this.noSpaceBefore;
        return newToken;
    }

    public void append(String suffix) {
        this.word += suffix;
    }
    
    @Override
    public boolean hasNoSpaceBeforeDirective(){
        return this.noSpaceBefore;
    }
    
    @Override
    public boolean hasNoSpaceAfterDirective(){
        return this.noSpaceAfter;
    }

    @Override
    public EditorItem.Type getType() {
        return EditorItem.Type.TOKEN;
    }

    @Override
    public int length() {
        return this.word.length();
    }
    
    @Override
    public int hashCode() {
        // The long times are truncated to int. Equal tokens still produce equal sums.
        return this.word.hashCode() + ((int) this.startTime) + ((int) this.endTime) + ((int) (this.confidence * 1000));
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof TokenImpl)) {
            return false;
        }

        TokenImpl other = (TokenImpl) obj;
       // Homophones, spoken forms and spacing flags take no part in equality.
       if (!this.word.equals(other.word) || this.startTime != other.startTime || this.endTime != other.endTime || this.confidence != other.confidence) {
            return false;
        }
        return true;
    }

    @Override
    public JSONObject toJSON() {
        com.ixnotec.dragon.toolkit.oem.api.json.JSONObject obj = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();
        obj.tryPut(KEY_WORD, this.word);
        obj.tryPut(KEY_START, this.startTime);
        obj.tryPut(KEY_END, this.endTime);
        obj.tryPut(KEY_CONFIDENCE, this.confidence);
        return obj;
    }

    /**
     * The stored word passes through the constructor again, so any marker in it is stripped and
     * sets the matching flag.
     */
    static TokenImpl createFromJSON(JSONObject obj) throws JSONException {
        String word = obj.getString(KEY_WORD);
        long startTime = obj.getLong(KEY_START);
        long endTime = obj.getLong(KEY_END);
        double confidence = obj.getDouble(KEY_CONFIDENCE);
        return new TokenImpl(word, null, startTime, endTime, confidence);
    }
    
   
    @Override
    public String getWrittenForm() {
        return this.word;
    }

    @Override
    public Hashtable<String, String> getSpokenForms() {
        // Stays null until the first addSpokenForm call creates the table.
        return this.spokenForms;
    }

    public void addHomophone(String homophone) {
        this.homophones.add(removeSpaceMarkers(homophone));
    }

    public void addSpokenForm(String lang, String spokenForm) {
        if (this.spokenForms == null) {
            this.spokenForms = new Hashtable<String, String>();
        }
        this.spokenForms.put(lang, removeSpaceMarkers(spokenForm));
    }
    
    /**
     * Removes only the first occurrence of each marker and sets the matching flag on this token,
     * even when the text is a homophone or a spoken form. Example: "hello\*no-space-after" becomes
     * "hello" with noSpaceAfter true.
     */
    private String removeSpaceMarkers(String word){
        String newWord = word;
        if(newWord.indexOf(NO_SPACE_BEFORE) != -1){
            this.noSpaceBefore = true;
            int index = newWord.indexOf(NO_SPACE_BEFORE);
            if ((index + NO_SPACE_BEFORE.length()) == newWord.length()) {
                newWord = newWord.substring(0, index);
            } else {
                newWord = newWord.substring(0, index) + newWord.substring(index + NO_SPACE_BEFORE.length());
            }
        }
        if(newWord.indexOf(NO_SPACE_AFTER) != -1){
            this.noSpaceAfter = true;
            int index = newWord.indexOf(NO_SPACE_AFTER);
            if ((index + NO_SPACE_AFTER.length()) == newWord.length()) {
                newWord = newWord.substring(0, index);
            } else {
                newWord = newWord.substring(0, index) + newWord.substring(index + NO_SPACE_AFTER.length());
            }
        }
        return newWord;
    }

    
}
