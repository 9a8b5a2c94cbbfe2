/*
 * Resamples 16-bit PCM to the fixed output rate and queues one output chunk for each input chunk,
 * keeping the input chunk's timestamp. The read position advances by inRate/outRate input samples
 * for each output sample. That position and the last input sample are kept between chunks, so
 * interpolation continues across chunk borders instead of restarting. Connecting a source or
 * calling release resets this state.
 */
package com.ixnotec.dragon.toolkit.audio.pipes;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSink;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

import java.util.LinkedList;

/**
 * Converts 16-bit PCM from the rate of its source to the rate of the given output type, by linear interpolation that
 * runs on across chunk borders.
 */
public class ResamplerPipe extends SingleSinkPipe<AudioChunk, AudioChunk> {
    private final AudioType _outType;
    private final LinkedList<AudioChunk> _chunks = new LinkedList<AudioChunk>();
    /** Position of the next output sample, in input samples from the start of the next input chunk (-1 is the last sample of the previous chunk). */
    private double _position;
    private short _lastSample;
    private boolean _hasLastSample;

    public ResamplerPipe(AudioType outType) {
        super(null);
        Checker.checkArgForNull("outType", outType);
        Checker.checkArgForCondition("outType", "PCM 16", outType.encoding == AudioType.Encoding.PCM_16);
        _outType = outType;
    }

    @Override
    public void connectAudioSource(AudioSource<AudioChunk> source) {
        reset();
        super.connectAudioSource(source);
    }

    private void reset() {
        _position = 0;
        _hasLastSample = false;
    }

    /** Drops the interpolation state and any audio not yet read. */
    public void release() {
        _chunks.clear();
        reset();
    }

    @Override
    protected boolean isAudioSourceTypeSupported(AudioType audioType) {
        // Only PCM 16 input is accepted, because resampling reads the chunk's audioShorts.
        return audioType.encoding == AudioType.Encoding.PCM_16;
    }

    @Override
    protected void chunksAvailable(AudioSource<AudioChunk> source, AudioSink<AudioChunk> sink) {
        int before = _chunks.size();
        AudioChunk chunk = source.getAudioChunkForSink(sink);
        while (chunk != null) {
            short[] out = resample(chunk.audioShorts, chunk.audioType.frequency);
            if (out.length > 0) {
                // A chunk that yields no output samples is not queued, but the position it skipped
                // over is still carried forward.
                _chunks.add(new AudioChunk(_outType, out, chunk.audioTimestamp));
            }
            chunk = source.getAudioChunkForSink(sink);
        }
        // The sink is notified only when this call queued at least one chunk.
        if (_chunks.size() > before) {
            notifyChunksAvailable();
        }
    }

    private short[] resample(short[] in, int inRate) {
        if (inRate == _outType.frequency) {
            // At the same rate a copy is returned and the interpolation state stays as it was.
            return in.clone();
        }
        if (in.length == 0) {
            // Empty input returns before in[n - 1] is read below, and it leaves the state
            // untouched.
            return in;
        }
        double step = (double) inRate / _outType.frequency;
        int n = in.length;
        double t = _position;
        if (!_hasLastSample && t < 0) {
            t = 0;
        }
        // Counts the positions t, t+step, and so on up to the last input sample. For 8 kHz to 16
        // kHz, step is 0.5, and with n = 4 and t = 0 this gives floor(3 / 0.5) + 1 = 7 samples, at
        // 0, 0.5 and so on up to 3.
        int count = t > n - 1 ? 0 : (int) Math.floor((n - 1 - t) / step) + 1;
        short[] out = new short[count];
        for (int k = 0; k < count; k++, t += step) {
            int i = (int) Math.floor(t);
            double frac = t - i;
            // A negative index lies between the previous chunk's last sample and in[0].
            double s0 = i < 0 ? _lastSample : in[i];
            // At the last input sample frac is 0, so reusing s0 changes nothing.
            double s1 = i + 1 < n ? in[i + 1] : s0;
            // The interpolated value lies between two shorts, so the cast cannot overflow.
            out[k] = (short) Math.round(s0 + (s1 - s0) * frac);
        }
        // Continuing the example, t ends at 3.5, so the next chunk starts at -0.5, halfway between
        // this chunk's last sample and the next chunk's first.
        _position = t - n;
        _lastSample = in[n - 1];
        _hasLastSample = true;
        return out;
    }

    @Override
    protected AudioChunk getAudioChunk() {
        return _chunks.isEmpty() ? null : _chunks.remove();
    }

    @Override
    public AudioType getAudioType() {
        return _outType;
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
