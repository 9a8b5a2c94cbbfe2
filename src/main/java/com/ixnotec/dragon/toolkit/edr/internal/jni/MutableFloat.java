/*
 * Float holder starting at 0.0, used as an output argument by EventAudioSampleInfo.getPowerdBFS.
 */
package com.ixnotec.dragon.toolkit.edr.internal.jni;

public class MutableFloat {
    private float _value = 0.0f;

    public void setValue(float value) {
        _value = value;
    }

    public float getValue() {
        return _value;
    }
}
