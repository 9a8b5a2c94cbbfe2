package com.ixnotec.dragon.toolkit.recognition;

import com.ixnotec.dragon.toolkit.cloudservices.DataParam;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.CloudRecognitionResult;
import com.ixnotec.dragon.toolkit.core.data.Data;
import com.ixnotec.dragon.toolkit.core.data.Data.Dictionary;
import com.ixnotec.dragon.toolkit.core.data.Data.Sequence;
import com.ixnotec.dragon.toolkit.core.data.DataSpec;
import com.ixnotec.dragon.toolkit.recognition.InterpretedRecognition.Phrase;
import com.ixnotec.dragon.toolkit.recognition.InterpretedRecognition.Word;

import java.util.ArrayList;
import java.util.List;

/**
 * Result interpreter for cloud-based recognition results. This class parses the cloud-formatted
 * result information and translates it into a consistent interpreted result interface.
 */
public class CloudInterpreter implements RecognitionInterpreter<CloudRecognitionResult> {

    private final DataSpec _resultSpec;
    public static final String KEY_CHOICES = "choices";
    public static final String KEY_TRANSCRIPTION = "trans";
    public static final String KEY_SCORE = "score";
    public static final String KEY_PIECES = "pieces";

    /**
     * Creates an interpreter with the specified dictionary spec.
     *
     * @param resultSpec the spec to apply to all results obtained from the cloud.
     */
    public CloudInterpreter(DataSpec resultSpec) {
        _resultSpec = resultSpec;
    }

    @Override
    public InterpretedRecognition getInterpretedResult(CloudRecognitionResult result)
            throws InterpretException {
        final InterpretedRecognition outputResult = new InterpretedRecognition();
        Dictionary resultDictionary = result.getDictionary();
        if (resultDictionary == null) {
            throw new InterpretException("No result dictionary found");
        }

        // A null spec skips processing and the raw dictionary is used as returned.
        if (_resultSpec != null) {
            // Process according to our data spec; 224 is the dictionary data type
            final Data processedResult = _resultSpec.process(resultDictionary);
            // Any result that is not a dictionary, including null, is treated as a processing
            // failure and rejected below.
            if ((processedResult == null) || (processedResult.getType() != 224)) {
                resultDictionary = null;
            } else {
                resultDictionary = (Dictionary) processedResult;
            }
        }

        if (resultDictionary == null) {
            // Failed to process according to data spec
            throw new InterpretException("Unable to process result dictionary "
                    + "according to data spec");
        }

        final Sequence choicesList = resultDictionary.getSequence(KEY_CHOICES);
        if (choicesList == null) {
            // No choices found in returned result
            throw new InterpretException("No choices found");
        } else {
            // Entries that are not dictionaries are skipped silently, so the output may hold fewer
            // choices than the sequence, or none.
            for (int i = 0; i < choicesList.size(); i++) {
                final Dictionary choiceDict = choicesList.getDictionary(i);
                if (choiceDict != null) {
                    final Data.String transcriptionData = choiceDict.getString(KEY_TRANSCRIPTION);
                    // The score is optional; a missing score is recorded as 0 below.
                    final Data.Integer scoreData = choiceDict.getInt(KEY_SCORE);
                    // The transcription is required, so one bad choice aborts the whole result
                    // rather than being skipped.
                    if (transcriptionData == null) {
                        // Missing required fields in the result
                        throw new InterpretException("No transcription found");
                    }
                    final String transcription = transcriptionData.value;
                    List<Phrase> choicePhrases = new ArrayList<Phrase>();
                    List<Word> words = new ArrayList<Word>();
                    // create single phrase from transcription and pieces
                    final Sequence pieces = choiceDict.getSequence(KEY_PIECES);

                    // Without pieces the whole transcription becomes a single word, so every
                    // choice has at least one word.
                    if (null == pieces) {
                        words.add(new Word(transcription, null, null, 0, 0));
                    } else {
                        for (int j = 0; j < pieces.size(); j++) {
                            Dictionary dict = pieces.getDictionary(j);
                            // Unlike the outer loop, each piece must be a dictionary with a
                            // transcription; otherwise an InterpretException is thrown.
                            final Data.String pieceData =
                                    (dict == null) ? null : dict.getString(KEY_TRANSCRIPTION);
                            if (pieceData == null) {
                                throw new InterpretException("No piece transcription found");
                            }
                            String piecesTranscription = pieceData.value;
                            words.add(new Word(piecesTranscription, null, null, 0, 0));
                        }
                    }

                    // Each cloud choice yields exactly one phrase with no slot, covering the full
                    // transcription.
                    choicePhrases.add(new Phrase(null, transcription, words, null, true));
                    outputResult.addChoice(transcription, "CLOUD_RECOGNITION",
                            scoreData == null ? 0 : scoreData.value, choicePhrases, null);
                }
            }
        }
        return outputResult;
    }

    /**
     * @inheritDoc
     * @return true
     */
    @Override
    public boolean processForCloud(CloudRecognitionResult result, List<DataParam> thirdPartyParams) {
        // Cloud results are always reported as eligible for cloud processing, whatever their
        // content.
        return true;
    }

    /**
     * @inheritDoc
     *
     * @return An empty list.
     */
    @Override
    public List<String> getUpdateRequiredList(CloudRecognitionResult result) {
        return new ArrayList<String>(0);
    }
}
