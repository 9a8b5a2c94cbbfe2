package com.ixnotec.dragon.toolkit.audio.pipes;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.MultiChannelAudioChunk;
import com.ixnotec.dragon.toolkit.oem.api.FileManager;

/**
 * The SSE (speech signal enhancement) processing an {@link SsePipe} runs its audio through; implemented by
 * {@link com.ixnotec.dragon.toolkit.sse.Sse}.
 */
public interface SseProxy {
    /**
     * Returns false when set-up fails; SsePipe then logs it and passes audio on without
     * configuration.
     */
    boolean initialize(AudioType type, SseInitParam initParam, FileManager fm, String bsdFile);

    /**
     * May return null when no output is ready.
     */
    AudioChunk process(MultiChannelAudioChunk input);

    AudioChunk processPic(MultiChannelAudioChunk input);

    byte[] getVoconConfiguration();
}
