package com.ixnotec.speechkit;

/**
 * Plays {@link Audio} objects one after the other through the speaker. Audio is queued with
 * {@link #enqueue(Audio)} and played once {@link #play()} has been called.
 */
public interface AudioPlayer {

    /**
     * Told when an Audio starts and finishes playing.
     */
    public interface Listener {
        /**
         * Both events carry the Audio concerned, so a listener can tell the queued items apart.
         */
        void onBeginPlaying(AudioPlayer player, Audio audio);

        void onFinishedPlaying(AudioPlayer player, Audio audio);
    }

    /** Starts or resumes playing the queue. */
    void play();

    /** Clears the queue, then plays audio. */
    void playAudio(Audio audio);

    /** Pauses playing; {@link #play()} resumes. */
    void pause();

    /** Stops playing and clears the queue. */
    void stop();

    /** Adds audio to the end of the queue. */
    void enqueue(Audio audio);

    /**
     * The listener receives the begin and finish events of every Audio this player plays.
     */
    void setListener(Listener listener);
}
