/*
 * Converts a local VoconResult's JSON choice list into an InterpretedRecognition and decides
 * whether the result also needs the cloud. Each choice supplies a score, a start rule and a list
 * of items. A terminal item becomes a one-word phrase, another item becomes a named phrase of its
 * nested words, and all words join into the choice text. A phrase's flag turns false for the
 * orthography "<...>" with a nonzero _conf, or whenever the result is out of grammar.
 * processForCloud forwards results with generic speech in choice 0 or out of grammar.
 */
package com.ixnotec.dragon.toolkit.recognition;

import com.ixnotec.dragon.toolkit.cloudservices.DataParam;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;
import com.ixnotec.dragon.toolkit.vocon.VoconResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VoconInterpreter implements RecognitionInterpreter<LocalRecognitionResult> {
    @Override
    public InterpretedRecognition getInterpretedResult(LocalRecognitionResult vocon)
            throws InterpretException {
        Checker.checkArgForCondition("voconResult", "instanceof VoconResult", vocon instanceof VoconResult);
        VoconResult voconResult = (VoconResult) vocon;

        InterpretedRecognition interpretedResult = new InterpretedRecognition();
        JSONArray choicesArray = voconResult.getChoiceList();
        boolean outOfGrammar;

        // Read once and applied to every word of every choice, so an out-of-grammar result makes
        // all phrase flags false.
        outOfGrammar = voconResult.isOutOfGrammar();

        for (int i = 0; i < choicesArray.length(); i++) {
            try {
                JSONObject choice = choicesArray.getJSONObject(i);
                int score;
                String ruleName = "";
                String orthography;

                score = choice.getInt("_score");

                String ruleNameScope = choice.getString("_startRule");

                // The rule name is the part after '#'
                final int targetIndex = ruleNameScope.indexOf('#');

                // When there is no '#', indexOf gives -1 and substring(0) keeps the whole string;
                // "grammar#main" becomes "main".
                ruleName = ruleNameScope.substring(targetIndex + 1);

                List<InterpretedRecognition.Phrase> phrases = new ArrayList<InterpretedRecognition.Phrase>();
                List<InterpretedRecognition.Word> words = new ArrayList<InterpretedRecognition.Word>();
                String recognitionText = "";
                JSONArray phraseArray = choice.getJSONArray("_items");

                for (int j = 0; j < phraseArray.length(); j++) {
                    JSONObject phraseItem = phraseArray.getJSONObject(j);
                    String itemTypeString = phraseItem.getString("_type");
                    String phraseName = null;
                    String phraseText = "";
                    // Starts at 100 and can only drop to 0, acting as a yes/no value that becomes
                    // the phrase flag through phraseConfidence > 0.
                    int phraseConfidence = 100;

                    // A terminal item yields a phrase with a null name holding exactly one word.
                    if (itemTypeString.equals("terminal")) {
                        orthography = phraseItem.getString("_orthography");

                        if (orthography.equals("<...>") && (phraseItem.getInt("_conf") != 0)) {
                            phraseConfidence = 0;
                        }

                        if (outOfGrammar == true) {
                            phraseConfidence = 0;
                        }

                        InterpretedRecognition.Word word = new InterpretedRecognition.Word(orthography, orthography, null,
                                phraseItem.getInt("_beginTimeMs"), phraseItem.getInt("_endTimeMs"));

                        // Each word appends its orthography and a space to both texts; "call" then
                        // "home" gives "call home ", which is trimmed when the phrase or choice is
                        // built.
                        recognitionText += orthography + " ";
                        phraseText += orthography + " ";

                        words.add(word);
                    } else {
                        String phraseItemNameScope = phraseItem.getString("_name");

                        // The phrase name is the part after '#'
                        int phraseNameIndex = phraseItemNameScope.indexOf('#');

                        phraseName = phraseItemNameScope.substring(phraseNameIndex + 1);

                        JSONArray words_array = phraseItem.getJSONArray("_items");

                        // A non-terminal with an empty _items array yields a phrase with empty
                        // text, no words and a true flag.
                        for (int k = 0; k < words_array.length(); k++) {
                            JSONObject word_item = words_array.getJSONObject(k);
                            orthography = word_item.getString("_orthography");

                            // The last word decides the phrase confidence
                            phraseConfidence = 100;

                            if (orthography.equals("<...>") && (word_item.getInt("_conf") != 0)) {
                                phraseConfidence = 0;
                            }

                            if (outOfGrammar == true) {
                                phraseConfidence = 0;
                            }

                            InterpretedRecognition.Word word = new InterpretedRecognition.Word(orthography, orthography, null,
                                    word_item.getInt("_beginTimeMs"), word_item.getInt("_endTimeMs"));

                            recognitionText += orthography + " ";

                            phraseText += orthography + " ";

                            words.add(word);
                        }
                    }
                    phrases.add(new InterpretedRecognition.Phrase(
                            phraseName,
                            phraseText.trim(),
                            words,
                            null,
                            (phraseConfidence > 0)));
                    // The list handed to the phrase above is this same object, emptied here before
                    // the next item refills it.
                    words.clear();
                }

                // The choice text holds every word of every item in order, paired with the rule
                // name and the integer _score.
                interpretedResult.addChoice(recognitionText.trim(), ruleName, score, phrases, null);

            } catch (JSONException e) {
                Logger.error(this, "Failing to parse VoCon result", e);
                throw new InterpretException("Failing to parse VoCon result");
            }
        }
        return interpretedResult;
    }

    @Override
    public boolean processForCloud(LocalRecognitionResult vocon, List<DataParam> parameters) {
        Checker.checkArgForCondition("voconResult", "instanceof VoconResult", vocon instanceof VoconResult);

        VoconResult voconResult = (VoconResult) vocon;
        // Generic speech is checked only in choice 0; an out-of-grammar result goes to the cloud
        // whatever its choices hold.
        return voconResult.hasGenericSpeech(0) || voconResult.isOutOfGrammar();
    }

    @Override
    public List<String> getUpdateRequiredList(LocalRecognitionResult result) {
        // Local results request no uploads; a new empty list is returned on each call.
        return new ArrayList<String>(0);
    }
}
