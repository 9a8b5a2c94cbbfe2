package com.ixnotec.dragon.toolkit.recognition.dictation.internal;

import com.ixnotec.dragon.toolkit.recognition.dictation.Alternative;
import com.ixnotec.dragon.toolkit.recognition.dictation.Alternatives;

import java.util.ArrayList;

/**
 * Implements the Alternatives interface: it in effect represents an
 * ArrayList<Alternative>
 */

class AlternativesImpl implements Alternatives {

    private ArrayList<Alternative> alternatives;

    /**
     * Constructor
     * 
     * @param alternatives
     *            An ArrayList<Alternative>
     */
    public AlternativesImpl(ArrayList<Alternative> alternatives) {
        // The list is stored by reference, and getAlternativeAt throws IndexOutOfBoundsException
        // for an index outside its range.
        this.alternatives = alternatives;
    }

    /** See {@linkplain Alternatives#getAlternativeAt(int)} */
    @Override
    public Alternative getAlternativeAt(int index) {
        return alternatives.get(index);
    }

    /** See {@linkplain Alternatives#size()} */
    @Override
    public int size() {
        return alternatives.size();
    }

}
