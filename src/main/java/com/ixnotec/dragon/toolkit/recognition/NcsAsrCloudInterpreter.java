/*
 * Turns a cloud recognition result, held as a tree of Data values, into an InterpretedRecognition,
 * and reports which items the service flags for upload. getInterpretedResult checks the top-level
 * dictionary, requires the "interp_xml_results" format and parses the "xml_results" text through
 * DictationResultManager. It then makes one choice from each parsed interpretation.
 * getUpdateRequiredList reads the same dictionary on its own and collects the ids flagged in
 * "force_upload_flags", and processForCloud accepts every result. The class keeps no fields, so
 * its methods share no state and can be called in any order.
 */
package com.ixnotec.dragon.toolkit.recognition;

import com.ixnotec.dragon.toolkit.cloudservices.DataParam;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.CloudRecognitionResult;
import com.ixnotec.dragon.toolkit.core.data.Data;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.recognition.dictation.DictationResultManager;
import com.ixnotec.dragon.toolkit.recognition.interpretation.Interpretation;
import com.ixnotec.dragon.toolkit.recognition.interpretation.InterpretationResult;

import java.util.ArrayList;
import java.util.List;

public class NcsAsrCloudInterpreter implements RecognitionInterpreter<CloudRecognitionResult> {
    @Override
    public InterpretedRecognition getInterpretedResult(CloudRecognitionResult result)
            throws InterpretException {
        Data rootDict = result.getDictionary();

        // The type-code check guards the cast to Data.Dictionary below; a null root or one of
        // another type ends interpretation with an InterpretException.
        if ((rootDict == null) || (rootDict.getType() != 224)) {
            throw new InterpretException("Couldn't find top-level result dictionary");
        }

        Logger.debug(this, "Trying to parse result: " + rootDict.toString());

        Data.Dictionary rootlevel = (Data.Dictionary) rootDict;
        String prompt = null;
        String resultFormat = null;

        Data.String promptData = rootlevel.getString("prompt");

        if (promptData != null) {
            prompt = promptData.value;
        }

        Data.String resultFormatData = rootlevel.getString("result_format");

        if (resultFormatData != null) {
            resultFormat = resultFormatData.value;
        }

        InterpretedRecognition interpRecognition;

        // The prompt is optional, and without one the no-argument constructor is used. The object
        // is built before the format check, so a bad format still throws and this object is simply
        // dropped.
        if (prompt != null) {
            interpRecognition = new InterpretedRecognition(prompt);
        } else {
            interpRecognition = new InterpretedRecognition();
        }

        // Only the exact string "interp_xml_results" passes; a missing result_format counts as a
        // mismatch and throws.
        if ((resultFormat == null) || !resultFormat.equals("interp_xml_results")) {
            throw new InterpretException("Expected result_format == interp_xml_results");
        }

        Data.String xmlResults = rootlevel.getString("xml_results");

        if (xmlResults == null) {
            throw new InterpretException("Expected xml_results");
        }

        // The XML text is passed as bytes from String.getBytes(), which encodes with the platform
        // default charset.
        InterpretationResult bnfResults = DictationResultManager
                .createInterpretationResult(
                        xmlResults.value.getBytes());

        if (bnfResults == null) {
            throw new InterpretException("No interpretation result!");
        }

        List<Interpretation> interplist = bnfResults.getInterpretations();

        // A null parse result or an empty interpretation list both throw, so any returned result
        // carries at least one choice.
        if (interplist.isEmpty()) {
            throw new InterpretException("No interpretations found");
        }

        // One choice per interpretation
        for (Interpretation interp : interplist) {
            List<Interpretation.Slot> slotlist = interp.getSlots();
            List<InterpretedRecognition.Phrase> phrases = new ArrayList<InterpretedRecognition.Phrase>();

            for (Interpretation.Slot s : slotlist) {
                // Slots named "fill" add no phrase, so an interpretation whose slots are all
                // "fill" still becomes a choice with an empty phrase list.
                if ("fill".equals(s.name)) {
                    continue;
                }

                /*
                 * Tag in paremesters data for recognition choice
                 */
                List<InterpretedRecognition.Word> words = new ArrayList<InterpretedRecognition.Word>();

                words.add(new InterpretedRecognition.Word(s.text, null,
                        null, 0, 0));

                InterpretedRecognition.Phrase p;

                // A slot with a dictation result becomes a phrase built from that result.
                // Otherwise the phrase takes the slot text, the one-word list built above with
                // both times at 0, and a true flag.
                if (s.dictationResult != null) {
                    p = new InterpretedRecognition.Phrase(s.name,
                            s.dictationResult,
                            null);
                } else {
                    p = new InterpretedRecognition.Phrase(s.name, s.text, words,
                            null,
                            true);
                }

                phrases.add(p);
            }

            // The choice text is the interpretation's toString() and its recog type goes alongside
            // it, with the score passed as 0 for every choice.
            interpRecognition.addChoice(interp.toString(),
                    interp.getRecogType(),
                    0,
                    phrases,
                    null);
        }

        return interpRecognition;
    }

    @Override
    public List<String> getUpdateRequiredList(CloudRecognitionResult cloudResult) {
        List<String> forceUploadIDs;
        Data rootDict = cloudResult.getDictionary();

        // Every path assigns a new ArrayList, so callers get an empty list rather than null when
        // nothing applies.
        if ((rootDict == null) || (rootDict.getType() != 224)) {
            // Nothing to do
            forceUploadIDs = new ArrayList<String>(0);
        } else {
            Data.Dictionary rootlevel = (Data.Dictionary) rootDict;

            Data forceUploadFlagsObj = rootlevel.get("force_upload_flags");

            forceUploadIDs = new ArrayList<String>(0);

            // Only a sequence under "force_upload_flags" is read; a missing or differently typed
            // value leaves the list empty.
            if ((forceUploadFlagsObj != null) && (forceUploadFlagsObj.getType() == 16)) {
                Data.Sequence forceUploadFlags = (Data.Sequence) forceUploadFlagsObj;

                forceUploadIDs = new ArrayList<String>(forceUploadFlags.size());

                for (int i = 0; i < forceUploadFlags.size(); i++) {
                    Data forceUploadData = forceUploadFlags.get(i);

                    // Entries that are not dictionaries are skipped, and a dictionary counts only
                    // when its force_upload integer is exactly 1. Repeated ids are added once, so
                    // entries {id "a", 1}, {id "b", 0}, {id "a", 1} yield ["a"].
                    if (forceUploadData.getType() == 224) {
                        Data.Dictionary forceUploadDict = (Data.Dictionary) forceUploadData;

                        Data.Integer forceUploadObj = forceUploadDict.getInt("force_upload");

                        if ((forceUploadObj != null) && (forceUploadObj.value == 1)) {
                            Data.String forceUploadID = forceUploadDict.getString("id");

                            if (!forceUploadIDs.contains(forceUploadID.value)) {
                                forceUploadIDs.add(forceUploadID.value);
                            }
                        }
                    }
                }
            }
        }

        return forceUploadIDs;
    }

    /*
     * @see com.ixnotec.dragon.toolkit.recognition.RecognitionInterpreter#processForCloud(java.lang.Object, java.util.List)
     */
    @Override
    public boolean processForCloud(CloudRecognitionResult cloudResult,
            List<DataParam> parameters) {
        // Every cloud result is accepted for cloud processing without looking at the arguments.
        return true;
    }
}
