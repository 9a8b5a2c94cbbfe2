package com.ixnotec.dragon.toolkit.vocalizer;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioType;

import java.util.List;

/**
 * Native text-to-speech engine used by VocalizerBase. speak blocks until the text is spoken or
 * the engine is canceled, delivering the audio through the listener.
 */
interface NativeVocalizer {

    boolean listAvailableModels(List<VocalizerModelJni> modelList);

    /**
     * Returns the audio type of the loaded model, or null if no model could be loaded.
     */
    AudioType init(String language, String voice, int base, int gender);

    /**
     * This blocks the calling thread. cancel() has to come from another thread to end it early.
     */
    boolean speak(String text, boolean isSSML, int volume, int audioDuck, int audioPan, int jobCommId,
            SpeakListener listener);

    void cancel();

    void destroy();

    /**
     * The id given here is the one releaseResource takes.
     */
    boolean loadResource(String id, String path);

    void releaseResource(String id);

    void enableVocalizerVerboseLogging(boolean enable);

    /**
     * Receives the generated audio chunk by chunk.
     */
    interface SpeakListener {
        /**
         * isJobComplete marks a chunk of the speak call in progress as the last one.
         */
        void onNewChunk(AudioChunk chunk, boolean isJobComplete);
    }
}
