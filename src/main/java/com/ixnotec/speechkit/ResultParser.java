package com.ixnotec.speechkit;

import com.ixnotec.dragon.toolkit.core.data.Data;
import com.ixnotec.speechkit.internal.exception.InterpretationFailureException;

import org.json.JSONObject;

/**
 * Reads the interpretation ("nlu_interpretation_results") and the app server's response
 * ("appserver_results") out of a recognition result, as plain JSON.
 */
class ResultParser {

    static final String KEY_INTERPRETATION = "nlu_interpretation_results";
    static final String KEY_SERVICE_RESPONSE = "appserver_results";
    static final String KEY_STATUS = "status";
    static final String KEY_REASON = "reason";
    static final String STATUS_SUCCESS = "success";

    /**
     * @return The interpretation, or null if the result has none.
     * @throws InterpretationFailureException if the server reports that interpreting failed
     */
    Interpretation createInterpretationFromResult(Data.Dictionary result) throws InterpretationFailureException {
        // A null result or a missing entry both give null. Neither one is an error.
        Data.Dictionary interpretation = (result == null) ? null : result.getDictionary(KEY_INTERPRETATION);
        if (interpretation == null) {
            return null;
        }
        Data.String status = interpretation.getString(KEY_STATUS);
        // A missing status counts as success, and only a value other than "success" fails.
        if (status != null && !STATUS_SUCCESS.equals(status.value)) {
            Data.String reason = interpretation.getString(KEY_REASON);
            // For example, status "error" with no reason gives "Interpretation error".
            throw new InterpretationFailureException("Interpretation " + status.value
                    + (reason != null ? ": " + reason.value : ""));
        }
        // Converted to plain JSON, so callers need nothing from the toolkit's Data types.
        return new Interpretation(interpretation.toPlainJSON());
    }

    /**
     * @return The app server's response, or null if the result has none.
     */
    JSONObject createServiceResponse(Data.Dictionary result) {
        Data.Dictionary response = (result == null) ? null : result.getDictionary(KEY_SERVICE_RESPONSE);
        // No status check applies here, so the app server's response passes through as sent.
        return (response == null) ? null : response.toPlainJSON();
    }
}
