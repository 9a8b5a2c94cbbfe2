package com.ixnotec.dragon.toolkit.cloudservices.vocalizer;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.sources.StreamingBufferAudioSource;
import com.ixnotec.dragon.toolkit.cloudservices.CloudServices;
import com.ixnotec.dragon.toolkit.cloudservices.NMTAudioSink;
import com.ixnotec.dragon.toolkit.cloudservices.Transaction;
import com.ixnotec.dragon.toolkit.cloudservices.TransactionError;
import com.ixnotec.dragon.toolkit.cloudservices.TransactionResult;
import com.ixnotec.dragon.toolkit.cloudservices.TtsParam;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

/**
 * Runs one cloud TTS request at a time as a cloud transaction. The synthesized audio arrives
 * through the TTS param's sink and is handed out by the audio source generateTts returns, which
 * closes after the last buffer.
 */
public class CloudVocalizer {

    /**
     * Callbacks come only while the request is current. onSuccess can come before the audio source
     * has closed.
     */
    public interface Listener {
        void onProcessingStarted();

        void onSuccess();

        void onError(TransactionError error);
    }

    /** The priority TTS requests are queued with. */
    private static final int PRIORITY = 5;

    private final CloudServices _cloud;
    private Transaction _transaction;
    /**
     * The audio source of the latest request, or null once it has been stopped. closeSource
     * compares against it, so each source is stopped at most once.
     */
    private StreamingBufferAudioSource<AudioChunk> _source;

    public CloudVocalizer(CloudServices cloudServices) {
        Checker.checkArgForNull("cloudServices", cloudServices);
        _cloud = cloudServices;
    }

    /**
     * Starts a TTS request; one still running is cancelled first.
     *
     * @return The source of the synthesized audio, of the spec's audio type.
     */
    public AudioSource<AudioChunk> generateTts(TtsSpec ttsSpec, final Listener listener) {
        Checker.checkArgForNull("ttsSpec", ttsSpec);
        Checker.checkArgForNull("listener", listener);
        // Stops the previous source and cancels the previous transaction before the fields are
        // replaced.
        cancel();

        final AudioType audioType = ttsSpec.getAudioType();
        final StreamingBufferAudioSource<AudioChunk> source = new StreamingBufferAudioSource<AudioChunk>(audioType,
                _cloud.getMainThreadHandler());
        // Set before the sink can push audio, so a last buffer finds it current in closeSource.
        _source = source;
        // Started before any audio is pushed into it.
        source.start(null);

        NMTAudioSink sink = new NMTAudioSink() {
            @Override
            public void addAudioBuf(byte[] buffer, int offset, int size, boolean lastBuffer) {
                // Null or empty buffers are skipped, but their last-buffer flag still closes the
                // source.
                if (buffer != null && size > 0) {
                    source.pushAudio(toChunk(audioType, buffer, offset, size));
                }
                // After cancel or a newer request this source is no longer current, and
                // closeSource leaves it alone.
                if (lastBuffer) {
                    closeSource(source);
                }
            }
        };

        _transaction = new Transaction(ttsSpec.getCommand(), ttsSpec.getSettings(), new Transaction.Listener() {

            @Override
            public void onTransactionStarted(Transaction transaction) {
            }

            @Override
            public void onTransactionProcessingStarted(Transaction transaction) {
                if (transaction == _transaction) {
                    listener.onProcessingStarted();
                }
            }

            @Override
            public void onTransactionIdGenerated(String id) {
            }

            @Override
            public void onTransactionResult(Transaction transaction, TransactionResult result, boolean hasAudio) {
                if (transaction != _transaction) {
                    return;
                }
                // The source is not closed here. It closes on the sink's last buffer, so audio may
                // still arrive after onSuccess.
                _transaction = null;
                listener.onSuccess();
            }

            @Override
            public void onTransactionError(Transaction transaction, TransactionError error) {
                if (transaction != _transaction) {
                    return;
                }
                _transaction = null;
                // On error the source is stopped here rather than by a last buffer. This happens
                // before the listener hears of the error.
                closeSource(source);
                listener.onError(error);
            }
        }, ttsSpec.getTimeout());

        _transaction.addParam(new TtsParam(ttsSpec.getTtsParamName(), ttsSpec.getTtsParam(), sink));
        _cloud.addTransaction(_transaction, PRIORITY);
        // The text is the only param, so the request is complete once queued.
        _transaction.finish();
        return source;
    }

    /**
     * Cancels the running request, if any. Its listener gets the cancel error of the transaction
     * and its audio source closes.
     */
    public void cancel() {
        if (_transaction != null) {
            _transaction.cancel();
        }
        // This also stops the source of a request that has already succeeded but whose last buffer
        // has not come yet.
        if (_source != null) {
            closeSource(_source);
        }
    }

    private void closeSource(StreamingBufferAudioSource<AudioChunk> source) {
        // The source is stopped once only.
        if (source == _source) {
            _source = null;
            source.stop();
        }
    }

    /**
     * PCM arrives as 16-bit little-endian samples and becomes a chunk of samples; other codecs are
     * kept as bytes.
     */
    private static AudioChunk toChunk(AudioType audioType, byte[] buffer, int offset, int size) {
        if (audioType.encoding == AudioType.Encoding.PCM_16) {
            // An odd trailing byte is dropped. For example, a size of 5 gives 2 samples from bytes
            // 0 to 3.
            short[] samples = new short[size / 2];
            for (int i = 0; i < samples.length; i++) {
                // The low byte is masked to 0..255, and the high byte keeps its sign. For example,
                // bytes 0x34, 0x12 give 0x1234 (4660), and 0x00, 0xFF give -256.
                samples[i] = (short) ((buffer[offset + 2 * i] & 0xff) | (buffer[offset + 2 * i + 1] << 8));
            }
            return new AudioChunk(audioType, samples);
        }
        byte[] bytes = new byte[size];
        System.arraycopy(buffer, offset, bytes, 0, size);
        // The duration counts samples as bytes per sample: 320 bytes at 2 bytes per sample are 160
        // samples. Math.max keeps a type with 0 bytes per sample from dividing by zero, and then
        // each byte counts as one sample.
        return new AudioChunk(audioType, bytes, audioType.getDuration(bytes.length / Math.max(1, audioType.getBytesPerSample())));
    }
}
