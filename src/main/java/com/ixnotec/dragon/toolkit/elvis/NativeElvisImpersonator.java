/*
 * Stands in for the native engine so the toolkit can run without it. The only state is the
 * _recognizing flag: recognize and adapt set it, finishRecognizing clears it, and processAudio
 * reads it to report SPEECH while a recognition is open and SPEECH_ENDED otherwise. Every other
 * method ignores its arguments and returns a fixed value or does nothing.
 */
package com.ixnotec.dragon.toolkit.elvis;

import com.ixnotec.dragon.toolkit.core.Word;
import com.ixnotec.dragon.toolkit.oem.api.Logger;

import java.util.ArrayList;
import java.util.List;

class NativeElvisImpersonator implements NativeElvis {

	/**
	 * Set by recognize and adapt, cleared only by finishRecognizing; starts false, so processAudio
	 * reports SPEECH_ENDED before any recognize call.
	 */
	private boolean _recognizing;

	@Override
	public boolean clearAdaptation(String filter, String modelName,
			boolean passingFilterWillRemove) {
		return false;
	}

	@Override
    public boolean copyElvisRecognitionLogs(String sourcePath, String destinationPath) {
		return false;
	}

	/**
	 * Reads shorts.length for the log line, so a null buffer throws NullPointerException here,
	 * matching the interface's rule that the buffer be non-null.
	 */
	@Override
	public int processAudio(short[] shorts) {
		Logger.debug(this, "Recorded " + shorts.length + " shorts");
		if (_recognizing)
			return SPEECH;
		else
			return SPEECH_ENDED;
	}

	/**
	 * The id is ignored and each call yields a fresh Grammar instance.
	 */
	@Override
	public Grammar loadGrammar(String grammarUrl) {
		return new Grammar();

	}

	@Override
	public boolean recognize(List<String> ids, boolean skipAddedWords) {
		_recognizing = true;
		return true;

	}

	@Override
	public boolean finishRecognizing(boolean isCancel) {
		_recognizing = false;
		return true;
	}

	/**
	 * Builds a result with an empty n-best list, gate confidence and all four wakeup timestamps
	 * marked unavailable, and status NO_COMMAND, so callers get a usable but empty result.
	 */
	@Override
	public ElvisResult getResult(Grammar grammar) {
		return new ElvisResult(new ElvisNbestList(new ArrayList<ElvisNbestList.Entry>(0)), ElvisResult.GATE_CONFIDENCE_UNAVAILABLE,
				ElvisResult.WAKEUP_TIMESTAMP_UNAVAILABLE, ElvisResult.WAKEUP_TIMESTAMP_UNAVAILABLE, ElvisResult.WAKEUP_TIMESTAMP_UNAVAILABLE, ElvisResult.WAKEUP_TIMESTAMP_UNAVAILABLE, ElvisResult.WakeupStatus.NO_COMMAND, null);
	}

	@Override
	public void destroyElvis() {
	}
	
	@Override
    public void releaseUnusedMemory() {
    }

	@Override
	public boolean createElvis(String baseDir,
			int performanceprofile, String userId) {
		return true;
	}

	@Override
	public int evaluateWakeupPhrase(String wakeupPhrase) {
		return 0;
	}

	@Override
	public boolean checkWakeupPhrase(String wakeupPhrase) {
		return false;
	}

    /**
     * Leaves _recognizing as adapt set it, so processAudio keeps reporting SPEECH until
     * finishRecognizing runs.
     */
    @Override
    public boolean finishAdapting(String grammarUrl, boolean isCancel) {
        return true;
    }

    @Override
    public ElvisAdaptationResult processAdaptation() {
        return null;
    }

    @Override
    public int processWakeupAudio(short[] dataFrame, long startTs) {
        return 0;
    }

    /**
     * Unlike getResult, this returns null, so callers must handle a missing wakeup result.
     */
    @Override
    public ElvisResult getWakeupResult(boolean forceProcessing) {
        return null;
    }

    @Override
    public boolean finishWakeupMode(String grammarUrl) {
        return true;
    }

    @Override
    public boolean loadAdaptation(String grammarURL, String modelName, boolean isFallback) {
        return true;
    }

	@Override
	public boolean checkAdaptationStatus(String grammarPath) {
		return false;
	}

	/**
	 * Sets the same flag as recognize, so audio fed after adapt is reported as SPEECH.
	 */
	@Override
	public boolean adapt(String grammarUrl) {
        _recognizing = true;
        return true;
	}

	@Override
	public int[] createBlob(List<String> ids, int minCount,
			int useWordLists, boolean usePronTransforms, int minCountToTransform) {
		return null;
	}
	
	@Override
	public int forgetBlob() {
		return 0;
	}
	
	/**
	 * Returns false, reporting the clear as failed.
	 */
	@Override
	public boolean clearGrammar() {
		return false;
	}

	/**
	 * The 0 returned here is WORDCLASS_ADDED.
	 */
	@Override
	public int addWordClass(WordSlot wordSlot) {
		return 0;
	}

	/**
	 * The 0 returned here is WORD_ADDED, so every word seems to get a pronunciation.
	 */
	@Override
	public int addWordClassMember(String classId,
			Word word, boolean dynamic) {
		return 0;
	}
	
	@Override
	public int addExternalPronunciation(Word word) {
		return 0;
	}

	@Override
	public boolean removeWordClassMember(String classId, Word spokenForm) {
		return true;
	}

	@Override
	public boolean deleteConstraint(String constraintId) {
		return false;
	}

	/**
	 * The 0 returned here is CONSTRAINT_ADDED.
	 */
	@Override
	public int addConstraint(String constraintId, int constraintType, int constraintMode,
			boolean classAllowedInSwiType, boolean classAllowedInFallbackSwiType) {
		return 0;
	}

	/**
	 * The 0 returned here is TRANSITION_ADDED.
	 */
	@Override
	public int addTransition(String transitomeId,
			String fromName, String toName, int minBridge) {
		return 0;
	}

	@Override
	public boolean saveGrammar(String path, Grammar grammar) {
		return true;
	}

	@Override
	public boolean endpointingMode(int timeoutMSec, int speechEndTimeoutMSec,
			boolean enforceEndpointing, String endpointerModelFilename) {
		return true;
	}

	@Override
	public int processEndpointingAudio(short[] samples) {
		return 0;
	}

	@Override
	public boolean finishEndpointing() {
		return true;
	}

	@Override
	public boolean recreateElvis(boolean isAsync) {
		return true;
	}

	@Override
	public boolean wakeupMode(List<String> phrases, int mode, int penalty, int startBailout, int endBailout, int minSpeech, boolean isAutoAdapt) {
		return true;
	}

	@Override
	public void enableElvisVerboseLogging(boolean isVerboseEnabled) {
		
	}

	/**
	 * Reports success but adds nothing, so the caller's list stays as passed in.
	 */
	@Override
	public boolean listAvailableModels(List<NativeModelInfo> modelList) {
		return true;
	}
	
	@Override
	public boolean enableElvisRecognitionLogging(String outputPath, int mode,
			String settingFile) {
		return false;
	}

	@Override
	public int getElvisRecognitionLoggingStatus() {
		return 0;
	}

	@Override
	public boolean logMiscInfo(String key, String value) {
		return false;
	}

	@Override
	public boolean constraintExists(String constraintId) {
		return false;
	}
	
	@Override
	public int setTargetCPU(String targetCPU) {
		return 0;
	}

    @Override
    public int getSoundLevel() {
        return 0;
    }
}
