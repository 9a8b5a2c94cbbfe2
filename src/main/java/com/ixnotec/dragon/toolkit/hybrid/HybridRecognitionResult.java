/*
 * Holds the outcome of one hybrid recognition: the interpretation of the local result, the
 * interpretation of the cloud result, the merged interpretation, and a list of slot names. The
 * package constructor builds the merged result through a combiner. createFromJSON instead restores
 * all three interpretations as stored, through the private constructor, so a round trip through
 * toJSON and createFromJSON keeps the merged result without combining again. Slot names are copied
 * on the way in and on the way out, so callers never share the internal list.
 */
package com.ixnotec.dragon.toolkit.hybrid;

import com.ixnotec.dragon.toolkit.cloudservices.recognizer.CloudRecognitionError;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.CloudRecognitionResult;
import com.ixnotec.dragon.toolkit.oem.api.JSONCompliant;
import com.ixnotec.dragon.toolkit.recognition.InterpretException;
import com.ixnotec.dragon.toolkit.recognition.InterpretedRecognition;
import com.ixnotec.dragon.toolkit.recognition.InterpretedRecognitionCombiner;
import com.ixnotec.dragon.toolkit.recognition.LocalRecognitionResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HybridRecognitionResult implements JSONCompliant
{
    /**
     * Key of the slot-name array, which toJSON writes only when the list is non-empty.
     */
    private static final String KEY_SLOTS_TO_UPDATE = "slots_to_update";

    /**
     * @return The combined {@link InterpretedRecognition} of the local and remote results
     */
    public InterpretedRecognition getResult()
    {
        return _result;
    }

    /**
     * @return The interpretation of the local recognition result
     */
    public InterpretedRecognition getLocalResult()
    {
        return _localResult;
    }

    /**
     * @return The interpretation of the cloud recognition result
     */
    public InterpretedRecognition getRemoteResult()
    {
        return _remoteResult;
    }

    /**
     * @return A copy of the list of slot names that should be updated
     */
    public List<String> getSlotsToUpdate()
    {
        // The copy is sized to the list, and changes made by the caller never reach this result's
        // own list.
        ArrayList<String> result = new ArrayList<String>(_slotsToUpdate.size());
        result.addAll(_slotsToUpdate);
        return result;
    }

    /**
     * Without a combiner the merged result is an empty InterpretedRecognition rather than null. An
     * InterpretException from combine propagates, and no object is created. A null slot list
     * becomes an empty list.
     */
    HybridRecognitionResult(InterpretedRecognition localResult, InterpretedRecognition remoteResult,
            InterpretedRecognitionCombiner resultCombiner, List<String> slotsToUpdate) throws InterpretException
    {
        _localResult = localResult;
        _remoteResult = remoteResult;

        if (resultCombiner != null)
        {
            _result = resultCombiner.combine(localResult, remoteResult);
        }
        else
        {
            _result = new InterpretedRecognition();
        }

        _slotsToUpdate = new ArrayList<String>();
        if (slotsToUpdate != null)
        {
            _slotsToUpdate.addAll(slotsToUpdate);
        }
    }

    /**
     * Used by createFromJSON to take the merged result as given, which is null when the JSON had
     * no result key.
     */
    private HybridRecognitionResult(InterpretedRecognition localResult, InterpretedRecognition remoteResult,
            InterpretedRecognition mergedResult, List<String> slotsToUpdate)
    {
        _localResult = localResult;
        _remoteResult = remoteResult;
        _result = mergedResult;
        _slotsToUpdate = new ArrayList<String>();
        if (slotsToUpdate != null)
        {
            _slotsToUpdate.addAll(slotsToUpdate);
        }
    }

    @Override
    public JSONObject toJSON()
    {
        // The toolkit's JSONObject is returned where an org.json JSONObject is declared, so it is
        // a subtype of it.
        com.ixnotec.dragon.toolkit.oem.api.json.JSONObject data = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();

        // The merged result is passed as the object itself, while the local and remote results
        // below are converted with toJSON first.
        data.tryPut(KEY_RESULT, _result);

        // Null local or remote results are left out, and createFromJSON reads a missing key back
        // as null.
        if (_localResult != null)
        {
            data.tryPut(KEY_LOCAL_RESULT, _localResult.toJSON());
        }
        if (_remoteResult != null)
        {
            data.tryPut(KEY_REMOTE_RESULT, _remoteResult.toJSON());
        }

        // An empty list writes no key, so createFromJSON gets null and the constructor turns it
        // back into an empty list; equals therefore still holds after the round trip.
        if (_slotsToUpdate.size() > 0)
        {
            JSONArray slotsArray = new JSONArray();
            for (int i = 0; i < _slotsToUpdate.size(); i++)
            {
                slotsArray.put(_slotsToUpdate.get(i));
            }

            data.tryPut(KEY_SLOTS_TO_UPDATE, slotsArray);
        }

        return data;
    }

    @Override
    public int hashCode()
    {
        // Only the three interpretations feed the hash; equal objects still get equal hashes,
        // because equals compares these too.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((_localResult == null) ? 0 : _localResult.hashCode());
        result = prime * result + ((_remoteResult == null) ? 0 : _remoteResult.hashCode());
        return prime * result + ((_result == null) ? 0 : _result.hashCode());
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        HybridRecognitionResult other = (HybridRecognitionResult) obj;
        if (_localResult == null)
        {
            if (other._localResult != null)
            {
                return false;
            }
        }
        else if (!_localResult.equals(other._localResult))
        {
            return false;
        }
        if (_remoteResult == null)
        {
            if (other._remoteResult != null)
            {
                return false;
            }
        }
        else if (!_remoteResult.equals(other._remoteResult))
        {
            return false;
        }
        if (_result == null)
        {
            if (other._result != null)
            {
                return false;
            }
        }
        else if (!_result.equals(other._result))
        {
            return false;
        }

        // Lists are compared element by element in order, so the same names in a different order
        // make two results unequal.
        if (_slotsToUpdate == null)
        {
            if (other._slotsToUpdate != null)
            {
                return false;
            }
        }
        else if (!_slotsToUpdate.equals(other._slotsToUpdate))
        {
            return false;
        }

        return true;
    }

    /**
     * Creates a {@link HybridRecognitionResult} from a JSONObject as written by {@link #toJSON()}.
     * 
     * @param jsonObject
     * @return The HybridRecognitionResult
     * @throws JSONException
     */
    public static HybridRecognitionResult createFromJSON(JSONObject jsonObject) throws JSONException
    {
        // optJSONObject gives null for a missing or non-object value, which leads to a null
        // interpretation below.
        JSONObject resultJson = jsonObject.optJSONObject(KEY_RESULT);
        JSONObject localResultJson = jsonObject.optJSONObject(KEY_LOCAL_RESULT);
        JSONObject remoteResultJson = jsonObject.optJSONObject(KEY_REMOTE_RESULT);

        JSONArray slots = jsonObject.optJSONArray(KEY_SLOTS_TO_UPDATE);
        List<String> slotsToUpdate = null;
        if (slots != null)
        {
            slotsToUpdate = new ArrayList<String>(slots.length());
            for (int i = 0; i < slots.length(); i++)
            {
                // A JSONException from getString propagates to the caller.
                slotsToUpdate.add(slots.getString(i));
            }
        }

        InterpretedRecognition localResult = localResultJson == null ? null : InterpretedRecognition
                .createFromJSON(localResultJson);
        InterpretedRecognition remoteResult = remoteResultJson == null ? null : InterpretedRecognition
                .createFromJSON(remoteResultJson);
        InterpretedRecognition result = resultJson == null ? null : InterpretedRecognition
                .createFromJSON(resultJson);
        // No combiner runs here; the stored merged result is used as is.
        return new HybridRecognitionResult(localResult, remoteResult, result, slotsToUpdate);
    }

    /**
     * These keys are shared by toJSON and createFromJSON, so renaming one stops JSON written with
     * the old key from being read back.
     */
    private static final String KEY_RESULT = "result";

    private static final String KEY_LOCAL_RESULT = "local";
    private static final String KEY_REMOTE_RESULT = "remote";
    /**
     * Remote/Cloud error.
     * 
     * @return always null
     **/
    public CloudRecognitionError getEventualRemoteError()
    {
        return null;
    }

    /**
     * @return always null
     */
    public LocalRecognitionResult getRawLocalResult()
    {
        return null;
    }

    /**
     * @return always null
     */
    public List<CloudRecognitionResult> getRawRemoteResults()
    {
        return null;
    }

    private final InterpretedRecognition _localResult;
    private final InterpretedRecognition _remoteResult;
    private final InterpretedRecognition _result;
    /**
     * Never null, because both constructors create it.
     */
    private final ArrayList<String> _slotsToUpdate;
}
