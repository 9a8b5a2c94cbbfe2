/*
 * Wraps a NativeSseImpl engine to apply echo cancellation, noise suppression, beam forming or PIC
 * processing to audio chunks. Either initialize reads an optional .bsd config file into a buffer,
 * settles the feature flags, creates and initializes the native engine and may cache its Vocon
 * configuration. The process methods copy the mic channel and any reference channel out of a
 * chunk, pass them to the engine and wrap the result in a new AudioChunk. PCM_22k input is queued
 * and handed over only in multiples of 220 samples, carrying the remainder to the next call.
 * release frees the engine.
 */
package com.ixnotec.dragon.toolkit.sse;

import android.content.Context;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.MultiChannelAudioChunk;
import com.ixnotec.dragon.toolkit.audio.pipes.SseInitParam;
import com.ixnotec.dragon.toolkit.audio.pipes.SseProxy;
import com.ixnotec.dragon.toolkit.audio.pipes.SseTuningType;
import com.ixnotec.dragon.toolkit.oem.api.FileManager;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;

import junit.framework.Assert;

/**
 * Sse
 * 
 * This class provides wrappers around the lower-level NativeSse class. 
 * It exposes functionality for optional Echo Cancellation, Noise Suppression, and Beam Forming processing.
 * 
 */
public class Sse implements SseProxy {
    /**
     * PCM_22k audio reaches the engine only in multiples of this many samples; 220 is 11 frames of
     * getRequiredFrameSize, so such blocks pass the frame-size assertion.
     */
    private static final int FRAME_SHIFT_22K = 220;

    private boolean _useEchoCancel = false;
    private boolean _useNoiseSuppression = false;
    private boolean _useBeamForming = false;

    /**
     * Set only by a successful initialize that asks for Vocon ASR; otherwise it keeps its previous
     * value, null at first.
     */
    private byte[] _voconConfiguration = null;

    private final NativeSse _nativeSse;

    /**
     * Pending 22k mic and reference samples in arrival order; both lists always receive
     * equal-length arrays together, so they stay sample-aligned.
     */
    private final LinkedList<short[]> _storedMicAudio;
    private final LinkedList<short[]> _storedRefAudio;
    /**
     * Pending samples per channel across the queued arrays; after each 22k call it is below 220.
     */
    private int _storedAudioLength;

    /**
     * Sse
     * 
     * Creates an instance of Sse.
     * 
     * @param context
     */
    public Sse(Context context) {
        _nativeSse = new NativeSseImpl(context);
        _storedMicAudio = new LinkedList<short[]>();
        _storedRefAudio = new LinkedList<short[]>();
        _storedAudioLength = 0;
    }

    /**
     * setUseEchoCancel
     * @param enabled
     * @deprecated Specifies whether or not to apply Echo Cancellation to pre-processed audio. This must be done before calling initialize().
     */
    @Deprecated
    public void setUseEchoCancel(boolean enabled) {
        _useEchoCancel = enabled;
    }

    /**
     * setUseNoiseSuppression
     * @param enabled
     * @deprecated Specifies whether or not to apply Noise Suppression to pre-processed audio. This must be done before calling initialize().
     */
    @Deprecated
    public void setUseNoiseSuppression(boolean enabled) {
        _useNoiseSuppression = enabled;
    }

    /**
     * setUseBeamForming
     * @param enabled
     * @deprecated Specifies whether or not to apply Beam Forming to pre-processed audio. This must be done before calling initialize().
     */
    @Deprecated
    public void setUseBeamForming(boolean enabled) {
        _useBeamForming = enabled;
    }

