/*
 * Pairs an integer reason code with a fixed text taken from the Reason table. The constructor
 * looks up the text by using the code as an array index. Only the code is written to JSON, and
 * createFromJSON range-checks the code before rebuilding, so the text always comes from the table
 * and is never read from JSON.
 */
package com.ixnotec.dragon.toolkit.vocon;

import com.ixnotec.dragon.toolkit.oem.api.JSONCompliant;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Error of a Vocon recognizer, identified by a reason code.
 */
public class VoconError implements JSONCompliant {

    /**
     * Only the code is serialized; the reason text is looked up again when reading.
     */
    private static final String KEY_CODE = "code";

    /**
     * The code.
     */
    private final int _code;

    /**
     * The message.
     */
    private final String _reason;

    VoconError(int code) {
        this._code = code;
        // Uses the code as a direct array index, so a code outside 0 to 17 throws
        // ArrayIndexOutOfBoundsException; callers in this package must pass a valid code.
        this._reason = Reason.REASON_TEXTS[code];
    }

    /**
     * Gets the reason code.
     * 
     * @return the reason code.
     */
    public int getReasonCode() {
        return this._code;
    }

    /**
     * Gets the reason message.
     * 
     * @return the reason message.
     */
    public String getReason() {
        return this._reason;
    }

    @Override
    public org.json.JSONObject toJSON() {
        com.ixnotec.dragon.toolkit.oem.api.json.JSONObject json = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();
        json.tryPut(KEY_CODE, this._code);
        return json;
    }

    /**
     * Creates a {@link VoconError} from a JSONObject.
     * 
     * @return the {@link VoconError}
     */
    public static VoconError createFromJSON(org.json.JSONObject json) throws JSONException {
        int code = json.getInt(KEY_CODE);
        // The table has 18 entries, so for example code 17 is accepted and code 18 or -1 is
        // rejected with a JSONException.
        if ((code >= 0) && (code < Reason.REASON_TEXTS.length)) {
            return new VoconError(code);
        }
        throw new JSONException("Invalid code");
    }

    public static class Reason {
        /**
         * The position of each text must match the value of its constant below, for example
         * FILE_LOAD_ERROR is 17 and index 17 holds "Vocon load File error". A new reason needs a
         * text appended here and a constant equal to its index.
         */
        private static final String[] REASON_TEXTS = { "Recognition canceled", "Audio frames dropped",
                "No recognition result", "Can't start", "Context definition error", "WordSlot definition error",
                "File error", "Missing wordlist", "Vocon is not initialized.", "Vocon load grammar file error",
                "Vocon create word class error", "Vocon add word error", "Vocon remove word error",
                "Vocon attach word class error", "Vocon clear grammar error", "Vocon context compilation error",
                "Vocon save file error", "Vocon load File error" };

        public static final int CANCELED = 0;

        public static final int AUDIO_FRAMES_DROPPED = 1;

        public static final int NO_RESULT = 2;

        public static final int CANT_START = 3;

        public static final int CONTEXT_DEF_ERROR = 4;

        public static final int WORDSLOT_DEF_ERROR = 5;

        public static final int FILE_ERROR = 6;

        public static final int MISSING_WORDLIST = 7;

        public static final int NOT_INITIALIZED = 8;

        public static final int LOAD_GRAMMAR_ERROR = 9;

        public static final int CREATE_WORDCLASS = 10;

        public static final int ADD_WORD_ERROR = 11;

        public static final int REMOVE_WORD_ERROR = 12;

        public static final int ATTACH_WORD_CLASS_ERROR = 13;

        public static final int CLEAR_GRAMMAR_ERROR = 14;

        public static final int CONTEXT_COMPILATION_ERROR = 15;

        public static final int FILE_SAVE_ERROR = 16;

        public static final int FILE_LOAD_ERROR = 17;

    }

    @Override
    public String toString() {
        // Returns the looked-up reason text, not the numeric code.
        return this._reason;
    }
}
