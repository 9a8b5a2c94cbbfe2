package com.ixnotec.dragon.toolkit.audio.nat;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;

/**
 * Native audio context that creates 16-bit PCM recorders and players. Implemented by {@link NativeAudioImpl}.
 */
interface NativeAudio {
    /**
     * createRecorder returns null until this context has been initialized.
     */
    boolean initialize();

    void release();

    /** @return a recorder, or null when the context is not initialized */
    Recorder createRecorder(int frequency);

    /** @return a started-able player, or null on failure */
    Player createPlayer(int frequency);

    /**
     * Reads are polled: read returns null when nothing is ready.
     */
    interface Recorder {
        boolean start();

        boolean stop();

        /** @return duration of one read buffer in milliseconds */
        int getBufferSizeMs();

        /** @return the next recorded chunk, or null when none is ready */
        AudioChunk read();

        void release();
    }

    /**
     * write may accept fewer samples than given. A return of 0 means the rest must be written
     * again later.
     */
    interface Player {
        boolean start();

        boolean stop();

        /** @return number of samples accepted, 0 when the player is full, negative on error */
        int write(short[] buffer);

        /** @return the next chunk that was played, or null */
        AudioChunk getPlayedAudio();

        /** @return true when all written audio has been played */
        boolean isStalled();

        void release();
    }
}
