package com.ixnotec.dragon.toolkit.hybrid;

import com.ixnotec.dragon.toolkit.recognition.InterpretException;
import com.ixnotec.dragon.toolkit.recognition.InterpretedRecognition;
import com.ixnotec.dragon.toolkit.recognition.InterpretedRecognitionCombiner;

/** 
 * Implements a "hybrid" recognition heuristic.
 * <p>
 * This class combines two separate recognition results, typically sourced from the two components of the hybrid recogniser (local embedded and online server),
 * into a new recognition result that is potentially superior to either input result.  
 */
public class HybridRecognitionCombiner implements InterpretedRecognitionCombiner {

    /**
     * Upper bound on the number of choices in a combined result.
     */
    private static final int MAX_RESULTS = 10;
    
    /**
     * Performs a combining operation on two input results.
     * <p>
     * If only one of the inputs has choices, that input is returned. Otherwise each choice of result1 has its
     * unrecognized phrases resolved using result2, and the resolved choices (at most {@value #MAX_RESULTS}) form
     * the combined output. If no choice could be resolved, result1 is returned.
     * 
     * @param result1 The resolved result of from the first recognizer, from which the highest result presented to the user is selected.
     * @param result2 An alternative result to potentially merge with the elements of result1 to "fill in the blanks".
     * @return A combined result resolved from the given inputs.
     * @throws InterpretException if neither input contains any choice.
     */

    @Override
    public InterpretedRecognition combine(InterpretedRecognition result1, InterpretedRecognition result2) throws InterpretException {

        // A null result and a result with zero choices are treated the same.
        if ((result1 == null || result1.getChoiceCount() == 0) &&
                (result2 == null || result2.getChoiceCount() == 0)) {
            throw new InterpretException("No results to combine");
        }
        
        if (result1 == null || result1.getChoiceCount() == 0) {
            return result2;
        }
        
        if (result2 == null || result2.getChoiceCount() == 0) {
            return result1;
        }
        
        InterpretedRecognition combinedResults = new InterpretedRecognition();

        // resolve the unrecognized phrases of each choice of result1 using result2
        for (int i = 0; i < result1.getChoiceCount() && combinedResults.getChoiceCount() < MAX_RESULTS; i++) {
            InterpretedRecognition.Choice choice1 = result1.getChoice(i);
            InterpretedRecognition.Choice combinedChoice = choice1.resolveUnrecognizedPhrases(result2, true);

            if (combinedChoice != null) {
                // Each resolved choice is copied into a new result, so result1 and result2 are not
                // modified by addChoice.
                combinedResults.addChoice(combinedChoice.toString(), combinedChoice.getRecognitionType(), combinedChoice.getScore(), combinedChoice.getPhrases(),
                        combinedChoice.getExtra());
            }
        }
        
        // Nothing in combinedResults could be resolved, therefore we just use result1
        if (combinedResults.getChoiceCount() == 0) {
            return result1;
        }
        
        return combinedResults;
    }

}
