/*
 * Declares the calls the recognizer makes into the native Vocon engine. An engine instance is
 * built from an acoustic model and a clc and is torn down with destroyVocon. Around it the
 * interface builds recognition and wake-up contexts, word classes, fuzzy-match tables and compiled
 * grammars, and loads or saves adaptation data and speaker profiles. Both run methods take a
 * RecognitionListener, through which the engine pulls audio and reports speech boundaries, signal
 * levels and results.
 */
package com.ixnotec.dragon.toolkit.vocon;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioType;

import java.util.List;
import java.util.Map;

/**
 * The native Vocon engine as the recognizer drives it.
 */
interface NativeVocon {

    /**
     * Outcome of building a native context.
     */
    enum ContextError {
        OK, WARNING, FATAL
    }

    /**
     * Events of one recognition or endpointing run. The engine calls them on the thread that
     * started the run.
     */
    interface RecognitionListener {
        void onStartAudioPull();

        void onStopAudioPull();

        void onSignalUpdate(int snr, int energy);

        void onSignalWarning(int warningCode);

        /**
         * Audio reaches the engine only by being pulled through this listener; no method of
         * NativeVocon itself takes audio samples.
         */
        boolean onHasAudioChunk();

        /**
         * @return at most maxSamples samples, or null when no audio is left
         */
        AudioChunk onGetAudioChunk(int maxSamples);

        void onCanceled();

        void onStartOfSpeech();

        void onEndOfSpeech();

        /**
         * The result arrives as a JSON string, left to the caller to parse.
         */
        void onRecognitionResult(String resultJson);
    }

    boolean listAvailableModels(List<NativeModelInfo> infos);

    boolean listAvailableClcs(List<NativeClcInfo> infos);

    boolean createVocon(String acousticModel, String clc);

    void destroyVocon();

    /**
     * params is keyed by VoconParam, whose equality uses only id and type, so two entries with the
     * same id and type but different names count as one key.
     */
    boolean startRecognizing(Map<VoconParam, Integer> params, List<VoconContext> voconContexts, AudioType audioType,
            boolean gspecEnabled, RecognitionListener listener);

    /**
     * Unlike startRecognizing, this takes no contexts, only parameters, the audio format and the
     * listener.
     */
    boolean startEndpointing(Map<VoconParam, Integer> params, AudioType audioType, boolean gspecEnabled,
            RecognitionListener listener);

    void cancelAsr();

    void resetCancelAsr();

    ContextError createAsrContext(VoconContext context);

    ContextError createWuwContext(VoconContext context, long[] statusOut);

    void destroyContext(VoconContext context);

    boolean createWordClass(String id);

    void destroyWordClass(String id);

    void destroyDynamicWordContext(String id);

    boolean hasWordClass(String id);

    boolean addWordClassMember(String id, int flags, String word, String pronuciation);

    boolean removeWordClassMember(String id, int flags, String word, int negative);

    boolean addWordClassBatchMembers(String id, int[] userIds, String[] words, String domain,
            String delimiters);

    boolean removeWordClassMemeberInUTF8(String id, int userId, String word, int negative, String delimiters);

    boolean commitWordClass(String id);

    boolean compileWordsToContext(List<String> words, String dynamicSlot);

    boolean compileFileToContext(String grammarFile);

    boolean createFuzzyMatchTable(String tableId, String logId);

    /**
     * Returns an int, the same type that addIntegerToColumn, addStringToColumn and
     * addSpeakableToColumn take as columnNum.
     */
    int createFuzzyMatchColumn(String tableId, String columnId, int columnType);

    boolean addIntegerToColumn(String tableId, int columnNum, int value);

    boolean addStringToColumn(String tableId, int columnNum, String value);

    boolean addSpeakableToColumn(String tableId, int columnNum, String value);

    boolean commitFuzzyMatchRow(String tableId);

    boolean destroyFuzzyMatchTable(String tableId);

    void deleteCompiledContext(String contextFileName);

    String getMatchedFileName(String fileRegex);

    /**
     * loadVocon returns a Grammar that saveVocon takes back, so a grammar can be written to and
     * read from a file name.
     */
    Grammar loadVocon(String fileName);

    boolean saveVocon(String fileName, Grammar grammar);

    boolean loadResource(String resourceName);

    void releaseResource(String resourceName);

    void enableVoconVerboseLogging(boolean enable);

    boolean updateComputedParam(VoconContext context, long activationValue);

    boolean stopRecognitionResults();

    boolean loadAcModAdaptData(String fileName);

    boolean saveAcModAdaptData(String fileName);

    boolean loadFxAdaptData(String fileName);

    boolean saveFxAdaptData(String fileName);

    boolean loadSpeakerProfile(String fileName);

    boolean saveSpeakerProfile(String fileName);
}
