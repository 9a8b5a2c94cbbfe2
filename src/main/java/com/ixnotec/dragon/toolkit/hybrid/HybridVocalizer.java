/*
 * Queues text-to-speech requests and runs them one at a time, trying cloud synthesis first and
 * falling back to the local vocalizer. generateTts hands back an output pipe at once, and
 * startNext takes the head of the queue only when no request is current. A cloud success puts a
 * Speex decoder between the buffered cloud audio and that pipe. A cloud error puts a resampler
 * over the local vocalizer's output instead. Ending, failing or canceling clears
 * _currentTtsRequest before startNext runs, and _decoder and _resampler hold the chain that the
 * next request or cancelTts releases.
 */
package com.ixnotec.dragon.toolkit.hybrid;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioPipe;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.pipes.BufferingPipe;
import com.ixnotec.dragon.toolkit.audio.pipes.ResamplerPipe;
import com.ixnotec.dragon.toolkit.audio.pipes.SpeexDecoderPipe;
import com.ixnotec.dragon.toolkit.cloudservices.CloudServices;
import com.ixnotec.dragon.toolkit.cloudservices.TransactionError;
import com.ixnotec.dragon.toolkit.cloudservices.vocalizer.CloudVocalizer;
import com.ixnotec.dragon.toolkit.cloudservices.vocalizer.TtsSpec;
import com.ixnotec.dragon.toolkit.core.data.Data;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;
import com.ixnotec.dragon.toolkit.vocalizer.Vocalizer;

import java.util.LinkedList;

import junit.framework.Assert;

public class HybridVocalizer {
    private final Vocalizer _localVocalizer;
    private final CloudVocalizer _cloudVocalizer;
    private final LinkedList<TtsRequest> _ttsQueue;
    /**
     * Audio type of every output pipe and the target of the local fallback resampler.
     */
    private final AudioType _outAudioType;

    /**
     * The request whose callbacks are accepted, or null when idle; listeners compare against it by
     * identity.
     */
    private TtsRequest _currentTtsRequest;

    /**
     * Kept so that the next chain setup or cancelTts can disconnect and release it.
     */
    private SpeexDecoderPipe _decoder;
    private ResamplerPipe _resampler;

    public HybridVocalizer(Vocalizer localVocalizer, CloudServices cloudServices) {
        Checker.checkArgForNull("localVocalizer", localVocalizer);
        Checker.checkArgForNull("cloudServices", cloudServices);
        _localVocalizer = localVocalizer;
        _cloudVocalizer = new CloudVocalizer(cloudServices);
        _ttsQueue = new LinkedList<TtsRequest>();
        _outAudioType = AudioType.PCM_16k;
    }

    /**
     * The caller's listener may be null; every callback site checks for that.
     */
    private static final class TtsRequest {
        final HybridTtsSpec hybridTtsSpec;
        final AudioPipe<AudioChunk, AudioChunk> pipe;
        final HybridVocalizer.Listener listener;

        public TtsRequest(HybridTtsSpec hybridTtsSpec, AudioPipe<AudioChunk, AudioChunk> pipe,
                          HybridVocalizer.Listener listener) {
            this.hybridTtsSpec = hybridTtsSpec;
            this.pipe = pipe;
            this.listener = listener;
        }
    }

    public interface Listener {
        void onSuccess(boolean fromCloud);

        void onError(HybridTtsError error);
    }


    /**
     * Queues a TTS request; requests are processed one after another.
     * @param hybridTtsSpec
     * @param listener
     * @return The audio source delivering the generated audio
     */
    public AudioSource<AudioChunk> generateTts(HybridTtsSpec hybridTtsSpec, Listener listener) {
        Checker.checkArgForNull("hybridTtsSpec", hybridTtsSpec);
        // The caller receives this pipe before any engine runs; its source is connected only on
        // cloud success or local fallback.
        BufferingPipe outAudioPipe = new BufferingPipe<>(_outAudioType);
        _ttsQueue.add(new TtsRequest(hybridTtsSpec, outAudioPipe, listener));

        startNext();
        return outAudioPipe;
    }

