/*
 * Stores fuzzy-match values in a map keyed by name, each held as a Value that records its Type,
 * the boxed Integer or String, and a bitmask built from Flags. The two-argument add methods apply
 * default flags for their type, while the three-argument overloads store the caller's flags
 * unchanged; adding under a key already present replaces the earlier Value.
 */
package com.ixnotec.dragon.toolkit.vocon;

import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

import java.util.HashMap;

/**
 * Holds the keyed values and flags used for Fuzzy Matching.
 */
public class FuzzyMatchData
{
    enum Type
    {
        INTEGER,
        STRING,
        SPEAKABLE,
    };

    /**
     * List of flags that can be or'd with.
     */
    public class Flags
    {      
        /**
         * Each flag is a distinct power of two, so OR-ing them yields a mask from 0 to 31 whose
         * bits can be tested one by one.
         */
        public static final int SPEAKABLE        = 1;
        public static final int ACTIVATABLE      = 2;
        public static final int INTEGER          = 4; // Set for a type of "integer", do not set for "string".
        public static final int ARRAY            = 8;
        public static final int RESULTACCUMULATE = 16;
    };
    
    class Value
    {
        final Type type;           
        final Object object;    // Either an Integer for INTEGER, or a String for STRING and SPEAKABLE types.
        final int flags;        // combination of Flags
        
        Value(Type type, Object object, int flags)
        {
            this.type = type;
            this.object = object;
            this.flags = flags;
        }
    };
       
    /**
     * Package-visible and read directly; HashMap keeps no insertion order, and a repeated key
     * overwrites the old Value.
     */
    final HashMap<String, Value> data = new HashMap<String, Value>();
    
    public void addInteger(String key, int value)
    {
        Checker.checkStringArgForEmpty("key", key);
        // Default integer flags are ACTIVATABLE | INTEGER = 2 | 4 = 6; the int is autoboxed to an
        // Integer for Value.object.
        data.put(key, new Value(Type.INTEGER, value, FuzzyMatchData.Flags.ACTIVATABLE | FuzzyMatchData.Flags.INTEGER));
    }
    
    public void addInteger(String key, int value, int flags)
    {
        Checker.checkStringArgForEmpty("key", key);
        data.put(key, new Value(Type.INTEGER, value, flags));
    }

    public void addString(String key, String value)
    {
        Checker.checkStringArgForEmpty("key", key);
        Checker.checkStringArgForEmpty("value", value);
        // Default string flags are ACTIVATABLE | ARRAY = 2 | 8 = 10, with the INTEGER bit clear to
        // mark a string.
        data.put(key, new Value(Type.STRING, value, FuzzyMatchData.Flags.ACTIVATABLE | FuzzyMatchData.Flags.ARRAY));
    }

    public void addString(String key, String value, int flags)
    {
        Checker.checkStringArgForEmpty("key", key);
        Checker.checkStringArgForEmpty("value", value);
        data.put(key, new Value(Type.STRING, value, flags));
    }
    
    public void addSpeakableString(String key, String value)
    {
        Checker.checkStringArgForEmpty("key", key);
        Checker.checkStringArgForEmpty("value", value);
        // Default speakable flags are ACTIVATABLE | SPEAKABLE | ARRAY = 2 | 1 | 8 = 11.
        data.put(key, new Value(Type.SPEAKABLE, value, FuzzyMatchData.Flags.ACTIVATABLE | FuzzyMatchData.Flags.SPEAKABLE | FuzzyMatchData.Flags.ARRAY));
    }

    public void addSpeakableString(String key, String value, int flags)
    {
        Checker.checkStringArgForEmpty("key", key);
        Checker.checkStringArgForEmpty("value", value);
        data.put(key, new Value(Type.SPEAKABLE, value, flags));
    }
}
