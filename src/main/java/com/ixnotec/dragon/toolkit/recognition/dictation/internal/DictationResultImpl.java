/*
 * Holds a dictation result as a list of candidate sentences, each an ordered run of timed tokens,
 * plus an optional map of string metadata. The constructor rewrites line breaks in every token to
 * the platform separator. merge and append splice another result into this one index by index:
 * sentence i here is paired with sentence i there, SentenceImpl does the token surgery, and any
 * surplus sentences are cloned onto the end. getAlternatives reads one time window across all
 * sentences and keeps each distinct reading once, while toJSON and createFromJSON round-trip the
 * whole structure.
 */
package com.ixnotec.dragon.toolkit.recognition.dictation.internal;

import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.json.JSONArray;
import com.ixnotec.dragon.toolkit.recognition.dictation.Alternative;
import com.ixnotec.dragon.toolkit.recognition.dictation.Alternatives;
import com.ixnotec.dragon.toolkit.recognition.dictation.DictationResult;
import com.ixnotec.dragon.toolkit.recognition.dictation.Sentence;
import com.ixnotec.dragon.toolkit.recognition.dictation.Token;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DictationResultImpl extends DictationResult {
    private static final String KEY_SENTENCES = "sentences";

    private static final String KEY_EXTRA = "extra";

    /**
     * May be null; updateExtraInformation and toJSON then skip it, and createFromJSON builds it
     * only when an "extra" object is present.
     */
    private Map<String, String> extraInformation;
    /**
     * The list passed to the constructor is kept, not copied, and merge and append add to it in
     * place, so the caller's list changes too.
     */
    private ArrayList<SentenceImpl> sentences;

    public DictationResultImpl(ArrayList<SentenceImpl> sentences, Map<String, String> extraInformation) {
        Logger.debug(this, "Received " + sentences.size() + " sentences constituting the dictation result.");
        this.sentences = sentences;
        this.extraInformation = extraInformation;
        // Normalisation runs on every construction, so results built by createFromJSON go through
        // it as well.
        for (int i = 0; i<this.sentences.size(); i++){
            this.sentences.get(i).replaceAllNewLineBySystemNewLine();
        }
    }

    @Override
    public Sentence sentenceAt(int index){
        return this.getSentenceAt(index);
    }
    
    /**
     * Returns the concrete type for merge and append; an out-of-range index such as -1 or size()
     * yields null instead of throwing.
     */
    SentenceImpl getSentenceAt(int index){
        if(index < 0 || index >= this.sentences.size()){
            return null;
        }
        else{
            return this.sentences.get(index);
        }
    }

    @Override
    public int size() {
        return this.sentences.size();
    }

    @Override
    public Map<String, String> getExtraInformation() {
        return extraInformation;
    }
    
    @Override
    public String toString(){
        if(this.sentences.size() > 0){
            return this.sentences.get(0).toString();
        }
        else{
            return "";
        }
    }

    /**
     * "utterance-length" and "processed-audio-frame-count" are added as integers when both maps
     * have them, so "1200" and "800" become "2000". "InputAudioLength" is simply taken from the
     * new map. A non-integer value makes Integer.parseInt throw NumberFormatException, and a null
     * map on either side leaves everything unchanged.
     */
    private void updateExtraInformation(Map<String, String> updateWith) {
        if (extraInformation == null || updateWith == null) {
            return;
        }
        String length1 = extraInformation.get("utterance-length");
        String length2 = updateWith.get("utterance-length");
        if (length1 != null && length2 != null) {
            extraInformation.put("utterance-length", Integer.valueOf(Integer.parseInt(length1) + Integer.parseInt(length2)).toString());
        }

        String processedAudioFrameCount1 = extraInformation.get("processed-audio-frame-count");
        String processedAudioFrameCount2 = updateWith.get("processed-audio-frame-count");
        if (processedAudioFrameCount1 != null && processedAudioFrameCount2 != null) {
            extraInformation.put("processed-audio-frame-count", Integer.valueOf(Integer.parseInt(processedAudioFrameCount1) + Integer.parseInt(processedAudioFrameCount2)).toString());
        }
        
        String streamingInputAudioLength2 = updateWith.get("InputAudioLength");
        if(streamingInputAudioLength2 != null){
            extraInformation.put("InputAudioLength", streamingInputAudioLength2);
        }
    }
    
    @Override
    public void merge(DictationResult newDR, long timingBegin, long timingEnd){
        if(timingBegin < 0){
            throw new IllegalArgumentException("Timings cannot be negative");
        }
        if(timingBegin > timingEnd){
            throw new IllegalArgumentException("The timings are corrupted, the timingBegin is greater than the timingEnd");
        }
        // timingEnd may not pass the latest end time found across this result's sentences.
        long maxTimeToMerge = 0;
        for (int i = 0; i<this.size(); i++){
            long thisEndTime = this.getSentenceAt(i).getEndTime();
            if(thisEndTime > maxTimeToMerge){
                maxTimeToMerge = thisEndTime;
            }
        }
        if(timingEnd > maxTimeToMerge){
            throw new IllegalArgumentException("timingEnd is greater than maximum time");
        }
        
        // The latest token end among newDR's sentences; tokens here that follow the window are
        // pushed back by this amount.
        long newDRMaxTime = 0;
        for (int i = 0; i<newDR.size(); i++){
            long thisEndTime = ((SentenceImpl) newDR.sentenceAt(i)).getEndTime();
            if(thisEndTime > newDRMaxTime){
                newDRMaxTime = thisEndTime;
            }
        }
        
        // A sentence here with no partner in newDR gets null, which still cuts out the window and
        // shifts later tokens but inserts nothing.
        for(int i = 0; i < this.size(); i++){
            SentenceImpl sentence = null;
            if(i < newDR.size()){
                sentence = ((DictationResultImpl)newDR).getSentenceAt(i);
            }
            this.getSentenceAt(i).insertSentenceWithinTimings(sentence, timingBegin, timingEnd, newDRMaxTime);
        }
        // Candidates in newDR with no counterpart here are cloned, shifted by timingBegin and
        // added as new sentences.
        for(int i = this.size(); i < newDR.size(); i++){
            SentenceImpl newSentence = (SentenceImpl) ((SentenceImpl) newDR.sentenceAt(i)).clone();
            newSentence.shiftTimingsStartingAtToken(timingBegin, 0);
            this.sentences.add(newSentence);
        }
        
        this.updateExtraInformation(newDR.getExtraInformation());
    }

    @Override
    public void append(DictationResult newDR) {
        if(newDR == null){
            throw new IllegalArgumentException("newDR cannot be null!");
        }
        long oldDRMaxTime = 0;
        for (int i = 0; i<this.size(); i++){
            long thisEndTime = this.getSentenceAt(i).getEndTime();
            if(thisEndTime > oldDRMaxTime){
                oldDRMaxTime = thisEndTime;
            }
        }
        for (int i = 0; i<this.size(); i++){
            SentenceImpl sentence = null;
            if(i < newDR.size()){
                sentence = (SentenceImpl)newDR.sentenceAt(i);
            }
            this.getSentenceAt(i).insertSentenceWithinTimings(sentence, oldDRMaxTime, oldDRMaxTime, 0);
        }
        // When this result is empty, oldDRMaxTime stays 0, so newDR's sentences are copied
        // unshifted.
        for(int i = this.size(); i < newDR.size(); i++){
            SentenceImpl newSentence = (SentenceImpl) ((SentenceImpl) newDR.sentenceAt(i)).clone();
            newSentence.shiftTimingsStartingAtToken(oldDRMaxTime, 0);
            this.sentences.add(newSentence);
        }
        
        this.updateExtraInformation(newDR.getExtraInformation());
    }

    // this method gets alternatives at the specified times, if begin == end
    // we will just return the token at that timing.
    @Override
    public Alternatives getAlternatives(long begin, long end) {
        Logger.debug(this, "Getting alternatives of at times ["+begin+", "+end+"]");
        if(end < 0 || end < begin) {
            return null;
        }
        
        long maxTimeToMerge = 0;
        for (int i = 0; i<this.size(); i++){
            long thisEndTime = this.getSentenceAt(i).getEndTime();
            if(thisEndTime > maxTimeToMerge){
                maxTimeToMerge = thisEndTime;
            }
        }
        // A window starting at or after the latest end time of all sentences cannot overlap any
        // token, so null is returned early.
        if(begin >= maxTimeToMerge){
            return null;
        }
        ArrayList<Alternative> alternatives = new ArrayList<Alternative>();
        ArrayList<String> alternativesStrings = new ArrayList<String>();
        for (int i = 0 ; i < sentences.size(); i++) {
            // Overlap is strict: a zero-width window at 150 returns a token spanning 100-200, but
            // not one that merely starts or ends at 150.
            ArrayList<Token> timingTokens = sentences.get(i).getTokens(begin, end);
            
            Alternative alternative = new AlternativeImpl(timingTokens);
            Logger.debug(this, "Got alternative ["+alternative + "] for sentence at index " + i);
            if (alternative.size() == 0) {
                Logger.debug(this, "Got no alternative for sentence at index " + i);
                continue;
            }
            
            String asString = alternative.toString();
            // Sentences that read the same over this window yield one entry. They are compared by
            // the string form of AlternativeImpl, and the lowest sentence index wins.
            if(alternativesStrings.contains(asString)){
                Logger.debug(this, "That alternative has already been given by another sentence.");
                continue;
            }
            alternatives.add(alternative);
            alternativesStrings.add(asString);
        }
        if (alternatives.size() == 0) {
            return null;
        }
        
        return new AlternativesImpl(alternatives);
    }
    
    @Override
    public JSONObject toJSON() {
        com.ixnotec.dragon.toolkit.oem.api.json.JSONObject obj = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();
        JSONArray jsonSentences = new JSONArray();
        for (SentenceImpl sentence : this.sentences) {
            jsonSentences.tryPut(sentence.toJSON());
        }
        obj.tryPut(KEY_SENTENCES, jsonSentences);
        
        if (this.extraInformation != null) {
            com.ixnotec.dragon.toolkit.oem.api.json.JSONObject jsonExtra = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();
            for (Map.Entry<String, String> entry : this.extraInformation.entrySet()) {
                jsonExtra.tryPut(entry.getKey(), entry.getValue());
            }
            obj.tryPut(KEY_EXTRA, jsonExtra);
        }
        return obj;
    }

    /**
     * "sentences" is required, and getJSONArray throws JSONException if it is missing. "extra" is
     * optional and leaves the map null when absent. Each extra value is read with getString.
     */
    public static DictationResultImpl createFromJSON(JSONObject json) throws JSONException {
        org.json.JSONArray jsonSentences = json.getJSONArray(KEY_SENTENCES);
        ArrayList<SentenceImpl> sentences = new ArrayList<SentenceImpl>(jsonSentences.length());
        for (int i = 0; i < jsonSentences.length(); i++) {
            sentences.add(SentenceImpl.createFromJSON(jsonSentences.getJSONObject(i)));
        }
        
        JSONObject jsonExtra = json.optJSONObject(KEY_EXTRA);
        Map<String, String> extraInformation = null;
        if(jsonExtra != null) {
            extraInformation = new HashMap<String, String>();
            // names() gives null for an empty object, which leaves the map empty.
            org.json.JSONArray jsonExtraKeys = jsonExtra.names();
            for (int i = 0; jsonExtraKeys != null && i < jsonExtraKeys.length(); i++) {
                String key = jsonExtraKeys.getString(i);
                extraInformation.put(key, jsonExtra.getString(key));
            }
        }
        return new DictationResultImpl(sentences, extraInformation);
    }
    
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime
                * result
                + ((extraInformation == null) ? 0 : extraInformation.hashCode());
        result = prime * result
                + ((sentences == null) ? 0 : sentences.hashCode());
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
        DictationResultImpl other = (DictationResultImpl) obj;
        if (extraInformation == null) {
            if (other.extraInformation != null)
                return false;
        } else if (!extraInformation.equals(other.extraInformation))
            return false;
        if (sentences == null) {
            if (other.sentences != null)
                return false;
        } else if (!sentences.equals(other.sentences))
            return false;
        return true;
    }
}