    private void startNext() {
        // do nothing if there is request ongoing or nothing to perform next
        if (_currentTtsRequest != null || _ttsQueue.isEmpty())
            return;

        // process next request
        final TtsRequest ttsRequest = _ttsQueue.remove();
        final TtsSpec cloudTtsSpec = ttsRequest.hybridTtsSpec.getCloudSpec();
        final Data.Dictionary localTtsSpec = ttsRequest.hybridTtsSpec.getLocalSpec();

        Checker.checkArgsForNull("Cloud and local TTS specs ", cloudTtsSpec, localTtsSpec);

        // Buffers engine output. When a cloud spec exists its type comes from that spec, which
        // must be Speex for the decoder.
        final BufferingPipe engineBufferingPipe = new BufferingPipe<>(
                (cloudTtsSpec != null ? cloudTtsSpec.getAudioType() : _localVocalizer.getAudioType())
        );

        final Vocalizer.TtsListener localTtsVocalizerListener = new Vocalizer.TtsListener() {
            @Override
            public void ttsGenerationStarted(String ttsId, Object context, Vocalizer vocalizer) {
            }

            @Override
            public void ttsGenerationFinished(String ttsId, Object context, Vocalizer vocalizer, boolean success) {
                // Ignores callbacks for a request that already ended, for example one that
                // cancelTts has already reported.
                if (_currentTtsRequest != ttsRequest) {
                    //request has already ended processing, avoid double callbacks
                    return;
                }

                final HybridVocalizer.Listener listener = _currentTtsRequest.listener;
                if (success) {
                    if (listener != null)
                        listener.onSuccess(false);
                } else {
                    // A failed local generation disconnects the output and reports canceled, with
                    // no transaction error.
                    _currentTtsRequest.pipe.disconnectAudioSource();
                    if (listener != null)
                        listener.onError(new HybridTtsError(null, true));
                }
                // Must be cleared first, because startNext does nothing while a request is
                // current.
                _currentTtsRequest = null;
                startNext();
            }

            @Override
            public void ttsStreamingStarted(String s, Object o, Vocalizer v) {
            }

            @Override
            public void ttsStreamingFinished(String s, Object o, Vocalizer v) {
            }
        };
        final CloudVocalizer.Listener cloudTtsVocalizerListener = new CloudVocalizer.Listener() {
            @Override
            public void onProcessingStarted() {
            }

            @Override
            public void onSuccess() {
                if (_currentTtsRequest != ttsRequest) {
                    //request has already ended processing, avoid double callbacks
                    return;
                }

                final HybridVocalizer.Listener listener = _currentTtsRequest.listener;

                // replace previous vocalizer with new audio chain (for cloud vocalizer)
                cleanupAudioChain();
                // The decoder is chained only after the cloud reports success, reading from the
                // engine pipe filled by the cloud vocalizer.
                _decoder = new SpeexDecoderPipe();
                _decoder.connectAudioSource(engineBufferingPipe);
                _currentTtsRequest.pipe.connectAudioSource(_decoder);
                // The listener was read before clearing, and startNext runs after the callback so
                // the next request can begin.
                _currentTtsRequest = null;

                if (listener != null)
                    listener.onSuccess(true);

                startNext();
            }

            @Override
            public void onError(TransactionError err) {
                //request has already ended processing, avoid double callbacks
                if (_currentTtsRequest != ttsRequest) {
                    return;
                }

                final HybridVocalizer.Listener listener = _currentTtsRequest.listener;

                // With a local spec the request stays current until the local listener ends it,
                // and the cloud error is not passed on.
                if (localTtsSpec != null) {
                    // replace vocalizer with new audio chain (for local vocalizer)
                    cleanupAudioChain();
                    _resampler = new ResamplerPipe(_outAudioType);
                    _resampler.connectAudioSource(_localVocalizer.generateTts(localTtsSpec, localTtsVocalizerListener, null));
                    _currentTtsRequest.pipe.connectAudioSource(_resampler);
                } else {
                    // Without a local spec the request ends with the cloud error, which is null
                    // when the request had no cloud spec.
                    _currentTtsRequest.pipe.disconnectAudioSource();
                    _currentTtsRequest = null;
                    if (listener != null)
                        listener.onError(new HybridTtsError(err, false));

                    startNext();
                }
            }
        };

        // Set before any engine starts, so the identity checks accept this request's callbacks,
        // including the direct onError call below.
        _currentTtsRequest = ttsRequest;

        if (cloudTtsSpec != null) {
            // Only the cloud path needs Speex, because its success handler decodes with
            // SpeexDecoderPipe.
            Assert.assertTrue(engineBufferingPipe.getAudioType().encoding == AudioType.Encoding.SPEEX);
            engineBufferingPipe.connectAudioSource(_cloudVocalizer.generateTts(cloudTtsSpec, cloudTtsVocalizerListener));
        } else {
            // no cloud spec: go straight to the local fallback
            cloudTtsVocalizerListener.onError(null);
        }
    }

    /**
     * Every output pipe of the current and queued requests is disconnected, and each listener gets
     * onError with canceled set.
     */
    public void cancelTts() {
        // stop the audio chain and vocalizer
        cleanupAudioChain();
        _localVocalizer.cancelTts();
        _cloudVocalizer.cancel();

        //make sure we reset audio source and invoke callback
        if (_currentTtsRequest != null){
            _currentTtsRequest.pipe.disconnectAudioSource();
            if(_currentTtsRequest.listener != null)
                _currentTtsRequest.listener.onError(new HybridTtsError(null, true));

            _currentTtsRequest = null;
        }

        //do the same for all pending requests and invoke callbacks.
        final LinkedList<TtsRequest> pending = new LinkedList<TtsRequest>(_ttsQueue);
        // Callbacks run over a copy, so a listener that queues a new request does not disturb the
        // loop; that request starts at once, since no request is current any more.
        _ttsQueue.clear();
        for(TtsRequest request: pending){
            request.pipe.disconnectAudioSource();
            if(request.listener != null)
                request.listener.onError(new HybridTtsError(null, true));
        }
    }

    /**
     * Releases and nulls both fields; each chain setup calls this first, so the new chain never
     * stacks on the old one.
     */
    private void cleanupAudioChain() {
        if (_decoder != null) {
            _decoder.disconnectAudioSource();
            _decoder.release();
            _decoder = null;
        }

        if (_resampler != null) {
            _resampler.disconnectAudioSource();
            _resampler.release();
            _resampler = null;
        }
    }
}
