package com.ixnotec.speechkit;

import android.content.Context;
import android.net.Uri;

import org.json.JSONObject;

/**
 * A connection to the speech server, reached through an nmsp(s)://nmaid@host:port URI and an app
 * key. Recognizes speech and synthesizes text; the synthesized audio plays through
 * {@link #getAudioPlayer()}.
 */
public interface Session {

    public static class Factory {
        /**
         * The private constructor prevents instances, so session() is the only way in.
         */
        private Factory() {
        }

        /**
         * @param context Android context.
         * @param uri The server, nmsp(s)://nmaid@host:port.
         * @param appKey The app key, a hex string.
         * @return A new session.
         */
        public static Session session(Context context, Uri uri, String appKey) {
            // Each call makes a new session with its own connection. release() closes it.
            return new SessionImpl(context, uri, appKey);
        }
    }

    /**
     * Recognizes speech from the microphone with the dictation service.
     *
     * @throws RecognitionException if options has no RecognitionType
     */
    Transaction recognize(Transaction.Options options, Transaction.Listener listener) throws RecognitionException;

    /**
     * Recognizes speech from audio with the dictation service.
     *
     * @throws RecognitionException if options has no RecognitionType
     */
    Transaction recognize(Audio audio, Transaction.Options options, Transaction.Listener listener)
            throws RecognitionException;

    /**
     * Recognizes speech from the microphone, or from audio if not null, with the app service
     * serviceId, which gets appServerData.
     */
    Transaction recognizeWithService(String serviceId, JSONObject appServerData, Audio audio,
            Transaction.Options options, Transaction.Listener listener) throws RecognitionException;

    /** Synthesizes plain text. */
    Transaction speakString(String text, Transaction.Options options, Transaction.Listener listener);

    /** Synthesizes SSML. */
    Transaction speakMarkup(String ssml, Transaction.Options options, Transaction.Listener listener);

    /** @return The player synthesized audio plays through. */
    AudioPlayer getAudioPlayer();

    /** @return The id of the server session. */
    String getSessionID();

    /** Closes the connection. */
    void release();
}
