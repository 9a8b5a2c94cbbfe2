/*
 * Shared helpers for the audio tests: deterministic test signals (noisy tones, tone bursts read
 * from a byte stream), array helpers, a polling wait that drives Robolectric's main looper, and
 * two test doubles. FedSource queues the chunks a test adds and notifies its single sink.
 * CollectingSink pulls whatever becomes available, drains the rest on close and counts drop and
 * close notices. A test wires FedSource, then pipes, then CollectingSink, and waits on the sink's
 * state.
 */
package com.ixnotec.dragon.toolkit.audio;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ixnotec.dragon.toolkit.audio.sources.SingleSinkSource;
import com.ixnotec.dragon.toolkit.audio.sources.BurstFileRecorderSource;


import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Audio the tests make, a sink that collects what it is given, a source the tests feed, and waiting. */
public final class AudioTestUtil {
    private AudioTestUtil() {
    }

    /** A sine tone (amplitude 0 gives silence) with a little deterministic noise. */
    public static short[] tone(int sampleCount, int frequency, double hz, int amplitude) {
        short[] s = new short[sampleCount];
        long seed = 12345;
        for (int i = 0; i < sampleCount; i++) {
            // A 64-bit linear congruential step from a fixed seed, so every call yields the same
            // noise.
            seed = seed * 6364136223846793005L + 1442695040888963407L;
            // The top three bits give 0..7; subtracting 4 makes the noise -4..3, so even amplitude
            // 0 is not exact zero.
            int noise = (int) ((seed >>> 60) & 0x7) - 4;
            // Sample i lies at time i/frequency; for example hz 440 at frequency 16000 gives about
            // 36 samples per cycle.
            s[i] = (short) (amplitude * Math.sin(2 * Math.PI * hz * i / frequency) + noise);
        }
        return s;
    }

    public static short[] concat(short[]... parts) {
        int n = 0;
        for (short[] p : parts) {
            n += p.length;
        }
        short[] all = new short[n];
        int i = 0;
        for (short[] p : parts) {
            System.arraycopy(p, 0, all, i, p.length);
            i += p.length;
        }
        return all;
    }

    public static byte[] littleEndian(short[] samples) {
        byte[] b = new byte[samples.length * 2];
        for (int i = 0; i < samples.length; i++) {
            // Low byte first, then the high byte; for example -2 (0xFFFE) becomes 0xFE, 0xFF.
            b[2 * i] = (byte) samples[i];
            b[2 * i + 1] = (byte) (samples[i] >> 8);
        }
        return b;
    }

    /** Runs the main looper, letting its clock and real time pass, until the condition holds (at most 10 s). */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline uses the wall clock, not the looper's fake clock that idleFor advances.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Advances the main looper's clock by 10 ms and runs due tasks; the short sleep gives
            // background threads real time as well.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Sink that pulls and keeps every chunk, and counts drops and closes. */
    public static class CollectingSink<T extends AbstractAudioChunk> extends AudioSink<T> {
        public final List<T> chunks = new ArrayList<T>();
        public int dropped;
        public int closed;

        public CollectingSink() {
            super(null);
        }

        @Override
        public void chunksAvailable(AudioSource<T> source) {
            // Appends every chunk the source holds for this sink onto the list.
            source.getAllAudioChunksForSink(this, chunks);
        }

        @Override
        public void framesDropped(AudioSource<T> source) {
            dropped++;
        }

        @Override
        public void sourceClosed(AudioSource<T> source) {
            // On close, the chunks still held for this sink are taken too, so nothing queued
            // before the close is lost.
            chunks.addAll(source.getAllAudioChunksForSink(this));
            closed++;
        }

        public short[] samples() {
            List<short[]> parts = new ArrayList<short[]>();
            for (T c : chunks) {
                parts.add(c.audioShorts);
            }
            return concat(parts.toArray(new short[0][]));
        }
    }

    /** Source the test feeds by hand. */
    public static class FedSource<T extends AbstractAudioChunk> extends SingleSinkSource<T> {
        private final AudioType _type;
        private final List<T> _queue = new ArrayList<T>();
        private boolean _active = true;

        public FedSource(AudioType type) {
            super(null);
            _type = type;
        }

        public void add(T chunk) {
            _queue.add(chunk);
            notifyChunksAvailable();
        }

        public void drop() {
            notifyFramesDropped();
        }

        public void close() {
            _active = false;
            notifySourceClosed();
        }

        @Override
        protected T getAudioChunk() {
            // First in, first out; returns null when nothing is queued.
            return _queue.isEmpty() ? null : _queue.remove(0);
        }

        @Override
        public boolean isActive() {
            return _active;
        }

        @Override
        public AudioType getAudioType() {
            return _type;
        }

        @Override
        public int getChunksAvailable() {
            return _queue.size();
        }
    }

    /** Bursts of a 440 Hz tone of the given lengths (ms), 150 ms apart, then a second of silence. */
    public static BurstFileRecorderSource toneBursts(int... burstsMs) {
        int rate = 16000;
        // Starting at one rate's worth of samples reserves the trailing second of silence.
        int n = rate;
        for (int ms : burstsMs) {
            // Each burst takes 150 ms of gap plus its tone; one 200 ms burst gives 16000 +
            // 16000*350/1000 = 21600 samples.
            n += rate * (150 + ms) / 1000;
        }
        // Two bytes a sample, all zero until written, so the gaps and the tail are silence.
        byte[] b = new byte[n * 2];
        int at = 0;
        for (int ms : burstsMs) {
            at += rate * 150 / 1000;
            for (int i = 0; i < rate * ms / 1000; i++, at++) {
                short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate));
                b[2 * at] = (byte) s;
                b[2 * at + 1] = (byte) (s >> 8);
            }
        }
        return new BurstFileRecorderSource(AudioType.PCM_16k, new ByteArrayInputStream(b));
    }
}
