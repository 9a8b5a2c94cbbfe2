package com.ixnotec.dragon.toolkit.audio.pipes;

import com.ixnotec.dragon.toolkit.audio.AbstractAudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioEnergyListener;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

/**
 * Pass-through pipe that reports the energy level of each chunk to an {@link AudioEnergyListener}, together with whether
 * the chunk is tagged as speech.
 */
public class AudioEnergyCalculatorPipe extends BufferingPipe<AudioChunk> {
    private final AudioEnergyListener _listener;

    public AudioEnergyCalculatorPipe(AudioEnergyListener listener) {
        // A null listener is rejected here, so no per-chunk checks are needed.
        Checker.checkArgForNull("listener", listener);
        _listener = listener;
    }

    @Override
    protected void onChunkBuffered(AudioChunk chunk) {
        super.onChunkBuffered(chunk);
        // The listener runs once per chunk, after the chunk is queued and before the sink is told
        // that chunks are available.
        _listener.onEnergyLevelAvailable(chunk.getAudioEnergyLevel(),
                chunk.audioSpeechStatus == AbstractAudioChunk.SpeechStatus.SPEECH);
    }
}
