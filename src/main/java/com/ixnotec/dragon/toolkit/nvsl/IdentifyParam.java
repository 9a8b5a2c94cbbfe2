/*
 * Carries Voice ID identification settings, a multi-ident flag, a maximum result count and a
 * partial-result timer in milliseconds, and is built only through the nested Builder. The Builder
 * starts from multi-ident off, DEFAULT_MAX_RESULTS and DEFAULT_PARTIAL_RESULT_TIMER_MS, and its
 * setters return the builder for chaining. build() checks the two numbers through Checker before
 * the private constructor copies all three fields.
 */
package com.ixnotec.dragon.toolkit.nvsl;

import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

/**
 * Identification parameters for Nuance Voice ID.
 */
public class IdentifyParam {
	public static final int DEFAULT_MAX_RESULTS = 3;
	public static final boolean DEFAULT_MULTIIDENT_OFF = false;
	public static final int DEFAULT_PARTIAL_RESULT_TIMER_MS = 1000;

	private boolean _isMultiIdent;
	private int _maxResults;
	private int _partialResultTimerMs;

	private IdentifyParam(Builder builder) {
		this._isMultiIdent = builder._isMultiIdent;
		this._maxResults = builder._maxResults;
		this._partialResultTimerMs = builder._partialResultTimerMs;
	}

	boolean isMultiIdentEnabled() {
		return this._isMultiIdent;
	}

	int getMaxResults() {
		return this._maxResults;
	}

	int getPartialResultTimerMs() {
		return this._partialResultTimerMs;
	}

	@Override
	public String toString() {
		return "IdentifyParam [_isMultiIdent=" + _isMultiIdent + ", _maxResults=" + _maxResults + ", _partialResultTimerMs="
				+ _partialResultTimerMs + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// 1231 and 1237 are the values Boolean.hashCode gives for true and false, so the flag
		// contributes as a Boolean would.
		result = prime * result + (_isMultiIdent ? 1231 : 1237);
		result = prime * result + _maxResults;
		result = prime * result + _partialResultTimerMs;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		IdentifyParam other = (IdentifyParam) obj;
		if (_isMultiIdent != other._isMultiIdent) return false;
		if (_maxResults != other._maxResults) return false;
		if (_partialResultTimerMs != other._partialResultTimerMs) return false;
		return true;
	}

	public static class Builder {
		private boolean _isMultiIdent = false;
		private int _maxResults = DEFAULT_MAX_RESULTS;
		private int _partialResultTimerMs = DEFAULT_PARTIAL_RESULT_TIMER_MS;

		public Builder() {

		}

		public Builder setMultiIdent(boolean isMultiIdent) {
			this._isMultiIdent = isMultiIdent;
			return this;
		}

		public Builder setMaxResults(int maxResults) {
			this._maxResults = maxResults;
			return this;
		}

		/**
		 * The value is taken as milliseconds, as the field suffix says; build() requires at least
		 * 1000.
		 */
		public Builder setPartialResultTimer(int partialResultTimerMs) {
			this._partialResultTimerMs = partialResultTimerMs;
			return this;
		}

		public IdentifyParam build() {
			// Both lower bounds equal the defaults, so an untouched Builder passes;
			// setMaxResults(0) or setPartialResultTimer(500) makes the condition false.
			Checker.checkArgForCondition("maxResults", ">= 1", _maxResults >= 1);
			Checker.checkArgForCondition("_partialResultTimerMs", ">= 1000", _partialResultTimerMs >= 1000);
			return new IdentifyParam(this);
		}
	}
}
