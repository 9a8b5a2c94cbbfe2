/*
 * Holds one recognition result as a list of choice strings copied out of a native StringArray, or
 * as an empty result that only carries an end-of-recognition flag. Callers read the choices
 * through getChoiceCount and getChoiceAtIndex.
 */
package com.ixnotec.dragon.toolkit.edr.internal;

import com.ixnotec.dragon.toolkit.edr.EdrResult;
import com.ixnotec.dragon.toolkit.edr.internal.jni.MutableInteger;
import com.ixnotec.dragon.toolkit.edr.internal.jni.StringArray;

import java.util.ArrayList;

public class EdrResultImpl extends EdrResult {
    private final boolean _isAtEndOfRecognition;

    private ArrayList<String> _results = new ArrayList<String>();

    /**
     * The size is read into a MutableInteger that starts at 0, so the loop runs zero times if
     * getSize leaves it unset. Each element is copied through a fresh StringBuffer into a Java
     * String.
     */
    public EdrResultImpl(StringArray mResults) {
        MutableInteger numResults = new MutableInteger();
        mResults.getSize(numResults);
        for (int i = 0; i < numResults.getValue(); i++) {
            StringBuffer buffer = new StringBuffer();
            mResults.getStringAtIndex(i, buffer);
            _results.add(buffer.toString());
        }

        _isAtEndOfRecognition = false;
    }

    public EdrResultImpl(boolean isAtEndOfRecognition) {
        _isAtEndOfRecognition = isAtEndOfRecognition;
    }

    @Override
    public int getChoiceCount() {
        return _results.size();
    }

    @Override
    public String getChoiceAtIndex(int index) throws IndexOutOfBoundsException {
        // ArrayList.get throws IndexOutOfBoundsException for an index below 0 or at or above
        // getChoiceCount().
        return _results.get(index);
    }

    @Override
    public boolean isAtEndOfRecognition() {
        return _isAtEndOfRecognition;
    }
}
