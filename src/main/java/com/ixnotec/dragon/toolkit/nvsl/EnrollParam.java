/*
 * Carries Voice ID enrollment settings, a list of noise file names and a degradation level, and is
 * built only through the nested Builder. The Builder starts from an empty list and
 * DEFAULT_DEGRADATION_LEVEL, and its setters overwrite a field and return the builder for
 * chaining. build() passes both values to Checker before the private constructor copies them into
 * the instance. equals and hashCode use the same two fields.
 */
package com.ixnotec.dragon.toolkit.nvsl;

import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;
import com.ixnotec.dragon.toolkit.util.internal.ReadOnlyList;

import java.util.ArrayList;
import java.util.List;

/**
 * Enrollment parameters for Nuance Voice ID.
 */
public class EnrollParam {
    /**
     * Not final, so it holds 0 by Java default until assigned; each Builder reads whatever value
     * it has at the moment that Builder is created.
     */
    public static  int DEFAULT_DEGRADATION_LEVEL;

    private  List<String> _noisyFiles;
    private  int _degradationLevel;

    /**
     * Takes the builder's list reference as given, so the instance and whoever passed the list to
     * setNoisyFiles share one list.
     */
    private EnrollParam(Builder builder) {
        this._noisyFiles = builder._noisyFiles;
        this._degradationLevel = builder._degradationLevel;
    }

    /** List of noises to be used for the degradation pipeline, the list may be empty */
    List<String> getNoisyFiles() {
        return new ReadOnlyList<String>(this._noisyFiles);
    }

    /** Degradation level, it must be between 0 and 2 included */
    int getDegradationLevel() {
        return this._degradationLevel;
    }

    @Override
    public String toString() {
        return "EnrollParam [_noisyFiles=" + _noisyFiles + ", _degradationLevel=" + _degradationLevel + "]";
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((_noisyFiles == null) ? 0 : _noisyFiles.hashCode());
        result = prime * result + _degradationLevel;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        EnrollParam other = (EnrollParam) obj;
        if (_degradationLevel != other._degradationLevel) return false;
        if (_noisyFiles == null) {
            if (other._noisyFiles != null) return false;
        } else if (!_noisyFiles.equals(other._noisyFiles)) return false;
        return true;
    }

    public static class Builder {
        private List<String> _noisyFiles = new ArrayList<String>();
        private int _degradationLevel = DEFAULT_DEGRADATION_LEVEL;

        public Builder setNoisyFiles(List<String> noisyFiles) {
            this._noisyFiles = noisyFiles;
            return this;
        }

        public Builder setDegradationLevel(int degradationLevel) {
            this._degradationLevel = degradationLevel;
            return this;
        }

        public EnrollParam build() {
            Checker.checkArgForNull("_noisyFiles", this._noisyFiles);
            // Passes the result of the range test, 0 through 2 inclusive; for example level 3
            // yields false and level 2 yields true.
            Checker.checkArgForCondition("_degradationLevel", ">= 0 and <= 2",
                    (this._degradationLevel >= 0 && this._degradationLevel <= 2));
            return new EnrollParam(this);
        }
    }
}
