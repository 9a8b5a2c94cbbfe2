/*
 * Holds the ordered tokens of one recognition alternative and turns them into text, putting a
 * space between neighbouring tokens only when neither token's no-space directive forbids it.
 */
package com.ixnotec.dragon.toolkit.recognition.dictation.internal;

import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.recognition.dictation.Alternative;
import com.ixnotec.dragon.toolkit.recognition.dictation.Token;

import java.util.ArrayList;

/**
 * Implementation of the Alternative interface
 * 
 */

class AlternativeImpl implements Alternative {

    private ArrayList<Token> tokenList;

    public AlternativeImpl() {
        Logger.debug(this, "AlternativeImpl()");
        tokenList = new ArrayList<Token>();
    }

    public AlternativeImpl(ArrayList<Token> tokens) {
        Logger.debug(this, "AlternativeImpl(tokens)");
        // Keeps the caller's list itself rather than a copy, so later changes to that list show up
        // here.
        tokenList = tokens;
    }

    /** See {@linkplain Alternative#toString()} */
    @Override
    public String toString() {
        if (tokenList.size() == 0)
            return "";

        // Starting as true keeps a space from being written before the first token.
        boolean no_spaceafter = true;

        StringBuffer desc = new StringBuffer("");
        for (int i = 0; i < tokenList.size(); i++) {
            TokenImpl token = (TokenImpl) tokenList.get(i);
            // For example, "hello" then "world" gives "hello world", but "hello" then a "," marked
            // no-space-before gives "hello,".
            if (!token.hasNoSpaceBeforeDirective() && !no_spaceafter) {
                desc.append((char) 32);
            }
            desc.append(tokenAt(i).toString());
            no_spaceafter = token.hasNoSpaceAfterDirective();
        }
        return desc.toString();
    }

    /** See {@linkplain Alternative#size()} */
    @Override
    public int size() {
        return tokenList.size();
    }

    /** See {@linkplain Alternative#tokenAt(int)} */
    @Override
    public Token tokenAt(int index) {
        // An index outside the list makes ArrayList.get throw IndexOutOfBoundsException.
        return (TokenImpl) tokenList.get(index);
    }
}
