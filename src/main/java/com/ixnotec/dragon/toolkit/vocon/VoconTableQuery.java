package com.ixnotec.dragon.toolkit.vocon;

/**
 * Pairs a table query with an activation weight that is clamped to the range 0 to 10000. The
 * fields are final and package-private.
 */
public class VoconTableQuery {

    final int activationValue;
    final String query;

    /**
     * Construct a VoconTableQuery object holding a query and associated
     * weight input by the integrator. If activationValue is below 0 and / or
     * larger than 10000, the value will be coerced to 0 or
     * 10000, respectively.
     * 
     * @param query
     *         a query resulting in a table
     * @param activationValue
     *         associated weight
     */
    public VoconTableQuery(String query, int activationValue) {
        // Worked example: -5 becomes 0, 12000 becomes 10000, and 500 stays as it is.
        if (activationValue < 0) {
            activationValue = 0;
        } else if (activationValue > 10000) {
            activationValue = 10000;
        }
        // The query is stored without checking, so null is allowed. hashCode and equals treat a
        // null query as a value of its own.
        this.query = query;
        this.activationValue = activationValue;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = (prime * result) + activationValue;
        result = (prime * result) + ((query == null) ? 0 : query.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        VoconTableQuery other = (VoconTableQuery) obj;
        if (activationValue != other.activationValue) {
            return false;
        }
        if (query == null) {
            if (other.query != null) {
                return false;
            }
        } else if (!query.equals(other.query)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "VoconTableQuery [query=" + query + ", activationValue=" + activationValue + "]";
    }

}
