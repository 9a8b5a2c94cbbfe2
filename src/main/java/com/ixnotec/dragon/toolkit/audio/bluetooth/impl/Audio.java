/*
 * Resolves audio source and stream constants once, when the class loads. Platform fields are read
 * by name, so a field that cannot be read falls back to a fixed constant instead of failing.
 */
package com.ixnotec.dragon.toolkit.audio.bluetooth.impl;

import android.media.AudioManager;
import android.media.MediaRecorder;

public class Audio {

    public static final int DEFAULT_AUDIO_SOURCE;
    public static final int MUSIC_STREAM = AudioManager.STREAM_MUSIC;
    public static final int VOICE_CALL_STREAM = AudioManager.STREAM_VOICE_CALL;

    public static final int BLUETOOTH_STREAM;
    /**
     * Unlike its neighbours this is not final, so other code can reassign it after the static
     * block sets it.
     */
    public static int DEFAULT_AUDIO_STREAM;


    static {
        Reflection r = new Reflection();
        // A null result selects the recorder's DEFAULT source below.
        Integer value = (Integer) r.getFieldValue(MediaRecorder.AudioSource.class, "VOICE_RECOGNITION");

        if (value != null) {
            DEFAULT_AUDIO_SOURCE = value;
        } else {
            DEFAULT_AUDIO_SOURCE = MediaRecorder.AudioSource.DEFAULT;
        }

        if (AndroidVersion.USE_MUSIC_STREAM_FOR_BLUETOOTH) {
            DEFAULT_AUDIO_STREAM = MUSIC_STREAM;
        } else {
            DEFAULT_AUDIO_STREAM = AudioManager.STREAM_RING;
        }

        // If the field cannot be read, the voice call stream is used instead.
        Integer btStream = (Integer) r.getFieldValue(AudioManager.class, "STREAM_BLUETOOTH_SCO");
        BLUETOOTH_STREAM = btStream != null ? btStream : VOICE_CALL_STREAM;
    }
}
