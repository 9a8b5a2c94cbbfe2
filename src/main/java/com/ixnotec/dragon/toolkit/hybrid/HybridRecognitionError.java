package com.ixnotec.dragon.toolkit.hybrid;

import com.ixnotec.dragon.toolkit.cloudservices.recognizer.CloudRecognitionError;
import com.ixnotec.dragon.toolkit.elvis.ElvisError;
import com.ixnotec.dragon.toolkit.oem.api.JSONCompliant;
import com.ixnotec.dragon.toolkit.recognition.InterpretException;
import com.ixnotec.dragon.toolkit.vocon.VoconError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An error indicating a problem in the hybrid recognition process.
 */
public final class HybridRecognitionError implements JSONCompliant {
    /**
     * These keys are shared by toJSON and createFromJSON; renaming one side breaks the round trip.
     */
    private static final String KEY_ELVIS_ERROR = "elvis";
    private static final String KEY_VOCON_ERROR = "vocon";
    private static final String KEY_CLOUD_ERROR = "cloud";

    private static final String KEY_ELVIS_EX = "elvis_ex";
    private static final String KEY_VOCON_EX = "vocon_ex";
    private static final String KEY_CLOUD_EX = "cloud_ex";

    /**
     * Recognizer errors and interpretation exceptions are held in separate fields. Each source has
     * two overloaded setters, one per field, so setting both keeps both.
     */
    private ElvisError _elvisError;
    private VoconError _voconError;
    private CloudRecognitionError _cloudError;

    private InterpretException _elvisException;
    private InterpretException _voconException;
    private InterpretException _cloudException;

    /**
     * For internal SDK use only
     * 
     * @hide
     */
    void setElvisError(ElvisError error) {
        _elvisError = error;
    }

    /**
     * For internal SDK use only
     * 
     * @hide
     */
    void setElvisError(InterpretException ex) {
        _elvisException = ex;
    }

    /**
     * For internal SDK use only
     *
     * @hide
     */
    void setVoconError(VoconError error) {
        _voconError = error;
    }

    /**
     * For internal SDK use only
     *
     * @hide
     */
    void setVoconError(InterpretException ex) {
        _voconException = ex;
    }

    /**
     * For internal SDK use only
     * 
     * @hide
     */
    void setCloudError(CloudRecognitionError error) {
        _cloudError = error;
    }

    /**
     * For internal SDK use only
     * 
     * @hide
     */
    void setCloudError(InterpretException ex) {
        _cloudException = ex;
    }
    
    /**
     * Gets the error returned from Elvis.
     * 
     * @return The error returned from Elvis.
     * May return null if the error originated from the Cloud (see {@link #getCloudError()}).
     */
    public ElvisError getElvisError() {
        return _elvisError;
    }

    /**
     * Gets the error returned from Vocon.
     *
     * @return The error returned from Vocon. May return {@code null}.
     */
    public VoconError getVoconError() {
        return _voconError;
    }

    /**
     * Gets the "Elvis" error in interpreting the recognition result.
     * 
     * @return An error string, or {@code null} if there was no error in interpretation.
     */
    public String getElvisInterpretationError() {
        // Only the exception message is exposed, which is also all that survives a JSON round
        // trip.
        return _elvisException == null ? null : _elvisException.getMessage();
    }

    /**
     * Gets the "Vocon" error in interpreting the recognition result.
     *
     * @return An error string, or {@code null} if there was no error in interpretation.
     */
    public String getVoconInterpretationError() {
        return _voconException == null ? null : _voconException.getMessage();
    }

    /**
     * Gets the error overall returned from the Cloud. May return {@code null}.
     * 
     * @return The error returned from the Cloud.
     */
    public CloudRecognitionError getCloudError() {
        return _cloudError;
    }
    
    /**
     * Gets the Cloud error in interpreting the recognition result.
     * 
     * @return An error string, or {@code null} if there was no error in interpretation.
     */
    public String getCloudInterpretationError() {
        return _cloudException == null ? null : _cloudException.getMessage();
    }

    @Override
    public JSONObject toJSON() {
        com.ixnotec.dragon.toolkit.oem.api.json.JSONObject json = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();
        // Error objects are written under their keys as they are. Exceptions are written only as
        // message strings, and only when present.
        json.tryPut(KEY_ELVIS_ERROR, _elvisError);
        json.tryPut(KEY_VOCON_ERROR, _voconError);
        json.tryPut(KEY_CLOUD_ERROR, _cloudError);

        if (_elvisException != null) {
            json.tryPut(KEY_ELVIS_EX, _elvisException.getMessage());
        }

        if (_voconException != null) {
            json.tryPut(KEY_VOCON_EX, _voconException.getMessage());
        }

        if (_cloudException != null) {
            json.tryPut(KEY_CLOUD_EX, _cloudException.getMessage());
        }
        return json;
    }

    // For internal SDK use only
    public static HybridRecognitionError createFromJSON(org.json.JSONObject json) throws JSONException {
        // optJSONObject gives null when the key is missing, so any source without an error stays
        // null after reading.
        org.json.JSONObject elvisJson = json.optJSONObject(KEY_ELVIS_ERROR);
        org.json.JSONObject voconJson = json.optJSONObject(KEY_VOCON_ERROR);
        org.json.JSONObject cloudJson = json.optJSONObject(KEY_CLOUD_ERROR);

        // wrap the details of these exceptions as strings since we can't rebuild the originating exception type
        String elvisErrorException = json.optString(KEY_ELVIS_EX, null);
        String voconErrorException = json.optString(KEY_VOCON_EX, null);
        String cloudErrorException = json.optString(KEY_CLOUD_EX, null);

        // exception objects can not be recreated from a JSON object
        ElvisError elvisError = elvisJson == null ? null : ElvisError.createFromJSON(elvisJson);
        VoconError voconError = voconJson == null ? null : VoconError.createFromJSON(voconJson);
        CloudRecognitionError cloudError = cloudJson == null ? null : CloudRecognitionError.createFromJSON(cloudJson);
        HybridRecognitionError error = new HybridRecognitionError();
        error.setElvisError(elvisError);
        error.setVoconError(voconError);
        error.setCloudError(cloudError);

        // The exception is set only when a message was stored, so a missing key leaves the
        // matching interpretation getter returning null. The rebuilt InterpretException carries
        // only the message.
        if(elvisErrorException != null) {
            error.setElvisError(new InterpretException(elvisErrorException));
        }
        if(voconErrorException != null) {
            error.setVoconError(new InterpretException(voconErrorException));
        }
        if(cloudErrorException != null) {
            error.setCloudError(new InterpretException(cloudErrorException));
        }
        return error;
    }

    
}
