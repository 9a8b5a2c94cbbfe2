package com.ixnotec.dragon.toolkit.recognition.dictation;

import com.ixnotec.dragon.toolkit.oem.api.JSONCompliant;
import com.ixnotec.dragon.toolkit.recognition.dictation.internal.DictationResultImpl;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Encapsulates an ASR dictation result returned from the SpeechKit server. This
 * is the result format returned from a server transaction created with the
 * {@linkplain DictationRecognitionHandler}.
 * <p>
 * A DictationResult can be viewed as an arraylist of {@linkplain Sentence}s(
 * also as an arraylist of {@linkplain Word}s). To view the alternatives, call
 * sentenceAt(i}.getAlternatives().
 * 
 * @see DictationRecognitionHandler
 * 
 */

public abstract class DictationResult implements JSONCompliant {

    /**
     * Gets the number of sentences in this ASR result.
     * 
     * @return The number of sentences in this ASR result.
     */
    public abstract int size();

    /**
     * Gets the Sentence at index of this result.
     * <p>
     * 
     * @param index
     *            The index for the sentence.
     * @return The sentence at index.
     * @throws IndexOutOfBoundsException
     */
    public abstract Sentence sentenceAt(int index);

    /**
     * Merge the alternatives in the region between <code>start</code> and
     * <code>end</code> of <code>this</code> DictationResult with the
     * alternatives in <code>other</code> DictationResult.
     * <p>
     * Preconditions:
     * <ol>
     * <li>end >= start
     * <li>both <code>this</code> and <code>other</code> -- have same
     * number of Sentences
     * </ol>
     * 
     * @param other
     * @param start
     *            start of merge region (included)
     * @param end
     *            end of merge region (excluded)
     */
    public abstract void merge(DictationResult other, long start, long end);

    /**
     * Append appends sentences of other to the end of the the sentences of this
     * DictationResult.
     * <p>
     * This operation modifies the DictationResult. After combining it returns
     * the result of appending other to this.
     * 
     * @param other
     */
    public abstract void append(DictationResult other);

    /**
     * Get the {@link Alternatives} objects of the Words/Tokens in the user's
     * editing selection.
     * 
     * @param start
     *            start position of the selection.
     * @param end
     *            end position of the selection.
     * @see DictationEditBuffer#getSelectionStart()
     * @see DictationEditBuffer#getSelectionEnd()
     * @return An <code>Alternatives</code> object representing the element(the
     *         Words/Tokens) in the selection range.
     */
    public abstract Alternatives getAlternatives(long start, long end);

    /**
     * @return A HashMap containing all additional information received from hte ASR server in this
     *         result. If no additional information was present, this will return an empty map.
     */
    public abstract Map<String, String> getExtraInformation();

    /**
     * See {@linkplain JSONCompliant#toString()}
     */
    @Override
    public abstract String toString();

    /**
     * Creates a DictationResult object from a JSONObject. A DictationResult instance can be saved
     * to JSON format using the DictationResult.getJSON()" method.
     * 
     * @param json
     *            a non-null JSONObject
     * @return a DictationResult object reconstructed from the JSON
     * @throws JSONException
     * @throws NullPointerException
     *             if json is null
     */
    public static DictationResult createFromJSON(JSONObject json) throws JSONException {
        // Every DictationResult built from JSON comes from DictationResultImpl, so callers that
        // later cast a result to DictationResultImpl keep working on restored results. The same
        // JSON rules apply here as in the implementation; a null json is not checked at this level
        // and fails there.
        return DictationResultImpl.createFromJSON(json);
    }
}
