/*
 * Holds an immutable pairing of a parameter-to-value map with a blocking flag, built through the
 * nested Builder. The Builder takes the map, and setBlockingIssueResults can switch the flag on
 * before build. The map is kept by reference, not copied, so later changes to the caller's map are
 * seen here.
 */
package com.ixnotec.dragon.toolkit.vocon;

import java.util.Map;

public class RecognitionParam {

    /**
     * Default for the blocking flag; a Builder starts with this value.
     */
    public static final boolean IS_BLOCKING_ISSUE_RESULTS = false;

    private final Map<VoconParam, Integer> _fxParams;

    private final boolean _isBlockingIssueResults;

    private RecognitionParam(Builder builder) {
        // Takes the Builder's map reference as is, so the Builder and the built object share one
        // map.
        this._fxParams = builder.fxParams;
        this._isBlockingIssueResults = builder.isBlockingIssueResults;
    }

    // package access
    Map<VoconParam, Integer> getFxParams() {
        return this._fxParams;
    }

    boolean isBlockingIssueResults() {
        return this._isBlockingIssueResults;
    }

    @Override
    public String toString() {
        return "RecognitionParam [_fxParams=" + _fxParams.toString() + ", _isBlockingIssueResults="
                + _isBlockingIssueResults + "]";
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // 1231 and 1237 are the same constants java.lang.Boolean.hashCode uses for true and false.
        result = prime * result + (_isBlockingIssueResults ? 1231 : 1237);
        result = prime * result + _fxParams.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        RecognitionParam other = (RecognitionParam) obj;
        if (_isBlockingIssueResults != other._isBlockingIssueResults)
            return false;
        if (_fxParams == null) {
            if (other._fxParams != null)
                return false;
        } else if (!_fxParams.equals(other._fxParams))
            return false;
        return true;
    }

    public static class Builder {

        private Map<VoconParam, Integer> fxParams;

        private boolean isBlockingIssueResults;

        public Builder(Map<VoconParam, Integer> fxParams) {

            this.fxParams = fxParams;
            this.isBlockingIssueResults = IS_BLOCKING_ISSUE_RESULTS;
        }

        /**
         * Can only turn the flag on; a Builder has no way to turn it back off.
         */
        public Builder setBlockingIssueResults() {
            this.isBlockingIssueResults = true;
            return this;
        }

        public RecognitionParam build() {
            return new RecognitionParam(this);
        }
    }
}
