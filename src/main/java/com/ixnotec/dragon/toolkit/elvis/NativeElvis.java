package com.ixnotec.dragon.toolkit.elvis;

import com.ixnotec.dragon.toolkit.core.Word;

import java.util.List;

/**
 * This interface represents the wrapped Elvis ASR Engine.
 *
 * This interface provides a mechanism to obtain an Elvis instance and communicate with it, allowing Java applications
 * to perform speech recognition tasks.
 */
interface NativeElvis {
    /**
     * Returned by addConstraint. Every code group below numbers its values from 0 on its own, so
     * an int result must be compared with the constants of the method that returned it: 0 means
     * success for the ADDED groups but SILENCE for processAudio.
     */
    int CONSTRAINT_ADDED = 0;
    int CONSTRAINT_NOT_ADDED = 1;
    int CONSTRAINT_ERROR = 2;

    /**
     * Returned by processAudio. SPEECH_ERROR is a separate value from SPEECH_ENDED, so a caller
     * that stops only on SPEECH_ENDED keeps feeding audio after an error.
     */
    int SILENCE = 0;
    int SPEECH = 1;
    int SPEECH_ENDED = 2;
    int SPEECH_ERROR = 3;

    /**
     * Returned by addTransition. Unlike the constraint, word and word class groups there is no
     * NOT_ADDED value, so 1 here means an error while 1 elsewhere means not added.
     */
    int TRANSITION_ADDED = 0;
    int TRANSITION_ERROR = 1;

    /**
     * Wakeup mode values, numbered 0 to 7. WakeupParam.WakeupMode declares only four modes and its
     * ordinals do not match these numbers: WAKEUP_COMMAND is ordinal 2 there but 6 here, so any
     * conversion has to go by name, not by ordinal.
     */
    int WAKEUP_LONG = 0;
    int WAKEUP_SHORT = 1;
    int WAKEUP_ENROLL = 2;
    int WAKEUP_SEAMLESS = 3;
    int WAKEUP_WORDSPOT = 4;
    int WAKEUP_CHOPPED = 5;
    int WAKEUP_COMMAND = 6;
    int WAKEUP_SNAP = 7;

    /**
     * Returned by addWordClass. WORDCLASS_NOT_ADDED reports a duplicate class rather than a
     * failure, per the method's doc.
     */
    int WORDCLASS_ADDED = 0;
    int WORDCLASS_NOT_ADDED = 1;
    int WORDCLASS_ERROR = 2;

    /**
     * Returned by addWordClassMember. WORD_NO_PRONUNCIATION is kept apart from WORD_ERROR: the
     * call completed, but no pronunciation was generated.
     */
    int WORD_ADDED = 0;
    int WORD_NO_PRONUNCIATION = 1;
    int WORD_ERROR = 2;

    /**
     * Returned by processWakeupAudio. WUW_ERROR is the highest value, 6, so a range check such as
     * status >= WUW_WAKEUP also matches errors.
     */
    int WUW_NO_WAKEUP = 0;
    int WUW_PENDING_WAKEUP = 1;
    int WUW_WAKEUP = 2;
    int WUW_COMMAND_STARTED = 3;
    int WUW_COMMAND_ENDED = 4;
    int WUW_COMMAND_TIMEOUT = 5;
    int WUW_ERROR = 6;

    /**
     * Loads a Grammar.
     *
     * @return the Grammar.
     * @see NativeElvis#loadGrammar
     * @see NativeElvis#saveGrammar
     */
    Grammar loadGrammar(String id);


    /**
     * Creates an Elvis instance from Dragon config file and user id.
     *
     * @param baseDir        the base directory
     * @param lmMemoryMode   language model memory/performance trade-off mode
     * @param userId         Dragon user id used for adaptation and other purposes
     * @return true if successful, false if not
     */
    boolean createElvis(String baseDir, int lmMemoryMode, String userId);


    /**
     * Destroys the created Elvis instance.
     *
     */
    abstract void destroyElvis();


    /**
     * Recreates the underlying Elvis instance based upon configuration parameters determined
     * at Elvis creation time.
     *
     * This does not have to be called before recognition.  However, use this to pre-emptively create the engine
     * to minimize latency.
     *
     * @param isAsync         if set to true, does this asynchronously.
     * @return true if successful, false if not
     */
    boolean recreateElvis(final boolean isAsync);


    /**
     * Save the grammar to file.
     *
     * @param path the file to write to.  If it exists, it is overwritten.
     * @param grammar the grammar to save.
     * @return true if successful, false if not.
     *
     * @see NativeElvis#loadGrammar
     */
    boolean saveGrammar(String path, Grammar grammar);

