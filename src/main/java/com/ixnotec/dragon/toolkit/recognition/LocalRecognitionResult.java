package com.ixnotec.dragon.toolkit.recognition;

import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for local recognition results, holding the raw JSON result.
 */

public abstract class LocalRecognitionResult
{

    protected final JSONObject _rawResult;

    public LocalRecognitionResult(String rawResultStr)
    {
        // Empty or null strings are rejected up front, before any parsing is tried.
        Checker.checkStringArgForEmpty("rawResultStr", rawResultStr);
        Logger.debug(this, rawResultStr + "");
        JSONObject temp;
        try
        {
            // A string that is not valid JSON leaves _rawResult null instead of throwing, so
            // subclasses must handle a null raw result.
            temp = new JSONObject(rawResultStr);
        }
        catch (JSONException e)
        {
            /* fall-back rawResult is null */
            Logger.error(this, "Unable to parse raw result.", e);
            temp = null;
        }
        _rawResult = temp;
    }
    
    public LocalRecognitionResult(JSONObject rawResult)
    {
        Checker.checkArgForNull("rawResult", rawResult);
        Logger.debug(this, rawResult + "");
        _rawResult = rawResult;
    }

    /**
     * Returns root node of the json result, or null if the raw result could not be parsed
     */
    public JSONObject getRawResult()
    {
        return _rawResult;
    }    

    @Override
    public String toString()
    {
        return "LocalRecognitionResult [_rawResult=" + _rawResult + "]";
    }
}
