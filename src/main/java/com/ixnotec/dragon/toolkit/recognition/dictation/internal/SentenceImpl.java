/*
 * Keeps one candidate sentence as an ordered list of timed tokens with a confidence score.
 * DictationResultImpl splices sentences through insertSentenceWithinTimings, which removes the
 * tokens overlapping a window, pushes later tokens back and inserts a shifted deep copy of another
 * sentence. The helpers below find positions by start time and move timings. Several methods
 * assume tokens are sorted by start time: getTokens stops its scan early and getEndTime reads only
 * the last token.
 */
package com.ixnotec.dragon.toolkit.recognition.dictation.internal;

import com.ixnotec.dragon.toolkit.oem.api.JSONCompliant;
import com.ixnotec.dragon.toolkit.oem.api.json.JSONArray;
import com.ixnotec.dragon.toolkit.recognition.dictation.Sentence;
import com.ixnotec.dragon.toolkit.recognition.dictation.Token;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SentenceImpl implements Sentence, JSONCompliant {
    private static final String KEY_CONFIDENCE = "conf";
    private static final String KEY_TOKENS = "tokens";

    /**
     * The reference is final but the contents are mutable, and getTokens() hands out this same
     * list.
     */
    private final ArrayList<TokenImpl> tokens;
    private double confidence;

    public SentenceImpl() {
        tokens = new ArrayList<TokenImpl>();
    }

    private SentenceImpl(ArrayList<TokenImpl> tokens, double confidence) {
        this.confidence = confidence;
        this.tokens = tokens;
    }
    
    /**
     * Both bounds must be non-negative and ordered, otherwise IllegalArgumentException is thrown.
     * The inserted sentence is cloned first, so this sentence never shares token objects with it.
     */
    void insertSentenceWithinTimings(SentenceImpl insertSentence, long timingBegin, long timingEnd, long newDRMaxTime){
        if(timingBegin < 0 || timingEnd < 0){
            throw new IllegalArgumentException("Timings cannot be negative");
        }
        if(timingBegin > timingEnd) {
            throw new IllegalArgumentException("The timings are corrupted, the timingBegin is greater than the timingEnd");
        }
        SentenceImpl sentenceToInsert = null;
        if(insertSentence != null){
            sentenceToInsert = (SentenceImpl) insertSentence.clone();
        }
        // An empty sentence simply adopts the clone's tokens and confidence, with no time shift.
        if (this.tokens.size() == 0) {
            if(sentenceToInsert != null){
                this.tokens.addAll(sentenceToInsert.tokens);
                this.confidence = sentenceToInsert.confidence;
            }
            return;
        }
        // List.remove(Object) matches by TokenImpl.equals, which compares word, times and
        // confidence.
        ArrayList<Token> oldTokensToDelete = this.getTokens(timingBegin, timingEnd);
        if(oldTokensToDelete.size() != 0){
            for(int i = 0; i < oldTokensToDelete.size(); i++){
                this.tokens.remove(oldTokensToDelete.get(i));
            }
        }
        // Shifting must come before the insertion-point search. A shifted token still starts at or
        // after timingBegin, so the search lands on the first of them and the new tokens go in
        // front of it. If no later token exists the index is -1 and the new tokens are appended.
        shiftTimingsStartingAtTiming(timingBegin, newDRMaxTime);
        
        int insertIndex = this.findTokenStartTimeThatFollowThisTiming(timingBegin);
        if (insertIndex == -1){
            insertIndex = this.tokens.size();
        }
        if (sentenceToInsert != null && sentenceToInsert.tokens.size() != 0) {
            // Inserted tokens are timed from zero, so adding timingBegin places them inside the
            // window. This sentence keeps its own confidence.
            sentenceToInsert.shiftTimingsStartingAtToken(timingBegin, 0);
            this.insertSentenceAtIndex(insertIndex, sentenceToInsert);
        }

    }

    /**
     * Moves the start and end of every token from index onward by difference; note that difference
     * comes before index in the arguments.
     */
    void shiftTimingsStartingAtToken(long difference, int index) {
        for (int i = index; i < this.tokens.size(); i++) {
            TokenImpl token = (TokenImpl) this.tokenAt(i);
            token.setStartTime(token.getStartTime() + difference);
            token.setEndTime(token.getEndTime() + difference);
        }
    }

    private void shiftTimingsStartingAtTiming(long timingStart, long difference) {
        int index = findTokenStartTimeThatFollowThisTiming(timingStart);
        if (index == -1) {
            return;
        }
        this.shiftTimingsStartingAtToken(difference, index);
    }

    /**
     * Linear scan returning the first index whose start time is at or after timing, or -1 if there
     * is none.
     */
    private int findTokenStartTimeThatFollowThisTiming(long timing) {
        for (int i = 0; i < this.tokens.size(); i++) {
            if (((TokenImpl) this.tokenAt(i)).getStartTime() >= timing) {
                return i;
            }
        }
        return -1;
    }
    
    private void insertSentenceAtIndex(int insertIndex, SentenceImpl insertSentence){
        // Inserting back to front at one fixed index keeps the tokens in order. Inserting x, y at
        // index 1 into a, c first gives a, y, c and then a, x, y, c.
        for(int i = (insertSentence.tokens.size() - 1); i >= 0; i--){
            this.tokens.add(insertIndex, insertSentence.tokens.get(i));
        }
    }

    public void appendTokenToSentence(TokenImpl newToken) {
        this.tokens.add(newToken);
    }

    List<TokenImpl> getTokens() {
        return this.tokens;
    }

    /**
     * A token is kept when it starts before timingEnd and ends after timingBegin. With tokens
     * 0-100, 100-200 and 200-300, the window 100-200 keeps only the middle one. The scan stops at
     * the first token starting after timingEnd.
     */
    public ArrayList<Token> getTokens(long timingBegin, long timingEnd) {
        ArrayList<Token> alternatives = new ArrayList<Token>();
        for (int i = 0; i < this.tokens.size(); i++) {
            TokenImpl current = (TokenImpl) this.tokenAt(i);
            long currentStartTime = current.getStartTime();
            long currentEndTime = current.getEndTime();
            if (currentStartTime < timingEnd && currentEndTime > timingBegin) {
                alternatives.add(current);
            }
            else if (currentStartTime > timingEnd) {
                break;
            }
        }
        return alternatives;
    }

    public void setConfidenceScore(double confidenceScore) {
        this.confidence = confidenceScore;
    }

    @Override
    public double getConfidenceScore() {
        return this.confidence;
    }

    @Override
    protected Sentence clone() {
        SentenceImpl newSentence = new SentenceImpl();
        newSentence.confidence = this.confidence;
        for (int i = 0; i < this.tokens.size(); i++) {
            TokenImpl newToken = ((TokenImpl) this.tokenAt(i)).clone();
            newSentence.tokens.add(newToken);
        }
        return newSentence;
    }

    @Override
    public String toString() {
        if (this.tokens.size() == 0) {
            return "";
        }
        StringBuffer result = new StringBuffer();
        // Starting as true suppresses a leading space. A space goes between two tokens unless the
        // current token has the no-space-before flag or the previous one has the no-space-after
        // flag. So Hello, a comma flagged no-space-before, and world render as "Hello, world".
        boolean previousWasNoSpaceAfter = true;
        for (int i = 0; i < this.tokens.size(); i++) {
            TokenImpl currentToken = this.tokens.get(i);
            if(!currentToken.hasNoSpaceBeforeDirective() && !previousWasNoSpaceAfter) {
                result.append(' ');
            }
            result.append(tokenAt(i).toString());
            previousWasNoSpaceAfter = currentToken.hasNoSpaceAfterDirective();
        }
        return result.toString();
    }

    @Override
    public int size() {
        return this.tokens.size();
    }

    @Override
    public Token tokenAt(int index) {
        return this.tokens.get(index);
    }

    // Normalises "\r\n" to "\n", then every "\n" to the system line separator.
    void replaceAllNewLineBySystemNewLine(){
        String SystemNewLine = System.getProperty("line.separator");
        if(SystemNewLine == null){
            SystemNewLine = "\n";
        }
        final String MicrosoftNewLine = "\r\n";
        final String AppleNewLine = "\n";
        
        for(int i = 0; i < this.tokens.size(); i++){
            TokenImpl currentToken = (TokenImpl) tokenAt(i);
            StringBuffer word = new StringBuffer(currentToken.getWord());
            
            for(int j = 0; j < word.length(); j++){
                int index = word.toString().indexOf(MicrosoftNewLine, j);
                if(index == -1){
                    break;
                }
                word.deleteCharAt(index);
                word.deleteCharAt(index);
                word.insert(index, '\n');
            }
            int index;
            // Each search resumes past the separator just inserted, so a separator that itself
            // contains "\n" is not replaced again. On a "\r\n" platform, "a\nb" becomes "a\r\nb"
            // exactly once.
            for(int j = 0; j < word.length(); j = (index + SystemNewLine.length())){
                index = word.toString().indexOf(AppleNewLine, j);
                if(index == -1){
                    break;
                }
                word.deleteCharAt(index);
                word.insert(index, SystemNewLine);
            }
            currentToken.setWord(word.toString());
        }
    }

    @Override
    public long getStartTime() {
        long startTime = 0;
        if (!this.tokens.isEmpty()) {
            startTime = tokens.get(0).getStartTime();
        }
        return startTime;
    }

    @Override
    public long getEndTime() {
        // Only the last token's end is read; an empty sentence gives 0.
        long endTime = 0;
        if (!this.tokens.isEmpty()) {
            int numberOfTokens = tokens.size() - 1;
            endTime = tokens.get(numberOfTokens).getEndTime();
        }
        return endTime;
    }
    
    @Override
    public int hashCode() {
        // Equal confidences give the same truncated term, so this stays consistent with equals.
        return tokens.hashCode() + ((int) (confidence * 1000));
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof SentenceImpl)) {
            return false;
        }
        SentenceImpl other = (SentenceImpl) obj;

        if (this.confidence != other.confidence || !this.tokens.equals(other.tokens)) {
            return false;
        }
        return true;
    }
    
    @Override
    public JSONObject toJSON() {
        com.ixnotec.dragon.toolkit.oem.api.json.JSONObject obj = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();
        obj.tryPut(KEY_CONFIDENCE, this.confidence);

        JSONArray jsonTokens = new JSONArray();
        for (TokenImpl token : this.tokens) {
            jsonTokens.tryPut(token.toJSON());
        }
        obj.tryPut(KEY_TOKENS, jsonTokens);
        return obj;
    }

    static SentenceImpl createFromJSON(JSONObject obj) throws JSONException {
        // "conf" and "tokens" are both required. The parsed list is adopted directly through the
        // private constructor.
        double confidence = obj.getDouble(KEY_CONFIDENCE);
        org.json.JSONArray jsonTokens = obj.getJSONArray(KEY_TOKENS);
        ArrayList<TokenImpl> tokens = new ArrayList<TokenImpl>(jsonTokens.length());
        for (int i = 0; i < jsonTokens.length(); i++) {
            tokens.add(TokenImpl.createFromJSON(jsonTokens.getJSONObject(i)));
        }
        return new SentenceImpl(tokens, confidence);
    }
}
