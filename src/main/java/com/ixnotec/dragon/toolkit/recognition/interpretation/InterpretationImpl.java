/*
 * Mutable implementation of Interpretation that callers fill through addPiece, addSlot,
 * setSlotType and setInnerSentence, and then read through the Interpretation getters. Slots are
 * stored twice: in insertion order in a list and by name in a map. Its text comes from the wrapped
 * inner sentence, not from itself.
 */
package com.ixnotec.dragon.toolkit.recognition.interpretation;

import com.ixnotec.dragon.toolkit.recognition.dictation.DictationResult;
import com.ixnotec.dragon.toolkit.recognition.dictation.internal.SentenceImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InterpretationImpl extends SentenceImpl implements Interpretation {

    private SentenceImpl _innerSentence;
    private final List<RawPiece> _pieceList;
    private final List<Slot> _slots;
    private String _slotType;
    private final Map<String, Slot> _slotMap;
    private final double _confidenceScore;

    /**
     * The confidence is fixed here and is not recomputed from slots or pieces added later.
     */
    public InterpretationImpl(double confidenceScore) {
        _pieceList = new ArrayList<RawPiece>();
        _slots = new ArrayList<Slot>();
        _slotMap = new HashMap<String, Slot>();
        _confidenceScore = confidenceScore;
    }

    public List<RawPiece> getRecognitionPieces() {
        return _pieceList;
    }
    
    public SentenceImpl getInnerSentence() {
        return _innerSentence;
    }
    
    public void setInnerSentence(SentenceImpl sImpl) {
        _innerSentence = sImpl;
    }
    
    public void addPiece(RawPiece rawPiece) {
        _pieceList.add(rawPiece);
    }

    public void addSlot(String slotName, String slotValue, double confidenceScore) {
        Slot slot = new Slot(slotName, slotValue, confidenceScore);
        _slots.add(slot);
        // The list keeps every slot, but the map keeps only the last one for each name. For
        // example, adding "city"="Boston" and then "city"="Paris" gives getSlots() two entries,
        // while getSlot("city") returns the Paris slot.
        _slotMap.put(slotName, slot);
    }
    
    public void addSlot(String slotName, DictationResult slotValue) {
        Slot slot = new Slot(slotName, slotValue);
        _slots.add(slot);
        _slotMap.put(slotName, slot);
    }
    
    public void setSlotType(String slotType) {
        _slotType = slotType;
    }
    
    @Override
    public List<Slot> getSlots() {
        // Returns the internal list itself, so slots added later appear in it.
        return _slots;
    }

    @Override
    public Slot getSlot(String slotName) {
        return _slotMap.get(slotName);
    }

    @Override
    public String getRecogType() {
        // Null until setSlotType is called.
        return _slotType;
    }

    @Override
    public double getConfidenceScore() {
        return _confidenceScore;
    }

    public String toString() {
        // Returns the empty string until setInnerSentence has been given a non-null sentence.
        return (_innerSentence != null ? _innerSentence.toString() : "");
    }
}
