package com.ixnotec.dragon.toolkit.nvsl;

import com.ixnotec.dragon.toolkit.oem.api.JSONCompliant;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class <code>NVSLError</code> represents the error happened in enrollment or identification process.
 * <p>
 * As an {@linkplain JSONCompliant} object, an <code>NVSLError</code> can be dumped to a {@linkplain JSONObject} using
 * {@link #toJSON()}. The dumped information can be restored by providing the {@linkplain JSONObject} to {@link #createFromJSON(JSONObject)}.
 * 
 * @see NVSLIdentifier.EnrollmentListener
 * @see NVSLIdentifier.ResultListener
 */
public class NVSLError implements JSONCompliant
{
    /**
     * The only key written; the reason text is rebuilt from the code on restore.
     */
    private static final String KEY_CODE = "code";
    
    private final int    _code;
    private final String _reason;
    
    /**
     * Codes index REASON_TEXTS directly, so each constant must equal the position of its text and
     * new codes must be appended in the same order.
     */
    public static class Reason
    {
        public static final int CANCELED         = 0;
        public static final int AUDIO_FRAMES_DROPPED   = 1;
        public static final int NO_RESULT        = 2;
        public static final int CANT_START       = 3;
        public static final int FILE_ERROR       = 4;
        public static final int LANGID_NOT_SUPPORTED = 5;
        public static final int NOT_INITIALIZED       = 6;
        public static final int CONFIG_NOT_COMPATIBLE       = 7;
        public static final int AUDIO_CHECK_ERROR = 8;
        public static final int AUDIO_INCONSISTENT = 9;
        public static final int MAX_AUDIO_NUM     = 10;
        public static final int AUDIO_TOO_SHORT  = 11;
        public static final int AUDIO_TOO_LONG   = 12;
        public static final int AUDIO_TOO_SOFT   = 13;
        public static final int AUDIO_TOO_LOUD   = 14;
        public static final int AUDIO_TOO_NOISY  = 15;
        public static final int SPEECH_TOO_SHORT = 16;
        public static final int SPEECH_TOO_LONG  = 17;
        
        /**
         * Order must match the Reason constants 0 through 17; the array length sets the upper
         * bound checked in createFromJSON.
         */
        private static final String[] REASON_TEXTS = { "Identification canceled", // CANCELED = 0
            "Audio frames dropped",    // sound buffers dropped = 1
            "No identified result",     // = 2
            "Can't start",             // = 3
            "File error",              // = 4
            "Language detection not supported", // = 5
            "NVSL is not initialized.",         // = 6
            "Voiceprint config is not compatible with engine", // = 7
            "Audio check process error",// = 8
            "Audios are not consistent",// = 9
            "Max audio number is reached in voiceprint", // = 10
            "Audio information is too short",// = 11
            "Audio information is too long", // = 12
            "Audio information is too soft", // = 13
            "Audio information is too loud", // = 14
            "Audio information is too noisy", // = 15
            "Speech information is too short",// = 16
            "Speech information is too long"  // = 17
        };
    };
    
    
    /**
     * The code is used as an array index, so a value outside 0..17 throws
     * ArrayIndexOutOfBoundsException here.
     */
    NVSLError(int code)
    {
        this._code = code;
        this._reason = Reason.REASON_TEXTS[_code];
    }
    
    
    /**
     * Gets the reason code of the error.
     * <p>
     * Currently, the reason code can be one of the following values:
     * <ul>
     * <li> <code>NVSLError.Reason.CANCELED</code>
     * <li> <code>NVSLError.Reason.AUDIO_FRAMES_DROPPED</code>
     * <li> <code>NVSLError.Reason.NO_RESULT</code>
     * <li> <code>NVSLError.Reason.CANT_START</code>
     * <li> <code>NVSLError.Reason.FILE_ERROR</code> 
     * <li> <code>NVSLError.Reason.LANGID_NOT_SUPPORTED</code>
     * <li> <code>NVSLError.Reason.NOT_INITIALIZED</code>
     * <li> <code>NVSLError.Reason.CONFIG_NOT_COMPATIBLE</code>
     * <li> <code>NVSLError.Reason.AUDIO_CHECK_ERROR</code>
     * <li> <code>NVSLError.Reason.AUDIO_INCONSISTENT</code>
     * <li> <code>NVSLError.Reason.MAX_AUDIO_NUM</code>
     * <li> <code>NVSLError.Reason.AUDIO_TOO_SHORT</code>
     * <li> <code>NVSLError.Reason.AUDIO_TOO_LONG</code>
     * <li> <code>NVSLError.Reason.AUDIO_TOO_SOFT</code>
     * <li> <code>NVSLError.Reason.AUDIO_TOO_LOUD</code>
     * <li> <code>NVSLError.Reason.AUDIO_TOO_NOISY</code>
     * <li> <code>NVSLError.Reason.SPEECH_TOO_SHORT</code>
     * <li> <code>NVSLError.Reason.SPEECH_TOO_LONG</code>
     * </ul>
     * 
     * 
     * @return code
     *         (<code>int</code>) The reason code.
     */
    public int getReasonCode ()
    {
        return this._code;
    }
    
    
    /**
     * Gets the reason text of the error.
     * 
     * @return reasonText
     *         (<code>String</code>) A text description of the reason.
     */
    public String getReason()
    {
        return this._reason;
    }
    
    @Override
    public JSONObject toJSON()
    {
        com.ixnotec.dragon.toolkit.oem.api.json.JSONObject result = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();
        result.tryPut(KEY_CODE, _code);
        return result;
    }
    
    
    /**
     * Constructs an <code>NVSLError</code> instance from a {@linkplain JSONObject} that was previously generated using {@link #toJSON()}
     * 
     * @param json
     *            (<code>JSONObject</code>, <b>required</b>) The object to load the <code>NVSLError</code> from.
     * 
     * @return A new <code>NVSLError</code>.
     * @throws JSONException
     *             if the code is missing or not a valid reason code.
     * @see #toJSON()
     */
    public static NVSLError createFromJSON(JSONObject json) throws JSONException
    {
        // getInt throws JSONException when the key is missing or not a number.
        int code = json.getInt(KEY_CODE);
        
        // Range is checked here so bad input raises JSONException rather than the index exception
        // from the constructor.
        if (code < 0 || code >= Reason.REASON_TEXTS.length){
            throw new JSONException("Invalid code");
        }
        
        return new NVSLError(code);
    }
    
    @Override
    public String toString()
    {
        // Returns only the reason text, without the numeric code.
        return this._reason;
    }
}
