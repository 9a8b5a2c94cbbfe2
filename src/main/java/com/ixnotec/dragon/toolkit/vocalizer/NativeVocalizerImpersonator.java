package com.ixnotec.dragon.toolkit.vocalizer;

import com.ixnotec.dragon.toolkit.audio.AudioType;

import java.util.List;

/**
 * Engine without native code. Every call reports success, init always reports 16 kHz 16-bit PCM,
 * and speak completes the job at once, without audio.
 */
class NativeVocalizerImpersonator implements NativeVocalizer {

    public boolean listAvailableModels(List<VocalizerModelJni> modelList) {
        return true;
    }
    
    public AudioType init(String language, String voice, int base, int gender) {
  
        return new AudioType(AudioType.Encoding.PCM_16, 16000);
        
    }
    
    public boolean speak(String text, boolean isSSML, int volume, int audioDuck, int audioPan, int jobCommId, NativeVocalizer.SpeakListener listener) {
        listener.onNewChunk(null, true);
        return true;
    }

    public void cancel() {
        // Do nothing
    }

    public void destroy() {
        // Do nothing
    }

    public boolean loadResource(String id, String path) {
        return true;
    }

    public void releaseResource(String id) {
        // Do nothing
    }

    public void enableVocalizerVerboseLogging(boolean enable) {
        // Do nothing
    }

}
