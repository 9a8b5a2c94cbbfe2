/*
 * Describes why a cloud recognition failed: either a wrapped transaction error, or a type alone
 * such as no result. The error is written to JSON and rebuilt from it. toJSON nests the
 * transaction error's type, code, text and prompt under their own key, and createFromJSON turns
 * that nested object back into a TransactionError when it is present.
 */
package com.ixnotec.dragon.toolkit.cloudservices.recognizer;

import com.ixnotec.dragon.toolkit.cloudservices.TransactionError;
import com.ixnotec.dragon.toolkit.oem.api.JSONCompliant;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Error of a cloud recognition. Type {@link #TYPE_TRANSACTION_ERROR} carries the error of the cloud
 * transaction.
 */
public class CloudRecognitionError implements JSONCompliant {

    /** The cloud transaction failed; see {@link #getTransactionError()}. */
    public static final int TYPE_TRANSACTION_ERROR = 0;
    /** The server's answer carried no result. */
    public static final int TYPE_NO_RESULT = 1;

    private static final String KEY_TYPE = "type";
    private static final String KEY_TRANSACTION_ERROR = "transaction_error";
    private static final String KEY_ERROR_TYPE = "error_type";
    private static final String KEY_ERROR_CODE = "error_code";
    private static final String KEY_ERROR_TEXT = "error_text";
    private static final String KEY_PROMPT = "prompt";

    private final int _type;
    private final TransactionError _transactionError;

    public CloudRecognitionError(TransactionError transactionError) {
        this(TYPE_TRANSACTION_ERROR, transactionError);
    }

    /**
     * Used for types other than TYPE_TRANSACTION_ERROR; the transaction error stays null, and any
     * int is taken as the type.
     */
    public CloudRecognitionError(int type) {
        this(type, null);
    }

    private CloudRecognitionError(int type, TransactionError transactionError) {
        _type = type;
        _transactionError = transactionError;
    }

    public int getType() {
        return _type;
    }

    /**
     * @return The transaction error for type {@link #TYPE_TRANSACTION_ERROR}, else null.
     */
    public TransactionError getTransactionError() {
        // Null for errors built with the int constructor, or read from JSON that has no
        // transaction_error object.
        return _transactionError;
    }

    @Override
    public JSONObject toJSON() {
        com.ixnotec.dragon.toolkit.oem.api.json.JSONObject json = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();
        json.tryPut(KEY_TYPE, _type);
        // A type-only error writes just the type and leaves the nested object out, which
        // createFromJSON reads back as a null transaction error.
        if (_transactionError != null) {
            com.ixnotec.dragon.toolkit.oem.api.json.JSONObject error = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();
            error.tryPut(KEY_ERROR_TYPE, _transactionError.getType());
            error.tryPut(KEY_ERROR_CODE, _transactionError.getErrorCode());
            error.tryPut(KEY_ERROR_TEXT, _transactionError.getErrorText());
            error.tryPut(KEY_PROMPT, _transactionError.getPrompt());
            json.tryPut(KEY_TRANSACTION_ERROR, error);
        }
        return json;
    }

    public static CloudRecognitionError createFromJSON(JSONObject json) throws JSONException {
        // optJSONObject returns null when the key is absent, so a type-only error round-trips
        // without throwing; a missing type or error code still throws JSONException.
        JSONObject error = json.optJSONObject(KEY_TRANSACTION_ERROR);
        // Text and prompt fall back to null when their keys are missing.
        TransactionError transactionError = (error == null) ? null : new TransactionError(error.getInt(KEY_ERROR_TYPE),
                error.getInt(KEY_ERROR_CODE), error.optString(KEY_ERROR_TEXT, null), error.optString(KEY_PROMPT, null));
        return new CloudRecognitionError(json.getInt(KEY_TYPE), transactionError);
    }

    @Override
    public String toString() {
        return "CloudRecognitionError [type=" + _type + ", transactionError=" + _transactionError + "]";
    }
}