    /**
     * initialize
     * @param type
     * @param fileManager
     * @param bsdFile
     * @param config
     * @return true if initialization was successful
     * @deprecated This must be called before use.
     */
    @Deprecated
    public boolean initialize(AudioType type, FileManager fileManager, String bsdFile, SseTuningType config, boolean forVoconASR) {
        byte[] configBuffer = null;
        // The .bsd file is optional: with no file manager, no name, an unopenable file or a
        // non-positive size, initialization goes on with a null config buffer.
        if (fileManager != null && bsdFile != null) {
            FileInputStream fis = fileManager.openFileForReading(bsdFile);
            if (fis != null) {
                int size = fileManager.getSize(bsdFile);
                if (size > 0) {
                    configBuffer = new byte[size];
                    // read data into the buffer
                    try {
                        // One read must return the whole file; a short read is handled like an I/O
                        // error, discarding the buffer and continuing with a null config rather
                        // than failing.
                        int bytesRead = fis.read(configBuffer);
                        fis.close();
                        if (bytesRead != size) {
                            throw new IOException(".bsd file not read fully!");
                        }
                    } catch (IOException e) {
                        configBuffer = null;
                        Logger.error(this, ".bsd file:" + bsdFile + " could not be read. e:" + e);
                    }
                }
            }
        }

        // Apart from NONE, each case only turns flags on, so flags set earlier by a setter or a
        // previous initialize stay on; after setUseBeamForming(true), ECHO_CANCEL runs with both
        // echo cancellation and beam forming.
        switch (config) {
            case NONE:
                _useEchoCancel = false;
                _useNoiseSuppression = false;
                _useBeamForming = false;
                break;
            case ECHO_CANCEL:
                _useEchoCancel = true;
                break;
            case NOISE_SUPPRESS:
                _useNoiseSuppression = true;
                break;
            case BEAM_FORMING:
                _useBeamForming = true;
                break;
            case ECHO_AND_NOISE:
                _useEchoCancel = true;
                _useNoiseSuppression = true;
                break;
            case ECHO_AND_BEAM:
                _useEchoCancel = true;
                _useBeamForming = true;
                break;
            case NOISE_AND_BEAM:
                _useNoiseSuppression = true;
                _useBeamForming = true;
                break;
            case ECHO_NOISE_BEAM:
                _useEchoCancel = true;
                _useNoiseSuppression = true;
                _useBeamForming = true;
                break;
            // Any other tuning type falls back to echo cancellation plus noise suppression.
            default:
                _useEchoCancel = true;
                _useNoiseSuppression = true;
                break;
        }

        boolean success = false;
        // This path always configures one microphone with PIC off; createSse runs first, so any
        // earlier engine is replaced.
        if (_nativeSse.createSse() &&
            _nativeSse.initialize(type.frequency, 1, _useEchoCancel, _useNoiseSuppression,
                                  _useBeamForming, false, configBuffer)) {
            success = true;
        }
        // The Vocon configuration is fetched only after initialization succeeds, since it needs a
        // live engine.
        if (success && forVoconASR) {
            _voconConfiguration = _nativeSse.getVoconConfiguration();
        }
        return success;
    }

    /**
     * initialize
     * 
     * @param type The format of the incoming/outgoing audio
     * @param initParam Contains information required to initialize SSE
     * @param fm File manager used to read the config file
     * @param bsdFile Optional .bsd config file
     */
    public boolean initialize(AudioType type, SseInitParam initParam, FileManager fm, String bsdFile) {

        Checker.checkArgForNull("initParam", initParam);

        byte[] configBuffer = null;
        if (fm != null && bsdFile != null) {
            FileInputStream fis = fm.openFileForReading(bsdFile);
            if (fis != null) {
                int size = fm.getSize(bsdFile);
                if (size > 0) {
                    configBuffer = new byte[size];
                    // read data into the buffer
                    try {
                        int bytesRead = fis.read(configBuffer);
                        fis.close();
                        if (bytesRead != size) {
                            throw new IOException(".bsd file not read fully!");
                        }
                    } catch (IOException e) {
                        configBuffer = null;
                        Logger.error(this, ".bsd file:" + bsdFile + " could not be read. e:" + e);
                    }
                }
            }
        }

        boolean success = false;
        // Unlike the deprecated overload, the mic count and every feature flag, PIC included, come
        // from initParam.
        if (_nativeSse.createSse() && _nativeSse.initialize(type.frequency, initParam.getMicNum(),
                initParam.isEchoCancelOn(), initParam.isNrOn(), initParam.isBeamFormingOn(),
                initParam.isPicOn(), configBuffer)) {
            success = true;
        }
        if (success && initParam.isForVoconASR()) {
            _voconConfiguration = _nativeSse.getVoconConfiguration();
        }

        return success;
    }

    /**
     * Releases the native SSE implementation.
     */
    public void release() {
        // The engine handle is cleared, so the process methods return null until initialize runs
        // again.
        _nativeSse.destroySse();
    }

