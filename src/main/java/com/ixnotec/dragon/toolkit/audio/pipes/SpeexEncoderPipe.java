package com.ixnotec.dragon.toolkit.audio.pipes;

import com.ixnotec.dragon.toolkit.audio.AbstractAudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSink;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.util.SpeexEncoder;

import java.util.LinkedList;

/**
 * Encodes 16 kHz PCM into wide band Speex, one chunk per 20 ms frame. An energy end-pointer tags each encoded chunk
 * with the speech status of its frame (NO_SPEECH before the start of speech and after its end, SPEECH in between), so an
 * {@link EndPointerPipe} further down can report the start and end of speech.
 * <p>
 * The end-pointer works on the level of each frame in dB (0 to 90, 90 being full scale) against a noise floor estimated
 * from the frames that are not speech.
 */
public class SpeexEncoderPipe extends SingleSinkPipe<AudioChunk, AudioChunk> {
    private static final int SPEEX_QUALITY = 8;
    private static final int FRAME_MS = 20;

    private final boolean _endPointerEnabled;
    private final int _skipFrames;
    private final int _noiseAdaptPercent;
    private final int _startThresholdDb;
    private final int _continueThresholdDb;
    private final int _maxSpeechFrames;
    private final int _endSilenceFrames;
    private final int _startFrames;
    private final int _minSpeechLevelDb;

    private final LinkedList<AudioChunk> _chunks = new LinkedList<AudioChunk>();
    private SpeexEncoder _encoder;
    private short[] _frame;
    private int _frameFill;

    // end-pointer state
    private int _frameIndex;
    private float _noiseFloor;
    private boolean _noiseFloorSet;
    private boolean _inSpeech;
    private int _loudFrames;
    private int _quietFrames;
    private int _speechFrames;

    /**
     * Encoder with the end-pointer on, ending speech after one second of silence.
     */
    public SpeexEncoderPipe() {
        // Defaults: end-pointer on, no skipped frames, noise floor moving 50% per frame, start at
        // 15 dB and continue at 7 dB above the floor, no length limit, end after 50 frames (1 s of
        // 20 ms frames), start after 5 frames (100 ms), nothing under 35 dB counts as speech.
        this(1, 0, 50, 15, 7, 0, 50, 5, 35);
    }

    /**
     * @param endPointerEnabled 1 to tag the chunks with their speech status, 0 to leave it UNKNOWN
     * @param skipFrames frames at the start that are never taken for speech
     * @param noiseAdaptPercent how fast the noise floor follows the level of non-speech frames, in percent per frame
     * @param startThresholdDb level above the noise floor that counts toward the start of speech
     * @param continueThresholdDb level above the noise floor that keeps speech going
     * @param maxSpeechFrames frames after which speech is ended whatever the level, 0 for no limit
     * @param endSilenceFrames consecutive frames below the continue threshold that end speech
     * @param startFrames consecutive frames above the start threshold that start speech
     * @param minSpeechLevelDb level below which a frame is never speech
     */
    public SpeexEncoderPipe(int endPointerEnabled, int skipFrames, int noiseAdaptPercent, int startThresholdDb,
            int continueThresholdDb, int maxSpeechFrames, int endSilenceFrames, int startFrames, int minSpeechLevelDb) {
        super(null);
        _endPointerEnabled = endPointerEnabled != 0;
        _skipFrames = skipFrames;
        _noiseAdaptPercent = noiseAdaptPercent;
        _startThresholdDb = startThresholdDb;
        _continueThresholdDb = continueThresholdDb;
        _maxSpeechFrames = maxSpeechFrames;
        _endSilenceFrames = endSilenceFrames;
        _startFrames = startFrames;
        _minSpeechLevelDb = minSpeechLevelDb;
    }

    @Override
    public void connectAudioSource(AudioSource<AudioChunk> source) {
        // Each new source starts a new utterance: a partly filled frame from the previous source
        // is dropped and the noise floor is estimated again. The encoder is kept.
        _frameFill = 0;
        _frameIndex = 0;
        _noiseFloorSet = false;
        _inSpeech = false;
        _loudFrames = 0;
        _quietFrames = 0;
        _speechFrames = 0;
        super.connectAudioSource(source);
    }

    @Override
    protected boolean isAudioSourceTypeSupported(AudioType audioType) {
        return audioType.encoding == AudioType.Encoding.PCM_16 && audioType.frequency == 16000;
    }

    /** Frees the native encoder. */
    public void release() {
        if (_encoder != null) {
            _encoder.release();
            _encoder = null;
        }
    }

    @Override
    protected void chunksAvailable(AudioSource<AudioChunk> source, AudioSink<AudioChunk> sink) {
        // Downstream is notified only when at least one whole frame was encoded; a chunk shorter
        // than the rest of the frame only fills the buffer.
        int before = _chunks.size();
        AudioChunk chunk = source.getAudioChunkForSink(sink);
        while (chunk != null) {
            encode(chunk);
            chunk = source.getAudioChunkForSink(sink);
        }
        if (_chunks.size() > before) {
            notifyChunksAvailable();
        }
    }

