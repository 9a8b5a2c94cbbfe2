package com.ixnotec.dragon.toolkit.vocon;

/**
 * Abnormal audio condition that the engine reports during recognition, identified by its code.
 */
public class VoconWarning {

    /**
     * The code is passed through as the engine gives it.
     */
    private final int _code;

    VoconWarning(int code) {
        _code = code;
    }

    public int getWarningCode() {
        return _code;
    }

    @Override
    public String toString() {
        // For example, code 3 prints as "VoconWarning 3".
        return "VoconWarning " + _code;
    }
}
