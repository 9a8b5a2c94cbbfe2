/*
 * Bundles a list of interpretations with a dictation-result view built from their inner sentences.
 * The same alternatives can then be read either as interpretations or as plain dictation
 * sentences.
 */
package com.ixnotec.dragon.toolkit.recognition.interpretation;

import com.ixnotec.dragon.toolkit.recognition.dictation.DictationResult;
import com.ixnotec.dragon.toolkit.recognition.dictation.internal.DictationResultImpl;
import com.ixnotec.dragon.toolkit.recognition.dictation.internal.SentenceImpl;
import com.ixnotec.dragon.toolkit.util.internal.ReadOnlyList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class InterpretationResult {
    private final List<Interpretation> _nInterpList;
    private final DictationResultImpl _innerDictationResult;
    
    public InterpretationResult(List<InterpretationImpl> interpList, 
            Map<String, String> attributes) {
        ArrayList<SentenceImpl> sentences = new ArrayList<SentenceImpl>();
        // Sentence i of the dictation result is the inner sentence of interpretation i. Inner
        // sentences are read here, so setInnerSentence must be called before this constructor
        // runs.
        for (InterpretationImpl interp: interpList) {
            sentences.add(interp.getInnerSentence());
        }
        _innerDictationResult =  new DictationResultImpl(sentences, attributes);
        _nInterpList = new ReadOnlyList(interpList);
    }
    
    public List<Interpretation> getInterpretations() {
        return _nInterpList;
    }
    
    public DictationResult asDictationResult() {
        return _innerDictationResult;
    }
}
