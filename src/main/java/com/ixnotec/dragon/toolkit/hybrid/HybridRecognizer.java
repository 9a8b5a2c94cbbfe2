package com.ixnotec.dragon.toolkit.hybrid;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.SpeechDetectionListener;
import com.ixnotec.dragon.toolkit.cloudservices.CloudServices;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.CloudRecognitionResult;
import com.ixnotec.dragon.toolkit.elvis.ElvisRecognizer;
import com.ixnotec.dragon.toolkit.grammar.Scenario;
import com.ixnotec.dragon.toolkit.recognition.InterpretedRecognitionCombiner;
import com.ixnotec.dragon.toolkit.recognition.LocalRecognitionResult;
import com.ixnotec.dragon.toolkit.recognition.RecognitionInterpreter;
import com.ixnotec.dragon.toolkit.vocon.VoconRecognizer;

/**
 * <p>
 * Performs local and cloud recognition of the given audio stream.
 * 
 * <p>
 * To perform a recognition, begin the recognition process by calling
 * {@link #startRecognition(AudioSource, Scenario, Listener)}. Stop the recognition by calling
 * {@link #stopRecognition()}. To abort the recognition, call {@link #cancel()} instead.
 */
public abstract class HybridRecognizer
{
    /**
     * Creates a new <code>HybridRecognizer</code> for the given Elvis recognizer, cloud services, and local and cloud
     * interpreters and result combiner.
     * <p>
     * Instead of using this method, please consider {@link #createHybridRecognizer(ElvisRecognizer, CloudServices)}
     * and {@link #createHybridRecognizer(VoconRecognizer, CloudServices)}
     * 
     * @param elvisRecognizer The Elvis recognizer for this application
     * @param cloudServices The cloud services provider for this application
     * @param localInterpreter RecognitionInterpreter for local recognition results
     * @param cloudInterpreter RecognitionInterpreter for cloud recognition results
     * @param combiner InterpretedRecognitionCombiner that will merge local and cloud InterpretedRecognition
     *            objects
     * @return The <code>HybridRecognizer</code> instance
     * 
     */
    @Deprecated
    public static HybridRecognizer createHybridRecognizer(ElvisRecognizer elvisRecognizer,
            CloudServices cloudServices, RecognitionInterpreter<LocalRecognitionResult> localInterpreter,
            RecognitionInterpreter<CloudRecognitionResult> cloudInterpreter,
            InterpretedRecognitionCombiner combiner)
    {
        // Unlike the two-argument factories, this one passes the interpreters and combiner in at
        // creation.
        return new ElvisHybridRecognizerImpl(elvisRecognizer, cloudServices, localInterpreter, cloudInterpreter,
                combiner);
    }

    /**
     * Creates a new <code>HybridRecognizer</code> for the given Elvis recognizer and cloud services without
     * specifying any interpreters or combiners.
     * 
     * @param elvisRecognizer The Elvis recognizer for this application
     * @param cloudServices The cloud services provider for this application
     * @return The <code>HybridRecognizer</code>
     * 
     */
    public static HybridRecognizer createHybridRecognizer(ElvisRecognizer elvisRecognizer,
            CloudServices cloudServices)
    {
        // No interpreters or combiner are given here; use the six-argument startRecognition to
        // supply them for each recognition.
        return new ElvisHybridRecognizerImpl(elvisRecognizer, cloudServices);
    }

    /**
     * Creates a new <code>HybridRecognizer</code> for the given Vocon recognizer and cloud services without specifying
     * any interpreters or combiners.
     * 
     * @param voconRecognizer The Vocon recognizer for this application
     * @param cloudServices The cloud services provider for this application
     * @return The <code>HybridRecognizer</code>
     *
     */
    public static HybridRecognizer createHybridRecognizer(VoconRecognizer voconRecognizer,
            CloudServices cloudServices)
    {
        // The Vocon counterpart of the two-argument Elvis factory; it likewise takes no
        // interpreters or combiner.
        return new VoconHybridRecognizerImpl(voconRecognizer, cloudServices);
    }

    /**
     * Starts the recognition process, using the given interpreter for the local recognition result.
     *
     * @param audioSource        Audio Source providing the audio to recognize
     * @param scenario           {@link Scenario} to recognize with
     * @param localInterpreter   RecognitionInterpreter that will process local recognition result before returning them
     * @param listener           Listener that will be notified when recognition finishes
     */
    public abstract void startRecognition(AudioSource<AudioChunk> audioSource, Scenario scenario,
                                          RecognitionInterpreter<LocalRecognitionResult> localInterpreter, Listener listener);

    /**
     * <p>
     * Starts the recognition process.
     * <p>
     *
     * @param audioSource   Audio Source providing the audio to recognize
     * @param scenario      {@link Scenario} to recognize with
     * @param listener      Listener that will be notified when recognition finishes
     * @see #createHybridRecognizer
     * @see #startRecognition(AudioSource, Scenario,
     *      RecognitionInterpreter, RecognitionInterpreter, InterpretedRecognitionCombiner, Listener)
     */
    public abstract void startRecognition(AudioSource<AudioChunk> audioSource, Scenario scenario, Listener listener);

    /**
     * <p>
     * Starts the recognition process with the given interpreters and combiner. Send in an
     * {@link InterpretedRecognitionCombiner} to combine the local and cloud results.
     * <p>
     *
     * @param audioSource       Audio Source providing the audio to recognize.
     * @param scenario          {@link Scenario} to recognize with
     * @param localInterpreter  RecognitionInterpreter that will process local recognition result before
     *                          returning them
     * @param cloudInterpreter  RecognitionInterpreter that will process cloud recognition result
     *                          before returning them
     * @param combiner          InterpretedRecognitionCombiner that will merge local and cloud
     *                          InterpretedRecognition objects
     * @param listener          Listener that will be notified when recognition finishes
     * @see #createHybridRecognizer
     * @see #startRecognition(AudioSource, Scenario, Listener)
     */
    public abstract void startRecognition(AudioSource<AudioChunk> audioSource, Scenario scenario, RecognitionInterpreter<LocalRecognitionResult> localInterpreter, RecognitionInterpreter<CloudRecognitionResult> cloudInterpreter, InterpretedRecognitionCombiner combiner, Listener listener);

    /**
     * Stop the current recognition
     */
    public abstract void stopRecognition();

    /**
     * Cancel the current recognition.
     */
    public abstract void cancel();

    /**
     * A <code>Listener</code> will be notified when <code>HybridRecognizer</code> has a result, or when an error
     * occurs.
     */
    public interface Listener extends SpeechDetectionListener
    {
        /**
         * Called in case of an error during hybrid recognition.
         * 
         * @param error The recognition error
         */
        void onError(HybridRecognitionError error);

        /**
         * Called for a successful recognition.
         * 
         * @param result The recognition result
         */
        void onResult(HybridRecognitionResult result);
    }
}
