package com.ixnotec.speechkit;

import org.json.JSONObject;

import java.util.List;

/**
 * A running recognition or text-to-speech request of a {@link Session}.
 */
public interface Transaction {

    /**
     * Receives the events of a transaction on the main thread. Every method does nothing unless
     * overridden.
     */
    public abstract class Listener {
        public void onStartedRecording(Transaction transaction) {
        }

        public void onFinishedRecording(Transaction transaction) {
        }

        public void onRecognition(Transaction transaction, Recognition recognition) {
        }

        public void onInterpretation(Transaction transaction, Interpretation interpretation) {
        }

        public void onServiceResponse(Transaction transaction, JSONObject response) {
        }

        /**
         * Called once, with the first synthesized audio; the Audio grows until it is complete.
         */
        public void onAudio(Transaction transaction, Audio audio) {
        }

        public void onSuccess(Transaction transaction, String suggestion) {
        }

        public void onError(Transaction transaction, String suggestion, TransactionException e) {
        }
    }

    /**
     * The settings of one transaction. Language defaults to "eng-USA", detection to
     * {@link DetectionType#Long}, delivery to {@link ResultDeliveryType#FINAL}; synthesized audio is
     * played at once unless autoplay is turned off.
     */
    public static class Options {
        /**
         * No default: null unless set.
         */
        private RecognitionType _recognitionType;
        private DetectionType _detection = DetectionType.Long;
        /**
         * Each Options gets its own Language instance.
         */
        private Language _language = new Language("eng-USA");
        private Voice _voice;
        private ResultDeliveryType _resultDeliveryType = ResultDeliveryType.FINAL;
        private String _subscriberID;
        /**
         * Null unless set; getter and setter are package-private, so only code of this package can
         * set grammars.
         */
        private List<GrammarDefinition> _grammars;
        private Audio _startEarcon;
        private Audio _stopEarcon;
        private Audio _errorEarcon;
        private Audio _cancelEarcon;
        /**
         * Autoplay is on unless turned off with setAutoplay(false).
         */
        private boolean _autoplay = true;

        public RecognitionType getRecognitionType() {
            return _recognitionType;
        }

        /**
         * Setters store the value as given; nothing here rejects null.
         */
        public void setRecognitionType(RecognitionType recognitionType) {
            _recognitionType = recognitionType;
        }

        public DetectionType getDetection() {
            return _detection;
        }

        public void setDetection(DetectionType detection) {
            _detection = detection;
        }

        public Language getLanguage() {
            return _language;
        }

        public void setLanguage(Language language) {
            _language = language;
        }

        public Voice getVoice() {
            return _voice;
        }

        public void setVoice(Voice voice) {
            _voice = voice;
        }

        public ResultDeliveryType getResultDeliveryType() {
            return _resultDeliveryType;
        }

        public void setResultDeliveryType(ResultDeliveryType resultDeliveryType) {
            _resultDeliveryType = resultDeliveryType;
        }

        public String getSubscriberID() {
            return _subscriberID;
        }

        public void setSubscriberID(String subscriberID) {
            _subscriberID = subscriberID;
        }

        /**
         * Returned as stored; changes to the list show in these options.
         */
        List<GrammarDefinition> getGrammars() {
            return _grammars;
        }

        void setGrammars(List<GrammarDefinition> grammars) {
            _grammars = grammars;
        }

        public Audio getStartEarcon() {
            return _startEarcon;
        }

        public Audio getStopEarcon() {
            return _stopEarcon;
        }

        public Audio getErrorEarcon() {
            return _errorEarcon;
        }

        public Audio getCancelEarcon() {
            return _cancelEarcon;
        }

        /**
         * Sets the earcons played when recording starts and stops, on an error and on a cancel;
         * each may be null.
         */
        public void setEarcons(Audio start, Audio stop, Audio error, Audio cancel) {
            // All four are replaced together, so null for one clears any earcon set before.
            _startEarcon = start;
            _stopEarcon = stop;
            _errorEarcon = error;
            _cancelEarcon = cancel;
        }

        public boolean getAutoplay() {
            return _autoplay;
        }

        public void setAutoplay(boolean autoplay) {
            _autoplay = autoplay;
        }
    }

    /** Cancels the transaction; the listener gets an error. */
    void cancel();

    Session getSession();

    String getSessionID();

    /** @return The energy level of the audio being recorded; 0 for text-to-speech. */
    float getAudioLevel();

    /** Stops recording; the recognition then gives its result. */
    void stopRecording();
}
