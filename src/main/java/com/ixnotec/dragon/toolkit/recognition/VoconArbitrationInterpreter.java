/*
 * Decides from a local VoconResult whether recognition should continue to the cloud, without
 * interpreting the result itself. getInterpretedResult clears _isDecoyGrammar and returns null.
 * processForCloud reads that flag to label an out-of-grammar result and returns true for every
 * case except a plain local match. getUpdateRequiredList returns a new empty list on each call.
 */
package com.ixnotec.dragon.toolkit.recognition;

import com.ixnotec.dragon.toolkit.cloudservices.DataParam;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;
import com.ixnotec.dragon.toolkit.vocon.VoconResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Interpreter for VOCON to decide whether to send the result to the server for arbitration.
 */
public class VoconArbitrationInterpreter implements RecognitionInterpreter<LocalRecognitionResult> {
    /**
     * Defines the enum for Vocon decision.
     */
    public static enum Decision {
        LOCAL,
        OPEN_SPEECH,
        OUT_OF_GRAMMAR,
        DECOY_GRAMMAR,
        NOISE
    }

    /**
     * Chooses between the "decoy-grammar" and "out-of-grammar" labels in processForCloud; within
     * this class only getInterpretedResult assigns it, and always to false.
     */
    protected boolean _isDecoyGrammar;

    /*
     * @see
     * com.ixnotec.dragon.toolkit.recognition.RecognitionInterpreter#getInterpretedResult(java.lang.
     * Object)
     */
    @Override
    public InterpretedRecognition getInterpretedResult(LocalRecognitionResult vocon)
            throws InterpretException {
        Checker.checkArgForCondition("voconResult", "instanceof VoconResult", vocon instanceof VoconResult);
        _isDecoyGrammar = false;

        // Always return null for vocon, since we're not interpret it here.
        return null;
    }

    /*
     * @see com.ixnotec.dragon.toolkit.recognition.RecognitionInterpreter#processForCloud(java.lang.
     * Object, java.util.List)
     */
    @Override
    public boolean processForCloud(LocalRecognitionResult vocon, List<DataParam> parameters) {
        Checker.checkArgForCondition("voconResult", "instanceof VoconResult", vocon instanceof VoconResult);

        boolean processForCloud = true;
        String decision = "local";
        VoconResult voconResult = (VoconResult) vocon;

        // The checks run in order and the first match wins: out of grammar, then speech with zero
        // choices as noise, then generic speech in choice 0 as open speech. Only when none holds
        // does the decision stay "local" and the method return false. The decision string goes
        // only to the debug log.
        if (voconResult.isOutOfGrammar()) {
            decision = _isDecoyGrammar
                    ? "decoy-grammar"
                            : "out-of-grammar";
        } else if (voconResult.isSpeech() && (voconResult.getChoiceCount() == 0)) {
            decision = "noise";
        } else if (voconResult.hasGenericSpeech(0)) {
            decision = "open-speech";
        } else {
            processForCloud = false;
        }

        Logger.debug(this, "\"vocon_decision\" = \"" + decision + "\"");

        return processForCloud;
    }

    /*
     * @see
     * com.ixnotec.dragon.toolkit.recognition.RecognitionInterpreter#getUpdateRequiredList(java.lang.
     * Object)
     */
    @Override
    public List<String> getUpdateRequiredList(LocalRecognitionResult result) {
        return new ArrayList<String>(0);
    }

}