    private void encode(AudioChunk chunk) {
        // Created with the first audio, so the frame length comes from the encoder. After
        // release() the next chunk creates a new encoder and frame.
        if (_encoder == null) {
            _encoder = new SpeexEncoder(16000, SPEEX_QUALITY);
            _frame = new short[_encoder.getFrameSize()];
            _frameFill = 0;
        }
        short[] samples = chunk.audioShorts;
        // Chunks need not line up with frames. With 320-sample frames, a 500-sample chunk encodes
        // one frame and keeps 180 samples for the next chunk.
        for (int i = 0; i < samples.length; ) {
            int n = Math.min(samples.length - i, _frame.length - _frameFill);
            System.arraycopy(samples, i, _frame, _frameFill, n);
            _frameFill += n;
            i += n;
            if (_frameFill == _frame.length) {
                encodeFrame();
            }
        }
    }

    private void encodeFrame() {
        // The status is taken from the PCM frame before encoding. The frame array is reused once
        // _frameFill is reset.
        AbstractAudioChunk.SpeechStatus status = _endPointerEnabled ? endPoint(_frame) : AbstractAudioChunk.SpeechStatus.UNKNOWN;
        byte[] packet = _encoder.encode(_frame);
        _chunks.add(new AudioChunk(AudioType.SPEEX_WB, packet, FRAME_MS, status));
        _frameFill = 0;
    }

    /** Level of the frame in dB, 0 (silence) to 90 (full scale). */
    private static float level(short[] frame) {
        double sum = 0;
        for (short s : frame) {
            sum += (double) s * s;
        }
        // Mean square relative to full scale, so a full-scale square wave gives 90 dB. An RMS of
        // 1024 gives a power of 1/1024, about -30 dB, so a level of about 60.
        double power = sum / frame.length / (32768.0 * 32768.0);
        if (power < 1e-9) {
            return 0f;
        }
        return (float) (10 * Math.log10(power) + 90);
    }

    private AbstractAudioChunk.SpeechStatus endPoint(short[] frame) {
        float level = level(frame);
        // Skipped frames advance _frameIndex but neither seed nor move the noise floor.
        if (_frameIndex++ < _skipFrames) {
            return AbstractAudioChunk.SpeechStatus.NO_SPEECH;
        }
        // The first frame after the skipped ones seeds the floor, so speech starting on that frame
        // is measured against itself.
        if (!_noiseFloorSet) {
            _noiseFloor = level;
            _noiseFloorSet = true;
        }

        if (!_inSpeech) {
            // Speech starts only after _startFrames consecutive loud frames. The earlier loud
            // frames stay NO_SPEECH and leave the floor unchanged.
            boolean loud = level >= _minSpeechLevelDb && level >= _noiseFloor + _startThresholdDb;
            if (loud) {
                _loudFrames++;
                if (_loudFrames >= _startFrames) {
                    _inSpeech = true;
                    _quietFrames = 0;
                    _speechFrames = 0;
                    return AbstractAudioChunk.SpeechStatus.SPEECH;
                }
            } else {
                _loudFrames = 0;
                // The floor drops at once to a quieter frame but rises only by a share of the gap.
                // At 50%, a 30 dB floor and a 40 dB frame give 35 dB.
                if (level < _noiseFloor) {
                    _noiseFloor = level;
                } else {
                    _noiseFloor += (level - _noiseFloor) * _noiseAdaptPercent / 100f;
                }
            }
            return AbstractAudioChunk.SpeechStatus.NO_SPEECH;
        }

        // The floor is frozen during speech. The frame that ends speech, by silence or by length,
        // is already tagged NO_SPEECH.
        _speechFrames++;
        boolean active = level >= _minSpeechLevelDb && level >= _noiseFloor + _continueThresholdDb;
        _quietFrames = active ? 0 : _quietFrames + 1;
        if (_quietFrames >= _endSilenceFrames || (_maxSpeechFrames > 0 && _speechFrames >= _maxSpeechFrames)) {
            _inSpeech = false;
            _loudFrames = 0;
            return AbstractAudioChunk.SpeechStatus.NO_SPEECH;
        }
        return AbstractAudioChunk.SpeechStatus.SPEECH;
    }

    @Override
    protected void sourceClosed(AudioSource<AudioChunk> source, AudioSink<AudioChunk> sink) {
        // encode what is left, padded with silence to a whole frame
        if (_encoder != null && _frameFill > 0) {
            // The zero padding lowers the level the end-pointer sees for this last frame.
            java.util.Arrays.fill(_frame, _frameFill, _frame.length, (short) 0);
            encodeFrame();
            notifyChunksAvailable();
        }
        // Sent after the last chunk, so the sink gets that chunk before the close.
        notifySourceClosed();
    }

    @Override
    protected AudioChunk getAudioChunk() {
        return _chunks.isEmpty() ? null : _chunks.remove();
    }

    @Override
    public AudioType getAudioType() {
        return AudioType.SPEEX_WB;
    }

    @Override
    public int getChunksAvailable() {
        return _chunks.size();
    }

    @Override
    public boolean isActive() {
        // Stays active after the source closes until every encoded chunk is read.
        return isSourceActive() || !_chunks.isEmpty();
    }
}
