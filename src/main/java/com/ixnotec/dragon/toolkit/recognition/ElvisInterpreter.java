/*
 * Turns a local ElvisResult into an InterpretedRecognition, one choice per n-best entry, by
 * grouping each entry's words into phrases. A phrase is a run of consecutive words sharing a slot,
 * and a generic-speech word always stands alone as its own phrase. Within a phrase, words whose
 * slot carries the '~' grouping token are merged into one Word until the phrase ends.
 * processForCloud only checks the top entry for generic speech.
 */
package com.ixnotec.dragon.toolkit.recognition;

import com.ixnotec.dragon.toolkit.cloudservices.DataParam;
import com.ixnotec.dragon.toolkit.elvis.ElvisNbestList;
import com.ixnotec.dragon.toolkit.elvis.ElvisResult;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;
import com.ixnotec.dragon.toolkit.recognition.InterpretedRecognition.Phrase;
import com.ixnotec.dragon.toolkit.recognition.InterpretedRecognition.Word;
import com.ixnotec.dragon.toolkit.util.internal.ObjectUtils;
import com.ixnotec.dragon.toolkit.util.internal.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Interpreter implementation for results generated from an Elvis recognition engine.
 */
public class ElvisInterpreter implements RecognitionInterpreter<LocalRecognitionResult> {

    /**
     * The character used to indicate that an embedded word string is followed by slot information.
     */
    private static final char SLOT_GROUPING_TOKEN = '~';

    @Override
    public InterpretedRecognition getInterpretedResult(LocalRecognitionResult localResult)
            throws InterpretException {
        // The cast on the next line depends on this check that the result is an ElvisResult.
        Checker.checkArgForCondition("elvisResult", "instanceof ElvisResult",
                localResult instanceof ElvisResult);
        final ElvisResult elvisResult = (ElvisResult) localResult;
        final InterpretedRecognition outputResult = new InterpretedRecognition(elvisResult
                .getGateConfidence());

        final List<ElvisNbestList.Entry> choiceList = elvisResult.getChoiceList();
        for (ElvisNbestList.Entry choiceEnt : choiceList) {
            List<Phrase> choicePhraseList = new ArrayList<Phrase>();
            List<ElvisNbestList.Entry.Word> words = choiceEnt.getWords();
            ArrayList<Word> currPhraseWordList = new ArrayList<Word>(words.size());
            String currFullPhrase = null;
            String currSpokenForm = null;
            ElvisNbestList.Entry.Word prevWord = null;
            String prevSlot = null;
            boolean prevSlotIsGrouped = false;

            // Checked inside the loop, so a single empty entry fails the whole interpretation,
            // even after earlier entries were added.
            if (words.isEmpty()) {
                throw new InterpretException("Elvis Nbest list can't be empty");
            }

            final int wordsSize = words.size();
            // The loop runs wordsSize + 1 times, and each pass finalizes the previous word while
            // looking at the current one. On the last pass currWord is null, which forces the
            // final word and phrase to be committed.
            for (int currWordIdx = -1; currWordIdx < wordsSize;) {
                ElvisNbestList.Entry.Word currWord = null;
                currWordIdx++;
                if (currWordIdx < wordsSize) {
                    currWord = words.get(currWordIdx);
                }

                // Update current slot information.
                String currSlot;
                boolean currSlotIsGrouped;
                if (currWord != null) {
                    // Slot parsing.
                    int tokenIndex = currWord.wordSlot == null ? -1 : currWord.wordSlot
                            .indexOf(SLOT_GROUPING_TOKEN);
                    // For example, a slot "city~x" gives slot name "city" with grouping on, while
                    // "city" or null keeps the slot as is with grouping off.
                    currSlotIsGrouped = tokenIndex >= 0;
                    // Only keep the part before the grouping token as the slot name.
                    currSlot = currSlotIsGrouped ? currWord.wordSlot.substring(0, tokenIndex)
                            : currWord.wordSlot;
                } else {
                    // Past the last word: carry over the previous slot information.
                    currSlot = prevSlot;
                    currSlotIsGrouped = prevSlotIsGrouped;
                }

                // If we just moved past a word, incorporate it into the current phrase.
                if (prevWord != null) {
                    // A phrase closes after prevWord when there is no next word, when either word
                    // is generic speech, or when the slot name changes. Slot names are compared
                    // null-safely, so two unslotted words stay together.
                    boolean phraseEnd = ((currWord == null) || prevWord.isGenericSpeech
                            || currWord.isGenericSpeech || !ObjectUtils.compareObjects(prevSlot,
                            currSlot));

                    currFullPhrase = StringUtils.appendWithNulls(currFullPhrase,
                            prevWord.fullPhrase);
                    currSpokenForm = StringUtils.appendWithNulls(currSpokenForm,
                            prevWord.spokenForm);
                    // Grouped words keep accumulating text until the phrase ends. Example: "New"
                    // and "York", both in slot "city~", become one Word, committed when the next
                    // word, in another slot or absent, ends the phrase.
                    if (!prevSlotIsGrouped || phraseEnd) {
                        // We need to commit a new word to the phrase list.
                        currPhraseWordList.add(new Word(currFullPhrase, null, currSpokenForm, 0, 0));
                        currFullPhrase = null;
                        currSpokenForm = null;
                    }

                    if (phraseEnd) {
                        // We're treating each slot as a phrase, commit the phrase to the
                        // interpretation results.
                        String fokenizedPhrase = StringUtils.joinStrings(currPhraseWordList, " ");
                        // The phrase is named by the slot of its words. It is flagged false when
                        // its last word is generic speech, which is then its only word.
                        choicePhraseList.add(new Phrase(prevSlot, fokenizedPhrase,
                                currPhraseWordList, null, !prevWord.isGenericSpeech));
                        currPhraseWordList.clear();
                    }
                }
                prevWord = currWord;
                prevSlot = currSlot;
                prevSlotIsGrouped = currSlotIsGrouped;
            }

            // The choice text comes from the entry's toString, and its constraint and score are
            // passed through unchanged.
            outputResult.addChoice(choiceEnt.toString(), choiceEnt.getConstraint(),
                    choiceEnt.getScore(), choicePhraseList, null);
        }

        return outputResult;
    }

    @Override
    public List<String> getUpdateRequiredList(LocalRecognitionResult result) {
        return new ArrayList<String>(0);
    }

    @Override
    public boolean processForCloud(LocalRecognitionResult result, List<DataParam> thirdPartyParamsOut) {
        Checker.checkArgForCondition("elvisResult", "instanceof ElvisResult",
                result instanceof ElvisResult);
        ElvisResult elvisResult = (ElvisResult) result;
        List<ElvisNbestList.Entry> choiceList = elvisResult.getChoiceList();
        // Only the best-scoring first entry decides whether the result is sent on for cloud
        // processing. thirdPartyParamsOut is never filled.
        return choiceList.get(0).hasGenericSpeech();
    }
}
