/*
 * Holds one recognition outcome: an n-best list of candidate phrases, a confidence derived from
 * that list, a gate confidence, four wakeup timestamps, a wakeup status and a logging string. The
 * constructor works out the confidence once from the first two n-best scores and stores everything
 * in final fields. toJSON writes every field except the derived confidence under the KEY_
 * constants. createFromJSON reads those fields back and passes them to the constructor, which
 * recomputes the confidence; it substitutes the UNAVAILABLE sentinels when the optional keys
 * cannot be read.
 */
package com.ixnotec.dragon.toolkit.elvis;

import com.ixnotec.dragon.toolkit.oem.api.JSONCompliant;
import com.ixnotec.dragon.toolkit.recognition.LocalRecognitionResult;

import junit.framework.Assert;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single, matched phrase from a recognition by an ElvisRecognizer, together
 * with its n-best list, confidence and wakeup information.
 */
@SuppressWarnings("deprecation")
public final class ElvisResult extends LocalRecognitionResult implements JSONCompliant {
    /**
     * JSON keys shared by toJSON and createFromJSON; a key must match on both sides for an object
     * to read back.
     */
    private static final String KEY_NBEST = "nbest";
    private static final String KEY_MISCLOGGING = "misclogging";

    // Gate confidence information
    private static final String KEY_GATE_CONFIDENCE = "gate_confidence";

    // Wakeup results
    private static final String KEY_WAKEUP_START_TIMESTAMP = "wakeup_start_timestamp";
    private static final String KEY_WAKEUP_END_TIMESTAMP = "wakeup_end_timestamp";
    private static final String KEY_WAKEUP_COMMAND_START_TIMESTAMP = "wakeup_cmd_start_timestamp";
    private static final String KEY_WAKEUP_COMMAND_END_TIMESTAMP = "wakeup_cmd_end_timestamp";
    private static final String KEY_WAKEUP_STATUS = "wakeup_status";

    /**
     * Bounds that the constructor clamps the derived confidence to.
     */
    public static final int MIN_CONFIDENCE = 0;
    public static final int MAX_CONFIDENCE = 100;

    /**
     * Sentinels that createFromJSON stores when the wakeup or gate fields cannot be read.
     */
    public static final int WAKEUP_TIMESTAMP_UNAVAILABLE = -1;
    public static final int GATE_CONFIDENCE_UNAVAILABLE = -1;

    /**
     * Values held in the wakeup status field; createFromJSON falls back to NO_COMMAND when the
     * optional fields cannot be read.
     */
    public class WakeupStatus {
        public static final int MAYBE_COMMAND = 0;
        public static final int NO_COMMAND = 1;
        public static final int COMMAND_STARTED = 2;
        public static final int COMMAND_ENDED = 3;
    }

    private final ElvisNbestList _nbest;
    private final int _confidence;
    private final int _gateConfidence;
    private final long _wakeupStartTimestamp;
    private final long _wakeupEndTimestamp;
    private final long _wakeupCommandStartTimestamp;
    private final long _wakeupCommandEndTimestamp;
    private final int _wakeupStatus;

    private final String _miscLogging;

    /**
     * The n-best list must be non-empty, or the assertion fails. The superclass receives the
     * list's JSON form.
     */
    ElvisResult(ElvisNbestList nbest, int gateConfidence, long wakeupStartTimestamp, long wakeupEndTimestamp, long wakeupCommandStartTimestamp, long wakeupCommandEndTimestamp,
                int wakeupStatus, String miscLogging) {
        super(nbest != null ? nbest.toJSON() : null);

        Assert.assertFalse(nbest.isEmpty());

        _nbest = nbest;

        // Confidence = 0-100, with 100 = highly confident, 0 = don't have confidence
        // Set to 100 (high confidence) if only one result. Otherwise, use the
        // difference between the top two scores.
        int confidence;
        if (nbest.size() < 2) {
            confidence = MAX_CONFIDENCE;
        }
        else {
            // Confidence is the second score minus the first, clamped to 0..100. For example,
            // scores 40 then 65 give 25; 65 then 40 give -25, which is raised to 0; 10 then 250
            // give 240, which is lowered to 100.
            confidence = Math.max(MIN_CONFIDENCE, _nbest.get(1).getScore() - _nbest.get(0).getScore());
            confidence = Math.min(confidence, MAX_CONFIDENCE);
        }

        _confidence = confidence;
        _gateConfidence = gateConfidence;
        _wakeupStartTimestamp = wakeupStartTimestamp;
        _wakeupEndTimestamp = wakeupEndTimestamp;
        _wakeupCommandStartTimestamp = wakeupCommandStartTimestamp;
        _wakeupCommandEndTimestamp = wakeupCommandEndTimestamp;
        _wakeupStatus = wakeupStatus;
        _miscLogging = miscLogging;
    }

    @Override
    public JSONObject toJSON() {
        // Confidence is not written, because the constructor recomputes it from the n-best list
        // when the object is read back.
        com.ixnotec.dragon.toolkit.oem.api.json.JSONObject json = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();

        json.tryPut(KEY_NBEST, _nbest.toJSON());
        json.tryPut(KEY_MISCLOGGING, _miscLogging);
        json.tryPut(KEY_GATE_CONFIDENCE, _gateConfidence);
        json.tryPut(KEY_WAKEUP_START_TIMESTAMP, _wakeupStartTimestamp);
        json.tryPut(KEY_WAKEUP_END_TIMESTAMP, _wakeupEndTimestamp);
        json.tryPut(KEY_WAKEUP_COMMAND_START_TIMESTAMP, _wakeupCommandStartTimestamp);
        json.tryPut(KEY_WAKEUP_COMMAND_END_TIMESTAMP, _wakeupCommandEndTimestamp);
        json.tryPut(KEY_WAKEUP_STATUS, _wakeupStatus);

        return json;
    }

