package com.ixnotec.dragon.toolkit.vocon;

/**
 * Parameters for loading a grammar.
 *
 */
public class GrammarLoadParam 
{
    private final boolean _isOnlineCompile;
    private final String _delimiters;
    
    /**
     * Instances come only from the Builder, and both fields are final, so a built object never
     * changes.
     */
    private GrammarLoadParam(Builder builder)
    {
        _isOnlineCompile = builder.onlineCompile;
        _delimiters = builder.delimiters;
    }

    boolean isOnlineCompile()
    {
        return _isOnlineCompile;
    }
    
    String getDelimiters()
    {
        return _delimiters;
    }
    
    @Override
    public String toString()
    {
        return "RecognitionParam [_delimiters=" + _delimiters + ", _isOnlineCompile=" + _isOnlineCompile + "]";
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // 1231 and 1237 are the values Boolean.hashCode gives for true and false.
        result = prime * result + (_isOnlineCompile ? 1231 : 1237);
        // Null delimiters skip this step instead of adding 0. This stays consistent with equals,
        // because equal objects have both delimiters null or both equal.
        if (_delimiters != null)
        {
            result = prime * result + _delimiters.hashCode();
        }
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        if (getClass() != obj.getClass())
        {
            return false;
        }
        GrammarLoadParam other = (GrammarLoadParam) obj;
        if (_isOnlineCompile != other._isOnlineCompile)
        {
            return false;
        }
        if (_delimiters == null)
        {
            if (other._delimiters != null)
            {
                return false;
            }
        }
        else if (!_delimiters.equals(other._delimiters))
        {
            return false;
        }
        return true;
    }

    /**
     * Builder class for {@link GrammarLoadParam}
     *
     */
    public static class Builder
    {
        /**
         * By default the grammar is not compiled online and delimiters are null.
         */
        private boolean onlineCompile = false;
        private String delimiters = null;

        /**
         * Sets whether the grammar is compiled online.
         * 
         * @param state
         *            true to compile the grammar online, false otherwise.
         * @return this object (used in builder).
         */
        public Builder setOnlineCompile(boolean state)
        {
            onlineCompile = state;
            return this;
        }

        /**
         * Specify the delimiters to be used.
         * 
         * @param delimiters
         *            the delimiter characters.
         * @return this object (used in builder).
         */
        public Builder setDelimiters(String delimiters)
        {
            this.delimiters = delimiters;
            return this;
        }

        /**
         * Build the {@link GrammarLoadParam} using this object builder.
         * @return
         *            Immutable POJO
         */
        public GrammarLoadParam build()
        {
            // Each build takes the builder's values at that moment, so one builder can go on to
            // make differently set objects.
            return new GrammarLoadParam(this);
        }
    }

}
