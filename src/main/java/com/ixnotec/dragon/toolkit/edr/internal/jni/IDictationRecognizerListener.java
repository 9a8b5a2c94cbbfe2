/*
 * Callback passed to DictationRecognizer.startRecognition; eventCallback receives an Event.
 */
package com.ixnotec.dragon.toolkit.edr.internal.jni;

public interface IDictationRecognizerListener {
    void eventCallback(Event mEvent);
}