    /**
     * process
     * @param input
     * @return the processed audio as an AudioChunk, or null for failure
     */
    public AudioChunk process(AudioChunk input) {
        // The samples are copied and processed as mic-only audio with no reference; the length
        // must be a multiple of 20.
        short[] inBuffer = new short[input.audioShorts.length];
        System.arraycopy(input.audioShorts, 0, inBuffer, 0, inBuffer.length);
        short[] outBuffer = _nativeSse.processRef(inBuffer, null);
        if (outBuffer != null) {
            return new AudioChunk(input.audioType, outBuffer, input.audioTimestamp);
        } else {
            return null;
        }
    }

    /**
     * process
     * @param input
     * @return the processed audio as an AudioChunk, or null for failure
     */
    public AudioChunk process(MultiChannelAudioChunk input) {
        // Two-channel chunks hold two consecutive halves, not interleaved samples: with 640
        // shorts, 0 to 319 are the mic and 320 to 639 the reference.
        Assert.assertTrue(input.channelCount == 1 || input.channelCount == 2);
        if (input.audioType.equals(AudioType.PCM_22k)) {
            return process22050(input);
        }
        short[] inBuffer;
        short[] refBuffer;
        if (input.channelCount == 1) {
            inBuffer = new short[input.audioShorts.length];
            // A single channel is processed without a reference, unlike the 22k path, which
            // substitutes silence.
            refBuffer = null;
        } else {
            inBuffer = new short[input.audioShorts.length / 2];
            refBuffer = new short[input.audioShorts.length / 2];
            System.arraycopy(input.audioShorts, inBuffer.length, refBuffer, 0, refBuffer.length);
        }
        System.arraycopy(input.audioShorts, 0, inBuffer, 0, inBuffer.length);
        short[] outBuffer = _nativeSse.processRef(inBuffer, refBuffer);
        if (outBuffer != null) {
            return new AudioChunk(input.audioType, outBuffer, input.audioTimestamp);
        } else {
            return null;
        }
    }

    private AudioChunk process22050(MultiChannelAudioChunk input) {
        short[] inBuffer;
        short[] refBuffer;
        if (input.channelCount == 1) {
            inBuffer = new short[input.audioShorts.length];
            // The 22k path always supplies a reference, so mono input gets an all-zero reference
            // of equal length.
            refBuffer = new short[input.audioShorts.length];
            Arrays.fill(refBuffer, (short) 0);
            Logger.warn(this, "Single channel obtained, reference set to silence");
        } else {
            inBuffer = new short[input.audioShorts.length / 2];
            refBuffer = new short[input.audioShorts.length / 2];
            System.arraycopy(input.audioShorts, inBuffer.length, refBuffer, 0, refBuffer.length);
        }
        System.arraycopy(input.audioShorts, 0, inBuffer, 0, inBuffer.length);
        _storedMicAudio.add(inBuffer);
        _storedRefAudio.add(refBuffer);

        _storedAudioLength += inBuffer.length;
        // Rounds the pending total down to a multiple of 220: with 500 pending, 500 % 220 = 60, so
        // 440 are processed now and 60 wait for the next chunk.
        int framesToProcess = _storedAudioLength - _storedAudioLength % FRAME_SHIFT_22K;

        // With fewer than 220 samples pending nothing is processed, and the same null returned on
        // engine failure comes back.
        if (framesToProcess > 0) {
            inBuffer = removeAudio(_storedMicAudio, framesToProcess);
            refBuffer = removeAudio(_storedRefAudio, framesToProcess);

            _storedAudioLength -= framesToProcess;

            short[] outBuffer = _nativeSse.processRef(inBuffer, refBuffer);
            if (outBuffer != null) {
                // The output can merge samples from several input chunks, so no timestamp is
                // attached.
                return new AudioChunk(input.audioType, outBuffer);
            }
        }
        return null;
    }

