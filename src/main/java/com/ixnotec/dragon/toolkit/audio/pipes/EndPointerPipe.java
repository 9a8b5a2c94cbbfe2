package com.ixnotec.dragon.toolkit.audio.pipes;

import com.ixnotec.dragon.toolkit.audio.AbstractAudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.SpeechDetectionListener;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

/**
 * Pass-through pipe that finds the start and the end of speech from the speech status its chunks carry (as tagged by
 * {@link SpeexEncoderPipe}): the first SPEECH chunk is the start of speech, the first NO_SPEECH chunk after it the end.
 * Each is reported once per connected source.
 */
public class EndPointerPipe extends BufferingPipe<AudioChunk> {
    private final SpeechDetectionListener _listener;
    private boolean _speechStarted;
    private boolean _speechEnded;

    public EndPointerPipe(SpeechDetectionListener listener) {
        Checker.checkArgForNull("listener", listener);
        _listener = listener;
    }

    @Override
    public void connectAudioSource(AudioSource<AudioChunk> source) {
        // Each new source gets its own start and end of speech.
        _speechStarted = false;
        _speechEnded = false;
        super.connectAudioSource(source);
    }

    @Override
    protected void onChunkBuffered(AudioChunk chunk) {
        super.onChunkBuffered(chunk);
        // After the end is reported, chunks are only queued until the next source connects.
        if (_speechEnded) {
            return;
        }
        // For example, statuses NO_SPEECH, SPEECH, SPEECH, NO_SPEECH report the start at the
        // second chunk and the end at the fourth.
        if (!_speechStarted) {
            if (chunk.audioSpeechStatus == AbstractAudioChunk.SpeechStatus.SPEECH) {
                _speechStarted = true;
                _listener.onStartOfSpeech();
            }
        } else if (chunk.audioSpeechStatus == AbstractAudioChunk.SpeechStatus.NO_SPEECH) {
            _speechEnded = true;
            _listener.onEndOfSpeech();
        }
    }
}