    /**
     * The n-best key is read outside the try block, so a missing or malformed nbest entry still
     * throws JSONException to the caller.
     */
    public static ElvisResult createFromJSON(JSONObject json) throws JSONException {
        long wakeupStartTimestamp;
        long wakeupEndTimestamp;
        long wakeupCommandStartTimestamp;
        long wakeupCommandEndTimestamp;
        int gateConfidence;
        int wakeupStatus;
        String miscLogging = "unavailable";
        // If any optional key fails to read, every gate and wakeup value falls back to its
        // sentinel together. miscLogging stays "unavailable" unless its read, which comes last,
        // succeeds.
        try {
            gateConfidence = json.getInt(KEY_GATE_CONFIDENCE);
            wakeupStartTimestamp = json.getLong(KEY_WAKEUP_START_TIMESTAMP);
            wakeupEndTimestamp = json.getLong(KEY_WAKEUP_END_TIMESTAMP);
            wakeupCommandStartTimestamp = json.getLong(KEY_WAKEUP_COMMAND_START_TIMESTAMP);
            wakeupCommandEndTimestamp =  json.getLong(KEY_WAKEUP_COMMAND_END_TIMESTAMP);
            wakeupStatus = json.getInt(KEY_WAKEUP_STATUS);
            miscLogging = json.getString(KEY_MISCLOGGING);
        }
        catch (JSONException e) {
            gateConfidence = GATE_CONFIDENCE_UNAVAILABLE;
            wakeupStartTimestamp = WAKEUP_TIMESTAMP_UNAVAILABLE;
            wakeupEndTimestamp = WAKEUP_TIMESTAMP_UNAVAILABLE;
            wakeupCommandStartTimestamp = WAKEUP_TIMESTAMP_UNAVAILABLE;
            wakeupCommandEndTimestamp =  WAKEUP_TIMESTAMP_UNAVAILABLE;
            wakeupStatus = WakeupStatus.NO_COMMAND;
        }

        return new ElvisResult(ElvisNbestList.createFromJSON(json.getJSONObject(KEY_NBEST)), gateConfidence, wakeupStartTimestamp, wakeupEndTimestamp, wakeupCommandStartTimestamp,
                               wakeupCommandEndTimestamp, wakeupStatus, miscLogging);
    }

    public ElvisNbestList getChoiceList() {
        return _nbest;
    }

    public int getChoiceCount() { return _nbest.size(); }
    public int getConfidence() { return _confidence; }
    public int getGateConfidence() { return _gateConfidence; }
    public int getWakeupStatus() { return _wakeupStatus; }
    public long getWakeupStartTimestamp() { return _wakeupStartTimestamp; }
    public long getWakeupEndTimestamp() { return _wakeupEndTimestamp; }
    public long getWakeupCommandStartTimestamp() { return _wakeupCommandStartTimestamp; }
    public long getWakeupCommandEndTimestamp() { return _wakeupCommandEndTimestamp; }

    public String getMiscLogging() {
        return _miscLogging;
    }

    @Override
    public String toString() {
        // Shows only the top n-best entry, which relies on the list being non-empty.
        return _nbest.get(0).toString();
    }

    @Override
    public int hashCode() {
        // Combines the same fields that equals compares, so equal results hash alike. Each long is
        // folded into an int by XOR-ing its high and low 32 bits.
        final int prime = 31;
        int result = 1;
        result = prime * result + _confidence;
        result = prime * result + _gateConfidence;
        result = prime * result + ((_miscLogging == null) ? 0 : _miscLogging.hashCode());
        result = prime * result + ((_nbest != null) ? _nbest.hashCode() : 0);
        result = prime * result +
                (int)(_wakeupCommandEndTimestamp ^ (_wakeupCommandEndTimestamp >>> 32));
        result = prime * result +
                (int)(_wakeupCommandStartTimestamp ^ (_wakeupCommandStartTimestamp >>> 32));
        result = prime * result + (int)(_wakeupEndTimestamp ^ (_wakeupEndTimestamp >>> 32));
        result = prime * result + (int)(_wakeupStartTimestamp ^ (_wakeupStartTimestamp >>> 32));
        result = prime * result + _wakeupStatus;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        ElvisResult other = (ElvisResult)obj;
        if (_confidence != other._confidence) return false;
        if (_gateConfidence != other._gateConfidence) return false;
        if (_miscLogging == null) {
            if (other._miscLogging != null) return false;
        }
        else if (!_miscLogging.equals(other._miscLogging)) return false;
        if (_nbest == null) {
            if (other._nbest != null) return false;
        }
        else if (!_nbest.equals(other._nbest)) return false;
        if (_wakeupCommandEndTimestamp != other._wakeupCommandEndTimestamp) {
            return false;
        }
        if (_wakeupCommandStartTimestamp != other._wakeupCommandStartTimestamp) {
            return false;
        }
        if (_wakeupEndTimestamp != other._wakeupEndTimestamp) return false;
        if (_wakeupStartTimestamp != other._wakeupStartTimestamp) {
            return false;
        }
        if (_wakeupStatus != other._wakeupStatus) return false;
        return true;
    }

}
