package com.ixnotec.dragon.toolkit.cloudservices.recognizer;

import com.ixnotec.dragon.toolkit.core.data.Data;

/**
 * One result of a cloud recognition: the dictionary the server returned. A recognition may return
 * partial results before the final one.
 */
public class CloudRecognitionResult {

    /** Key of the result format in the result dictionary. */
    public static final String KEY_RESULT_FORMAT = "result_format";
    /** Key of the final flag in the result dictionary; a result without it is final. */
    public static final String KEY_FINAL_RESPONSE = "final_response";

    /**
     * Held as given, without copying. Null when the server sent no contents, and every getter then
     * returns its default.
     */
    private final Data.Dictionary _dictionary;

    public CloudRecognitionResult(Data.Dictionary dictionary) {
        _dictionary = dictionary;
    }

    /**
     * @return The result dictionary, may be null if the server returned no contents.
     */
    public Data.Dictionary getDictionary() {
        return _dictionary;
    }

    /**
     * @return The result format named in the result ("rec_text_results", ...), or an empty string.
     */
    public String getFormat() {
        Data.String format = (_dictionary == null) ? null : _dictionary.getString(KEY_RESULT_FORMAT);
        // A format entry of another type, or a string entry holding null, also yields the empty
        // string.
        return (format == null || format.value == null) ? "" : format.value;
    }

    /**
     * @return false only for a partial result, one whose final flag is 0.
     */
    public boolean isFinal() {
        Data.Integer flag = (_dictionary == null) ? null : _dictionary.getInt(KEY_FINAL_RESPONSE);
        // A missing flag, or one that is not an integer, counts as final. So does any nonzero
        // value, such as 1 or -1.
        return flag == null || flag.value != 0;
    }

    @Override
    public String toString() {
        return "CloudRecognitionResult [" + _dictionary + "]";
    }
}