    /**
     * processPic
     * @param input
     * @return processed data as an AudioChunk, or null for failure
     */
    public AudioChunk processPic(MultiChannelAudioChunk input) {
        Assert.assertTrue(input.channelCount == 1 || input.channelCount == 2);
        if (input.audioType.equals(AudioType.PCM_22k)) {
            return processPic22050(input);
        }
        // Row 0 holds the mic and row 1 the reference, the two-row form passed to the native PIC
        // call; mono input gets a silent reference row.
        short[][] inBuffer = new short[2][];
        if (input.channelCount == 1) {
            inBuffer[0] = new short[input.audioShorts.length];
            inBuffer[1] = new short[input.audioShorts.length];
            Arrays.fill(inBuffer[1], (short) 0);
            Logger.warn(this, "Single channel obtained, reference set to silence");
        } else {
            inBuffer = new short[][] { new short[input.audioShorts.length / 2],
                    new short[input.audioShorts.length / 2], };
            System.arraycopy(input.audioShorts, inBuffer[0].length, inBuffer[1], 0, inBuffer[1].length);
        }
        System.arraycopy(input.audioShorts, 0, inBuffer[0], 0, inBuffer[0].length);
        short[] outBuffer = _nativeSse.processPic(inBuffer);
        if (outBuffer != null) {
            return new AudioChunk(input.audioType, outBuffer, input.audioTimestamp);
        } else {
            return null;
        }
    }

    /**
     * Same buffering as process22050, but the blocked mic and reference rows go through the PIC
     * engine call.
     */
    private AudioChunk processPic22050(MultiChannelAudioChunk input) {
        short[][] inBuffer = new short[2][];
        if (input.channelCount == 1) {
            inBuffer[0] = new short[input.audioShorts.length];
            inBuffer[1] = new short[input.audioShorts.length];
            Arrays.fill(inBuffer[1], (short) 0);
            Logger.warn(this, "Single channel obtained, reference set to silence");
        } else {
            inBuffer[0] = new short[input.audioShorts.length / 2];
            inBuffer[1] = new short[input.audioShorts.length / 2];
            System.arraycopy(input.audioShorts, inBuffer[0].length, inBuffer[1], 0, inBuffer[1].length);
        }
        System.arraycopy(input.audioShorts, 0, inBuffer[0], 0, inBuffer[0].length);
        // Shares the queues and counter with process22050, so samples from both 22k paths are
        // drawn together in arrival order.
        _storedMicAudio.add(inBuffer[0]);
        _storedRefAudio.add(inBuffer[1]);

        _storedAudioLength += inBuffer[0].length;
        int framesToProcess = _storedAudioLength - _storedAudioLength % FRAME_SHIFT_22K;

        if (framesToProcess > 0) {
            inBuffer[0] = removeAudio(_storedMicAudio, framesToProcess);
            inBuffer[1] = removeAudio(_storedRefAudio, framesToProcess);

            _storedAudioLength -= framesToProcess;

            short[] outBuffer = _nativeSse.processPic(inBuffer);
            if (outBuffer != null) {
                return new AudioChunk(input.audioType, outBuffer);
            }
        }
        return null;
    }

    /**
     * getVoconConfiguration
     * @return vocon configuration, which could be null if it's not available
     */
    public byte[] getVoconConfiguration() {
        // Returns the array cached at initialize, not a fresh query of the engine.
        return _voconConfiguration;
    }

    /**
     * getVersion
     * @return version of the sse engine
     */
    public String getVersion() {
        // Works before initialize, since the native version call needs no engine handle.
        return _nativeSse.getVersion();
    }

    /**
     * Removes the first length samples from the queue into one new array. Arrays that fit are
     * copied whole; an array that overflows is split and its unused tail pushed back at the front,
     * keeping order. Example: arrays of 150 and 150 with length 220 copy all of the first, 70 of
     * the second, and leave an 80-sample array at the head. If the list empties early the rest of
     * the result stays zero; the 22k callers never request more than is pending.
     */
    private static short[] removeAudio(LinkedList<short[]> list, int length) {
        short[] result = new short[length];
        int index = 0;
        while (!list.isEmpty() && index < length) {
            int spaceLeft = length - index;
            short[] current = list.remove();

            if (current.length <= spaceLeft) {
                System.arraycopy(current, 0, result, index, current.length);
                index += current.length;
            } else {
                System.arraycopy(current, 0, result, index, spaceLeft);

                short[] remaining = new short[current.length - spaceLeft];
                System.arraycopy(current, spaceLeft, remaining, 0, current.length - spaceLeft);
                list.addFirst(remaining);

                index = length;
            }
        }
        return result;
    }

    /**
     * Engine frame size in samples; processRef and processPic reject input lengths that are not a
     * multiple of it, such as 330.
     */
    public static int getRequiredFrameSize() {
        return 20;
    }
}
