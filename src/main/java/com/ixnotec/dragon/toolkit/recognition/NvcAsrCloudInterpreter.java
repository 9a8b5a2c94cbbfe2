/*
 * Maps a cloud result's Data tree to an InterpretedRecognition and lists the ids the service marks
 * for forced upload. getInterpretedResult validates the root dictionary, insists on the
 * "interp_xml_results" format, and hands the "xml_results" string to DictationResultManager for
 * parsing. Each resulting interpretation becomes one choice whose phrases come from its non-"fill"
 * slots. getUpdateRequiredList inspects the root dictionary separately, and processForCloud always
 * returns true. With no instance fields, the three methods share no state and need no call order.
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

/**
 * Interpreter for the NVC ASR recognition model.
 */
public class NvcAsrCloudInterpreter implements RecognitionInterpreter<CloudRecognitionResult> {
    @Override
    public InterpretedRecognition getInterpretedResult(CloudRecognitionResult result)
            throws InterpretException {
        Data rootDict = result.getDictionary();

        // The root must exist and carry the type code checked here before it is cast to
        // Data.Dictionary; otherwise an InterpretException is thrown.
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

        // A prompt string, when present, goes to the constructor; this happens before
        // result_format is validated, so a wrong format throws after the object exists and the
        // object is discarded.
        if (prompt != null) {
            interpRecognition = new InterpretedRecognition(prompt);
        } else {
            interpRecognition = new InterpretedRecognition();
        }

        // A null result_format fails this test just like any string other than exactly
        // "interp_xml_results".
        if ((resultFormat == null) || !resultFormat.equals("interp_xml_results")) {
            throw new InterpretException("Expected result_format == interp_xml_results");
        }

        Data.String xmlResults = rootlevel.getString("xml_results");

        if (xmlResults == null) {
            throw new InterpretException("Expected xml_results");
        }

        // String.getBytes() here uses the platform default charset to turn the XML text into bytes
        // for parsing.
        InterpretationResult bnfResults = DictationResultManager
                .createInterpretationResult(
                        xmlResults.value.getBytes());

        if (bnfResults == null) {
            throw new InterpretException("No interpretation result!");
        }

        List<Interpretation> interplist = bnfResults.getInterpretations();

        // Together with the null check above, this guarantees that a returned result holds at
        // least one choice.
        if (interplist.isEmpty()) {
            throw new InterpretException("No interpretations found");
        }

        // One choice per interpretation
        for (Interpretation interp : interplist) {
            List<Interpretation.Slot> slotlist = interp.getSlots();
            List<InterpretedRecognition.Phrase> phrases = new ArrayList<InterpretedRecognition.Phrase>();

            for (Interpretation.Slot s : slotlist) {
                // "fill" slots contribute nothing; if every slot is "fill", the choice is still
                // added with no phrases.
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

                // A slot's dictation result, when set, is used for its phrase. Without one, the
                // phrase is built from the slot text plus a single word whose begin and end times
                // are 0, marked true.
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

            // Choice text comes from interp.toString() and the type from getRecogType(); every
            // choice gets score 0.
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

        // A missing or non-dictionary root yields a fresh empty list; no path returns null.
        if ((rootDict == null) || (rootDict.getType() != 224)) {
            // Nothing to do
            forceUploadIDs = new ArrayList<String>(0);
        } else {
            Data.Dictionary rootlevel = (Data.Dictionary) rootDict;

            Data forceUploadFlagsObj = rootlevel.get("force_upload_flags");

            forceUploadIDs = new ArrayList<String>(0);

            // The flags must be a sequence; anything else under "force_upload_flags", or nothing
            // at all, returns an empty list.
            if ((forceUploadFlagsObj != null) && (forceUploadFlagsObj.getType() == 16)) {
                Data.Sequence forceUploadFlags = (Data.Sequence) forceUploadFlagsObj;

                forceUploadIDs = new ArrayList<String>(forceUploadFlags.size());

                for (int i = 0; i < forceUploadFlags.size(); i++) {
                    Data forceUploadData = forceUploadFlags.get(i);

                    // Only dictionary entries whose force_upload integer equals 1 contribute their
                    // "id". Duplicates are dropped, so flags {id "x", 1}, {id "x", 1}, {id "y", 0}
                    // give ["x"].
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
        // Cloud processing is requested unconditionally, whatever result or parameters are passed.
        return true;
    }
}