    /**
     * Create a grammar blob from a list of constraint ids.
     *
     * @param ids the list of constraint ids as strings.
     * @param minCount is min number of times a word slot entry has to occur to allow it into the Grammar.
     * @param useWordLists controls the action to perform for each word slot if the word list for that word slot is already
     *        in memory.
     * @param usePronTransforms whether any available pronunciation transforms should be applied
     * @param minCountToTransform entries occurring less frequently than this will not be transformed
     * @return the result as an array of integers.
     */
   abstract int[] createBlob(List<String> ids, int minCount, int useWordLists, boolean usePronTransforms, int minCountToTransform);

    /**
     * Forget blob created by createBlob
     * 
     * @return number of resources forgotten
     */
   abstract int forgetBlob();

   /**
    * Set target next recognition CPU frequency of Elvis thread.
    * @param targetCPU Targeted operating CPU frequency.
    * @return 0 if successful.
    */
   abstract int setTargetCPU(String targetCPU);

   /**
    * Recognizer Functions.
    */

    /**
     * Start recognizing using the given constraints.
     *
     * @param constraintIds the list of constraint ids as strings.
     * @param skipAddedWords whether the voice model should skip words already being used in the decoding graph during grammar compilation
     * @return true if successful, false if not
     */
    boolean recognize(List<String> constraintIds, boolean skipAddedWords);
    

    /**
     * Stop recognizing.
     * If isCancel is set the results are thrown away.
     *
     * @param isCancel library should stop but not process results.
     * @return true if successful, false if not
     */
    boolean finishRecognizing(boolean isCancel);

    /**
     * Send additional data to ASR for recognition. The passed buffer has to be non-null.
     *
     * @param buffer the microphone buffer containing PCM S16LE samples.
     * @return returns one of SILENCE, SPEECH, SPEECH_ENDED or SPEECH_ERROR.
     */
    int processAudio(short[] buffer);


    /**
     * Get the recognition result.
     *
     * @param grammar the grammar to put sentences into.
     * @return returns null if an error occurs, or result.
     */
    ElvisResult getResult(Grammar grammar);

    /**
     * The int level has no constant group or range defined here; NativeElvisImpersonator always
     * returns 0.
     */
    int getSoundLevel();
    
    /**
     * Adaptation Functions
     */

    boolean adapt(String grammarUrl);
    
    /**
     * Finishes or cancels adaptation.
     * 
     * @param isCancel library should stop but not process results.
     * @return true on success, false on failure.
     */
    boolean finishAdapting(String grammarUrl, boolean isCancel);
    
    /**
     * @return returns the result of adaptation when available, null otherwise
     */
    ElvisAdaptationResult processAdaptation();

    /**
     * checks whether grammar watermark matches the Dragon user id.
     *
     * @param grammarPath the path of the grammar to check
     * @return returns true if watermarks match, false if not.
     */
    boolean checkAdaptationStatus(String grammarPath);
    
    /**
     * Clears adapted models.
     * 
     * @param filter the filter to match models against
     * @param modelName the name of the model
     * @param passingFilterWillRemove whether models passing the filter are removed
     * @return true if successful, false if not
     */
    boolean clearAdaptation(String filter, String modelName, boolean passingFilterWillRemove);
    
    /**
     * Grammar functions
     */

    /**
     * Add word constraint to grammar.
     *
     * @param constraintId the id identifying the constraint.
     * @param constraintType the type of the constraint.
     * @param constraintMode specifies how Elvis deals with additional words that do not match any constraints.
     * @param classAllowedInSwiType specifies whether this word class is allowed for swi within expectations.
     * @param classAllowedInFallbackSwiType specifies whether this word class is allowed for fallback swi type.
     * @return CONSTRAINT_ADDED if successful, CONSTRAINT_NOT_ADDED or CONSTRAINT_ERROR otherwise.
     */
    int addConstraint(String constraintId, int constraintType, int constraintMode,
        boolean classAllowedInSwiType, boolean classAllowedInFallbackSwiType);

    /**
     * Delete word constraint from grammar.
     *
     * @param constraintId the id of the constraint.
     * @return returns true if successful, false if not.
     */
    boolean deleteConstraint(String constraintId);

    /**
     * Add transition parts between constraints.
     *
     * @param transitomeId a constraint id.
     * @param fromClassName the source.
     * @param toClassName the destination.
     * @param minBridge the minimum words that can be skipped for this transition to be used.
     * @return returns TRANSITION_ADDED,  if success,  TRANSITION_ERROR if fails.
     */
    int addTransition(String transitomeId, String fromClassName, String toClassName, int minBridge);

    /**
     * Clears the grammar.
     *
     * @return returns true if successful, false if not.
     */
    boolean clearGrammar();

    /**
     * Adds a word to the static or dynamic word classes
     *
     * @param classId the class to add the word to.
     * @param word the word to add.
     * @param dynamic boolean indicating the word class behavior.
     * @return returns WORD_ADDED if success, WORD_NO_PRONUNCIATION if no
     *         pronunciation is generated, or WORD_ERROR if operation fails.
     */
    int addWordClassMember(String classId, Word word, boolean dynamic);

