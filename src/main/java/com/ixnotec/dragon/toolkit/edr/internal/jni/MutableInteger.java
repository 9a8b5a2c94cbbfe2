/*
 * Int holder starting at 0, used as an output argument by StringArray.getSize.
 */
package com.ixnotec.dragon.toolkit.edr.internal.jni;

public class MutableInteger {
    private int _value = 0;
    
    public void setValue(int value) {
        _value = value;
    }

    public int getValue() {
        return _value;
    }
}
