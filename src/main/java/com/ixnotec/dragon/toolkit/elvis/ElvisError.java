package com.ixnotec.dragon.toolkit.elvis;

import com.ixnotec.dragon.toolkit.oem.api.JSONCompliant;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Error of an Elvis recognizer, identified by a reason code.
 */
public class ElvisError implements JSONCompliant {

	private static final String KEY_CODE = "code";

	/**
	 * The code.
	 */
	private final int _code;

	/**
	 * The message.
	 */
	private final String _reason;

	ElvisError(int code) {
		this._code = code;
		// The code must index REASON_TEXTS; package callers pass a Reason constant, and
		// createFromJSON checks the range first.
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
	public JSONObject toJSON() {
		com.ixnotec.dragon.toolkit.oem.api.json.JSONObject json = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();
		// Only the code is written; the reason text is looked up again from REASON_TEXTS when read
		// back.
		json.tryPut(KEY_CODE, this._code);
		return json;
	}

	/**
	 * Creates an {@link ElvisError} from a JSONObject.
	 * 
	 * @return the {@link ElvisError}
	 */
	public static ElvisError createFromJSON(JSONObject json) throws JSONException {
		int code = json.getInt(KEY_CODE);
		// Rejects codes outside the table, such as 10 with ten texts, so the constructor cannot
		// index past REASON_TEXTS.
		if ((code >= 0) && (code < Reason.REASON_TEXTS.length)) {
			return new ElvisError(code);
		}
		throw new JSONException("Invalid code");
	}

	/**
	 * Each constant matches its index in REASON_TEXTS.
	 */
	public static class Reason {
		private static final String[] REASON_TEXTS = { "Recognition canceled", "Audio frames dropped",
				"No recognition result", "Can't start", "Transition definition error",
				"Constraint definition error", "WordSlot definition error", "File error", "Missing wordlist",
				"Elvis is not initialized." };

		public static final int CANCELED = 0;

		public static final int AUDIO_FRAMES_DROPPED = 1;

		public static final int NO_RESULT = 2;

		public static final int CANT_START = 3;

		public static final int TRANSITION_DEF_ERROR = 4;

		public static final int CONSTRAINT_DEF_ERROR = 5;

		public static final int WORDSLOT_DEF_ERROR = 6;

		public static final int FILE_ERROR = 7;

		public static final int MISSING_WORDLIST = 8;

		public static final int NOT_INITIALIZED = 9;
	}

	@Override
	public String toString() {
		return this._reason;
	}
}