    /**
     * Takes a Word without a class id, unlike addWordClassMember. The int result has no constant
     * group of its own; NativeElvisImpersonator returns 0.
     */
    int addExternalPronunciation(Word word);

    /**
     * Removes a word from a word class.
     *
     * @param classId the class to remove the word from
     * @param spokenForm the word to remove
     * @return returns true if successful, false if not.
     */
    boolean removeWordClassMember(String classId, Word spokenForm);

    /**
     * Add word class to expectations
     *
     * @param wordclass the word class to add.
     * @return returns WORDCLASS_ADDED if success, WORDCLASS_NOT_ADDED if trying to
     *         add duplicate class, or WORDCLASS_ERROR if an error occurs.
     */
    int addWordClass(WordSlot wordclass);


    /**
     * Checks if a given constraint is already bound to the decoding graph.
     *
     * @param constraintId id of the constraint
     * @return true if bound,  false if not.
     */
    boolean constraintExists(String constraintId);


    /**
     * Helper functions.
     */

    void enableElvisVerboseLogging(boolean value);

    /**
     * NativeElvisImpersonator returns false here, so code run against it sees recognition logging
     * as not enabled.
     */
    boolean enableElvisRecognitionLogging(String outputPath, int mode, String settingFile);

    /**
     * No constant group is defined for this status; NativeElvisImpersonator returns 0.
     */
    int getElvisRecognitionLoggingStatus();

    /**
     * Endpointing functions.
     */


    /**
     * Activate Endpointing Mode.
     *
     * @param timeoutMSec the timeout in milliseconds
     * @param speechEndTimeoutMSec the end of speech timeout in milliseconds
     * @param enforceEndpoint whether endpointing is enforced
     * @param endpointerModelFilename the endpointer model file
     * @return true if successful, false if not
     */
    boolean endpointingMode(int timeoutMSec, int speechEndTimeoutMSec, boolean enforceEndpoint, String endpointerModelFilename);

    /**
     * Process Endpointing Audio.
     *
     * @param samples the audio samples
     * @return the endpointing status
     */
    int processEndpointingAudio(short[] samples);

    /**
     * Finish Endpointing.
     *
     * @return true if successful, false if not.
     */
    boolean finishEndpointing();

    /**
     * List Models.
     *
     * Fills the given list with the models available in the system. An empty list denotes that no models
     * are available in the system.
     *
     * @return true if successful, false if not.
     */
    boolean listAvailableModels(List<NativeModelInfo> modelList);

    /**
     * Log miscellaneous information into the log file.
     *
     * @param key the type of information to be logged
     * @param value the information to be logged
     * @return returns false if fails, true if successful.
     */
    boolean logMiscInfo(String key, String value);

    /**
     * NativeElvisImpersonator returns true here without loading anything.
     */
    boolean loadAdaptation(String grammarURL, String modelName, boolean isFallback);

    /**
     * NativeElvisImpersonator returns false here.
     */
    boolean copyElvisRecognitionLogs(String sourcePath, String destinationPath);

    /**
     * Wakeup functions.
     */

    /**
     * Activate Keyword Spotting Mode.
     *
     * @param phrases
     * @param mode
     * @param penalty if in LONG mode, apply this penalty to the utterance score
     * @return returns true if successful, false otherwise.
     */
    boolean wakeupMode(List<String> phrases, int mode, int penalty, int minDuration, int maxDuration, int minSpeech, boolean isAutoAdapt);

    /**
     * Check whether the given string can be used as a wakeup phrase.
     *
     * @param phrase the wakeup phrase to check.
     * @return returns true if the given string is good to use at Elvis wakeup,  false otherwise.
     */
    boolean checkWakeupPhrase(String phrase);

    /**
     * Returns an int rather than the boolean of checkWakeupPhrase; NativeElvisImpersonator returns
     * 0 here and false from checkWakeupPhrase.
     */
    int evaluateWakeupPhrase(String phrase);

    /**
     * Process Audio to Wakeup.
     *
     * @param samples the audio samples
     * @param now the current timestamp
     * @return one of the WUW_ status values.
     */
    int processWakeupAudio(short[] samples, long now);

    /**
     * Get Wakeup Result.
     *
     * @param forceProcessing forces to fetch results even though there is a pending wakeup or command
     * @return returns the Elvis Wakeup Result.
     */
    ElvisResult getWakeupResult(boolean forceProcessing);

    /**
     * Finish Wakeup Mode.
     *
     * @return returns false if fails,  true if successful.
     */
    boolean finishWakeupMode(String grammarUrl);

    /**
     * Makes Elvis attempt to return freed but unused memory back to the system.
     */
    void releaseUnusedMemory();

}
