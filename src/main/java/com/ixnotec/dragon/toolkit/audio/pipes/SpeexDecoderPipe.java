/*
 * Decodes the bytes of each Speex chunk into a PCM chunk with the same timestamp and queues it for
 * the single sink. The decoder is created on the first chunk. It is created again whenever the
 * output frequency, taken from the source's type, changes. Release frees the decoder, and the next
 * chunk creates a new one.
 */
package com.ixnotec.dragon.toolkit.audio.pipes;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSink;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.util.SpeexDecoder;

import java.util.LinkedList;

/**
 * Decodes Speex chunks (one packet each) into 16-bit PCM at the frequency of the Speex audio.
 */
public class SpeexDecoderPipe extends SingleSinkPipe<AudioChunk, AudioChunk> {
    private final LinkedList<AudioChunk> _chunks = new LinkedList<AudioChunk>();
    private SpeexDecoder _decoder;
    /**
     * The frequency the current decoder was created for, compared against the output type on each
     * chunk.
     */
    private int _decoderFrequency;

    public SpeexDecoderPipe() {
        super(null);
    }

    @Override
    protected boolean isAudioSourceTypeSupported(AudioType audioType) {
        // Only Speex input is accepted, because the decoder reads each chunk's audioBytes.
        return audioType.encoding == AudioType.Encoding.SPEEX;
    }

    /** Frees the native decoder. */
    public void release() {
        if (_decoder != null) {
            _decoder.release();
            _decoder = null;
        }
    }

    @Override
    protected void chunksAvailable(AudioSource<AudioChunk> source, AudioSink<AudioChunk> sink) {
        int before = _chunks.size();
        AudioChunk chunk = source.getAudioChunkForSink(sink);
        while (chunk != null) {
            // Read for each chunk, so that a source with another frequency gets a matching
            // decoder.
            AudioType outType = getAudioType();
            if (_decoder == null || _decoderFrequency != outType.frequency) {
                release();
                _decoder = new SpeexDecoder(outType.frequency);
                _decoderFrequency = outType.frequency;
            }
            short[] samples = _decoder.decode(chunk.audioBytes);
            // Packets that decode to no samples produce no chunk.
            if (samples.length > 0) {
                _chunks.add(new AudioChunk(outType, samples, chunk.audioTimestamp));
            }
            chunk = source.getAudioChunkForSink(sink);
        }
        // The sink is notified only when this call queued at least one chunk.
        if (_chunks.size() > before) {
            notifyChunksAvailable();
        }
    }

    @Override
    protected AudioChunk getAudioChunk() {
        return _chunks.isEmpty() ? null : _chunks.remove();
    }

    /** PCM at the frequency of the connected Speex source; 16 kHz while none is connected. */
    @Override
    public AudioType getAudioType() {
        AudioType in = getAudioTypeFromSource();
        // UNKNOWN and 16000 Hz both map to the shared PCM_16k constant. For 8000 Hz, by contrast,
        // a new PCM_16 8000 Hz type is built, and it is equal to PCM_8k.
        if (in == AudioType.UNKNOWN || in.frequency == 16000) {
            return AudioType.PCM_16k;
        }
        return new AudioType(AudioType.Encoding.PCM_16, in.frequency);
    }

    @Override
    public int getChunksAvailable() {
        return _chunks.size();
    }

    @Override
    public boolean isActive() {
        return isSourceActive() || !_chunks.isEmpty();
    }
}
