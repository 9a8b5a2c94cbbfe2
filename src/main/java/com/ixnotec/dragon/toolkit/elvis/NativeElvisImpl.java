/*
 * Wraps a native speech-recognition engine reached through JNI and keeps its handle in _elvis;
 * methods that use the handle check that it is nonzero first. createElvis must succeed before
 * anything else works: it builds the engine from a bin file or from a language and sampling rate
 * and records these, so recreateElvis and clearAdaptation can later rebuild an identical engine.
 * Grammar, adaptation and wake-up files are named by appending the recorded language and rate to a
 * caller prefix. Grammar loads and edits set _dirty, which tells recreateElvis a rebuild is
 * needed. Audio goes in through the process*Audio methods, and results come out through getResult
 * or getWakeupResult; the latter chains results through saved wake-up status, timestamp and
 * previous result.
 */
package com.ixnotec.dragon.toolkit.elvis;

import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.core.Word;
import com.ixnotec.dragon.toolkit.oem.api.FileManager;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;
import com.ixnotec.dragon.toolkit.util.JSONUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Each instance owns at most one native engine handle at a time. Most methods log an error and
 * return a failure value (false, null, -1 or a status code) when no engine exists, rather than
 * throwing.
 */
class NativeElvisImpl implements NativeElvis {

	/**
	 * Status codes compared against native return values. Several names share a number
	 * (ELVIS_SPEECH_ERROR and ELVIS_FILE_ERROR are both 3; ELVIS_DONE and ELVIS_INVALID_LANGUAGE
	 * are both 2), so every comparison depends only on the number, whichever name is written.
	 */
	private static final int ELVIS_OK = 0;
	private static final int ELVIS_OOM = 1;
	private static final int ELVIS_NOSPEECH = 0;
	private static final int ELVIS_SPEECH = 1;
	private static final int ELVIS_DONE = 2;
	private static final int ELVIS_SPEECH_ERROR = 3;
	private static final int ELVIS_FILE_ERROR = 3;
	private static final int ELVIS_INVALID_LANGUAGE = 2;
	private static final int ELVIS_ARGUMENT_ERROR = 4;
	private static final int ELVIS_UNSUPPORTED_OPERATION = 5;
	private static final int ELVIS_NO_PRONUNCIATION = 6;
	private static final int ELVIS_VOCABULARY_FULL = 7;
	private static final int ELVIS_OTHER_ERROR = 8;

	/**
	 * Cleared by the static initializer when the library cannot be loaded; in that case any native
	 * method below throws UnsatisfiedLinkError when called, so callers can check this flag first.
	 */
	static boolean LOAD_LIBRARY_SUCCESS = true;

	static {
		try {
			// The JVM maps the name to the platform file, for example libdmt_elvis.so on Linux,
			// and searches java.library.path for it.
			System.loadLibrary("dmt_elvis");
		} catch (UnsatisfiedLinkError e) {
			Logger.error(NativeElvisImpl.class, "Failed to load native library.", e);
			LOAD_LIBRARY_SUCCESS = false;
		}
	}

	/**
	 * Used for every file the engine or this class reads or writes by relative name, and handed to
	 * the native side at creation.
	 */
	private final FileManager _fileManager;

	/**
	 * Native engine handle; 0 means no engine exists. It is set only by createElvis and reset to 0
	 * by destroyElvis, recreateElvis and clearAdaptation.
	 */
	private long _elvis;
	/**
	 * Recorded only after a successful createElvis, either from the arguments or from the bin
	 * file's parameters, and appended to file prefixes by the load and save methods.
	 */
	private String _language;
	private int _samplingRate;
	private boolean _released;
	/**
	 * Set by grammar loading and grammar edits, cleared by a successful createElvis; recreateElvis
	 * rebuilds the engine only when this flag or its argument is true.
	 */
	private boolean _dirty;
	/**
	 * Kept as passed to createElvis, even when the bin file was not found, so a rebuild retries
	 * the same bin file first.
	 */
	private String _binFile;
	// wake-up info
	private ElvisResult _lastWakeupResult;
	/**
	 * Status returned by the last elvisProcessWakeupAudio call, or ELVIS_OK for a null buffer;
	 * getWakeupResult switches on it.
	 */
	private int _lastWakeupStatus;
	/**
	 * Caller timestamp of the last buffer passed to processWakeupAudio; wake-up offsets from the
	 * engine are subtracted from it.
	 */
	private long _lastWakeupTimestamp;

	// note that the interface is very simple and no callback is present
	public static native int elvisGetParamsFromBinFile(FileManager fm, String binFile, BinFileParametersJni params);

	// methods
	public native long elvisCreate(FileManager fm, String binFile, String language, int srate);

	public native void elvisDestroy(long elvis);

	public native int elvisProcessAudio(long elvis, short[] audioBuf, int bufSize);

	public native int elvisStartRecognizing(long elvis, String[] names, int numConstraints, boolean enhancedPrecision);

	public native int elvisStopRecognizing(long elvis, boolean immediate);

	public native int elvisGetSoundLevel(long elvis);

	public native int elvisGetRecognitionLoggingStatus(long elvis);

	public native boolean elvisLogMiscInfo(long elvis, String tag, String data);

	public native int elvisEnableRecognitionLogging(long elvis, String logPathPattern, int maxStoredTailLogs,
			String id);

	public native int elvisGetMiscLoggingSize(long elvis);

	public native int elvisGetMiscLogging(long elvis, byte[] buffer);

	public native void elvisEnableVerboseLogging(boolean enabled);

	// grammar methods
	public native int elvisAddTransition(long elvis, String transitionName, String fromClass, String toClass,
			int weight);

	public native int elvisAddConstraint(long elvis, String name, int minRepeat, int maxRepeat, boolean addToVocab,
			boolean addConsistencyArc);

	public native int elvisLoad(long elvis, String psaFileName, String adaptationFileName, boolean adaptationWarnings);

	public native int elvisSave(long elvis, String fileName);

	public native int elvisAddWordClass(long elvis, String className, int classType, boolean freezeGrammar);

	public native int elvisAddClassMember(long elvis, String className, String writtenForm, String spokenForm,
			int frequency, boolean immediate, int maxPronunciations);

	public native boolean elvisRemoveClassMember(long elvis, String className, String writtenForm);

	public native int elvisAddExternalPronunciation(long elvis, String wWord, String sWord);

	/**
	 * getResult passes the same list for every index and afterwards reads as many entries as the
	 * list holds, so each successful call is expected to add to it.
	 */
	public native int elvisGetChoiceListEntry(long elvis, int index, List<NbestEntryJni> resultsNBestList);

	public native int[] elvisCreateBlob(long elvis, String[] phrases, int levels, int confusability_requested,
			int mem_allocation, int speech_analysis);

	public native int elvisForgetBlob(long elvis);

	public native int elvisDeleteConstraint(long elvis, String name);

	public native boolean elvisConstraintExists(long elvis, String name);

	public native int elvisSetTargetCPU(long elvis, String cpu);

	public native int elvisEvaluateWakeupPhrase(long elvis, String phrase);

	public native int elvisGetChoiceCount(long elvis);

	public native int elvisGetGateConfidence(long elvis);

	public native int elvisClearGrammar(long elvis);

	// adaptation
	public native int elvisStartAdaptation(long elvis, String phrase);

	public native int elvisProcessAdaptation(long elvis);

	public native int elvisEndAdaptationSession(long elvis, String adaptationFileName, boolean updateSpeakerProfile);

	public native boolean elvisCheckAdaptationStatus(long elvis);

	// endpointing
	public native int elvisStartEndpointing(long elvis, int silenceDuration, int minUtteranceDuration,
			boolean enhancedPrecision, String tag);

	public native int elvisProcessEndpointingAudio(long elvis, short[] audio, int size);

	public native int elvisStopEndpointing(long elvis);

	// wake-up methods
	public native int elvisStartWakeupMode(long elvis, String[] phrases, int sensitivity, int acceptanceThreshold,
			int countDownMs, int maxEndpointDuration, int anaLatencyMs, boolean returnAllEntries);

	public native int elvisProcessWakeupAudio(long elvis, short[] audioBuf, int bufSize);

	public native boolean elvisCheckWakeupPhrase(long elvis, String phrase);

	public native int elvisGetWakeupEntry(long elvis, List<NbestEntryJni> resultsNBestList);

	public native int elvisGetWakeupStartTime(long elvis, boolean forCommand);

	public native int elvisGetWakeupEndTime(long elvis, boolean forCommand);

	public native int elvisStopWakeupMode(long elvis, String accPath);

	public native int elvisReleaseUnusedMemory(long elvis);

	@Override
	public Grammar loadGrammar(String grammarName) {
		String grammarPath = grammarName + _language + _samplingRate + ".grm";
		String psaPath = grammarName + _language + _samplingRate + ".psa";
		Grammar r = null;

		if (_elvis == 0) {
			Logger.error(this, "loadGrammar(" + grammarName + "): native Elvis does not exist.");
			return null;
		}

		FileInputStream fis = _fileManager.openFileForReading(grammarPath);
		if (fis != null) {
			// load JSON
			try {
				// Any exception while parsing or building the Grammar is logged and leaves r null,
				// which the check below turns into a null return.
				JSONObject json = JSONUtils.readFromStream(fis);
				fis.close();
				r = Grammar.createFromJSON(json);
			} catch (Exception e) {
				Logger.error(this, "Error reading Elvis grm file", e);
			}
		}

		if (r == null) {
			return null;
		}

		// load ELVIS
		int status = elvisLoad(_elvis, psaPath, null, false);
		if (status != ELVIS_OK) {
			Logger.error(this, "loadGrammar (" + psaPath + ") error loading Elvis: " + status);
			return null;
		}

		// Marks the engine as changed so a later recreateElvis rebuilds it from scratch.
		_dirty = true;
		return r;
	}

	@Override
	public boolean saveGrammar(String grammarName, Grammar grammar) {
		String grammarPath = grammarName + _language + _samplingRate + ".grm";
		String psaPath = grammarName + _language + _samplingRate + ".psa";

		if (_elvis == 0) {
			Logger.error(this, "saveGrammar(" + grammarName + "): native Elvis does not exist.");
			return false;
		}

		// save grammar in native Elvis
		int status = elvisSave(_elvis, psaPath);
		if (status != ELVIS_OK) {
			Logger.error(this, "saveGrammar (" + psaPath + ") error saving native Elvis grammar: " + status);
			return false;
		}

		// save grammar JSON
		FileOutputStream fos = _fileManager.openFileForWriting(grammarPath);
		if (fos != null) {
			try {
				JSONUtils.saveToStream(grammar.toJSON(), fos);
				fos.close();
				return true;
			} catch (Exception e) {
				Logger.error(this, "Error saving Elvis grammar", e);
			}
		}

		return false;
	}

	NativeElvisImpl(FileManager fileManager) {
		_fileManager = fileManager;
	}

	@Override
	public boolean createElvis(String language, int samplingRate, String binFile) {
		if (_elvis != 0) {
			Logger.error(this, "createElvis: native Elvis already exists.");
			return false;
		}

		if (binFile != null) {
			// check bin file
			BinFileParametersJni btp = NativeElvisImpl.getBinFileParameters(_fileManager, binFile);
			// Bin file missing or unreadable: falls back to a language-based engine, but only when
			// a language was given; otherwise _elvis stays 0 and the method reports failure below.
			if (btp == null) {
				Logger.warn(this, "createElvis: Elvis binfile not found: " + binFile);
				if (language != null) {
					_elvis = elvisCreate(_fileManager, null, new String(language), samplingRate);
				}
			} else {
				// if both language and samplingRate have been specified, make sure they match
				if (language != null) {
					// Both language and rate must equal the bin file's values; for example asking
					// for "enu":8000 against a bin file reporting "enu":16000 fails without
					// creating anything.
					if (!language.equals(btp._languageCode) || btp._sampleRate != samplingRate) {
						Logger.error(this, "createElvis: wrong language / sampling rate detected for Elvis bin file");
						Logger.error(this,
								"Found " + btp._languageCode + ":" + btp._sampleRate + ", expected " + language + ":" + samplingRate);
						Logger.error(this, "Unable to create native Elvis with requested language and frequency.");
						return false;
					}
				} else {
					// regenerate language params from bin file
					language = btp._languageCode;
					samplingRate = btp._sampleRate;
				}

				// The engine is created from the bin file alone; language is passed as null.
				_elvis = elvisCreate(_fileManager, new String(binFile), null, 1234);
			}
		} else if (language != null) {
			_elvis = elvisCreate(_fileManager, null, new String(language), samplingRate);
		} else {
			Logger.error(this, "No binfile or language specified.");
		}

		// State is recorded only on success, so a failed creation leaves the previous _language,
		// _samplingRate and _binFile in place for a later retry.
		if (_elvis != 0) {
			Logger.debug(this, "Created native Elvis");
			_language = language;
			_samplingRate = samplingRate;
			_binFile = binFile;
			_dirty = false;
			return true;
		} else {
			Logger.error(this, "Unable to create native Elvis");
			return false;
		}
	}

	@Override
	public boolean recreateElvis(boolean isDirty) {
		if (_dirty || isDirty) {
			if (_elvis != 0) {
				// destroy
				elvisDestroy(_elvis);
				_elvis = 0;
			}
			// recreate using binfile + language + samplingRate
			String savedLanguage = _language;
			String savedBinFile = _binFile;
			return createElvis(savedLanguage, _samplingRate, savedBinFile);
		} else {
			// return current status
			return (_elvis != 0);
		}
	}

	@Override
	public void destroyElvis() {
		if (_elvis != 0) {
			elvisDestroy(_elvis);
			_elvis = 0;
			Logger.debug(this, "Destroyed native Elvis");
		} else {
			Logger.error(this, "destroyElvis: native Elvis does not exist!");
		}
	}

	@Override
	public boolean listAvailableModels(List<NativeModelInfo> output) {
		// Four lowercase or digit groups separated by underscores, ending in a number followed by
		// "k.bin"; for example "ab_cd_ef1_16k.bin" matches, while an uppercase name or one without
		// "k.bin" does not.
		final Pattern ptn = Pattern.compile("([a-z]+)_([a-z]+)_([a-z0-9]+)_(\\d+)k\\.bin");
		// use pattern to find all bin file matching it
		String[] filelist = _fileManager.findFiles(ptn);
		if (filelist != null && filelist.length > 0) {
			for (String bf : filelist) {
				// check bin file name against pattern
				final Matcher matcher = ptn.matcher(bf);
				if (matcher.matches()) {
					String binLang = LangSpecs.getMatchedBinfileLanguage(matcher);
					String binQuality = LangSpecs.getMatchedBinfileQuality(matcher);
					String binRateKHz = LangSpecs.getMatchedBinfileRateKhz(matcher);
					if (binLang != null && binRateKHz != null) {
						// The quality may be null and the entry is still added; only language and
						// rate are required.
						output.add(new NativeModelInfo(binLang, binQuality, Integer.parseInt(binRateKHz)));
					}
				}
			}
		}
		return true;
	}

	// methods

	@Override
	public boolean recognize(List<String> constraints, boolean enhancedPrecision) {
		if (_elvis == 0) {
			Logger.error(this, "Error starting recognize: native Elvis does not exist.");
			return false;
		}

		if (constraints == null || constraints.isEmpty()) {
			Logger.error(this, "Error starting recognize: empty active constraint list.");
			return false;
		}

		String[] actives = new String[constraints.size()];
		int i = 0;
		Logger.debug(this, "Starting Recognition with following constraints:");
		for (String c : constraints) {
			actives[i] = c;
			Logger.debug(this, "Constraint [" + i + "]: " + actives[i]);
			i++;
		}

		// After the loop i equals the list size, so the count passed matches the array length.
		return (elvisStartRecognizing(_elvis, actives, i, enhancedPrecision) == ELVIS_OK);
	}

	@Override
	public boolean wakeupMode(List<String> wakeupPhrases, int sensitivity, int acceptanceThreshold, int minUtteranceDurationMs,
			int maxUtteranceDurationMs, int latencyOffsetMS, boolean returnAllEntries) {
		if (_elvis == 0) {
			Logger.error(this, "Error starting wakeup mode: native Elvis does not exist.");
			return false;
		}

		if (wakeupPhrases == null || wakeupPhrases.isEmpty()) {
			Logger.error(this, "Error starting wake-up: empty wake-up phrase list.");
			return false;
		}

		String[] expressions = new String[wakeupPhrases.size()];
		int i = 0;
		Logger.debug(this, "Starting Wakeup Mode with following phrases:");
		for (String c : wakeupPhrases) {
			expressions[i] = c;
			Logger.debug(this, "Phrase [" + i + "]: " + expressions[i]);
			i++;
		}

		// Clearing the previous result stops command-started, command-ended or timeout states of
		// this new session from building on a result from an earlier one.
		_lastWakeupResult = null;

		return (elvisStartWakeupMode(_elvis, expressions, sensitivity, acceptanceThreshold, minUtteranceDurationMs,
				maxUtteranceDurationMs, latencyOffsetMS, returnAllEntries) == ELVIS_OK);
	}

	@Override
	public boolean finishRecognizing(boolean immediate) {
		if (_elvis != 0) {
			return (elvisStopRecognizing(_elvis, immediate) == ELVIS_OK);
		} else {
			return false;
		}
	}

	@Override
	public boolean finishWakeupMode(String accPath) {
		String accPathExt = accPath + _language + _samplingRate + ".wuwadp";
		if (_elvis != 0) {
			return (elvisStopWakeupMode(_elvis, accPathExt) != ELVIS_FILE_ERROR);
		} else {
			return false;
		}
	}

	@Override
	public boolean endpointingMode(int silenceDurationMS, int minUtteranceDurationMS, boolean enhancedPrecision,
			String loggingTag) {
		if (_elvis == 0) {
			Logger.error(this, "Error starting endpointing mode: native Elvis does not exist.");
			return false;
		}

		Logger.debug(this, "Starting Endpointing Mode.");

		return (elvisStartEndpointing(_elvis, silenceDurationMS, minUtteranceDurationMS, enhancedPrecision,
				loggingTag) == ELVIS_OK);
	}

	@Override
	public int processEndpointingAudio(short[] audio) {
		if (_elvis == 0) {
			Logger.error(this, "processEndpointingAudio: native Elvis does not exist.");
			return ELVIS_FILE_ERROR;
		}
		if (audio != null) {
			return elvisProcessEndpointingAudio(_elvis, audio, audio.length);
		} else {
			return ELVIS_OK;
		}
	}

	@Override
	public boolean finishEndpointing() {
		if (_elvis != 0) {
			return (elvisStopEndpointing(_elvis) == ELVIS_OK);
		} else {
			return false;
		}
	}

	@Override
	public boolean adapt(String adaptationExpression) {
		if (_elvis == 0) {
			Logger.error(this, "Error starting adaptation: native Elvis does not exist.");
			return false;
		}

		if (adaptationExpression == null || adaptationExpression.length() == 0) {
			Logger.error(this, "Error starting adaptation: invalid phrase.");
			return false;
		}

		return (elvisStartAdaptation(_elvis, adaptationExpression) == ELVIS_OK);
	}

	@Override
	public ElvisAdaptationResult processAdaptation() {
		boolean r = false;
		String miscLogging = null;

		if (_elvis != 0) {
			r = (elvisProcessAdaptation(_elvis) == ELVIS_OK);
			miscLogging = getMiscLogging();
		}

		return new ElvisAdaptationResult(r, miscLogging);
	}

	@Override
	public boolean loadAdaptation(String accFolder, String accFileSuffix, boolean doWarnings) {
		String accPath = accFolder + _language + _samplingRate + accFileSuffix;
		if (_elvis == 0) {
			Logger.error(this, "loadAdaptation(" + accFolder + "): native Elvis does not exist.");
			return false;
		}

		if (_fileManager.exists(accPath)) {
			// load ELVIS
			int status = elvisLoad(_elvis, null, accPath, doWarnings);
			if (status != ELVIS_OK) {
				Logger.error(this, "loadAdaptation (" + accPath + ") error loading Elvis with adaptation data: " + status);
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean finishAdapting(String accPath, boolean update) {
		String accPathExt = accPath + _language + _samplingRate + ".adp";
		if (_elvis != 0) {
			return (elvisEndAdaptationSession(_elvis, accPathExt, update) == ELVIS_OK);
		} else {
			return false;
		}
	}

	@Override
	public boolean checkAdaptationStatus(String accPath) {
		if (_elvis == 0) {
			Logger.error(this, "Error checking adaptation status: native Elvis does not exist.");
			return false;
		}

		String accPathExt = accPath + _language + _samplingRate + ".adp";
		if (_fileManager.exists(accPathExt)) {
			return elvisCheckAdaptationStatus(_elvis);
		} else {
			return false;
		}
	}

	@Override
	public boolean clearAdaptation(String accFolder, String accFileSuffix, boolean all) {
		if (_elvis == 0) {
			Logger.error(this, "clearAdaptation: native Elvis does not exist!");
			return false;
		}

		// destroy elvis
		elvisDestroy(_elvis);
		_elvis = 0;

		if (all) {
			// clear all accumulator files
			String[] files = _fileManager.findFiles(accFileSuffix);
			if (files != null) {
				for (String accName : files) {
					_fileManager.delete(accName);
				}
			}
		} else {
			// delete accumulator file
			String accName = accFolder + _language + _samplingRate + accFileSuffix;
			_fileManager.delete(accName);
		}

		// recreate engine
		return createElvis(_language, _samplingRate, _binFile);
	}

	@Override
	public int processAudio(short[] audio) {
		if (_elvis == 0) {
			Logger.error(this, "processAudio: native Elvis does not exist.");
			return ELVIS_FILE_ERROR;
		}

		if (audio != null) {
			return elvisProcessAudio(_elvis, audio, audio.length);
		} else {
			return ELVIS_OK;
		}
	}

	@Override
	public int processWakeupAudio(short[] audio, long timestamp) {
		if (_elvis == 0) {
			Logger.error(this, "processWakeupAudio: native Elvis does not exist.");
			return ELVIS_FILE_ERROR;
		}

		int r = ELVIS_OK;
		if (audio != null) {
			r = elvisProcessWakeupAudio(_elvis, audio, audio.length);
		}

		// keep timestamp
		_lastWakeupStatus = r;
		_lastWakeupTimestamp = timestamp;
		return r;
	}

	@Override
	public int getSoundLevel() {
		if (_elvis == 0) {
			Logger.error(this, "getSoundLevel: native Elvis does not exist.");
			return -1;
		}
		return elvisGetSoundLevel(_elvis);
	}

	/**
	 * Asks the engine for the logging size, fetches the bytes and decodes them as UTF-8 up to the
	 * first zero byte. Returns null when the size is zero or negative, when the fetch returns
	 * nonzero, or on a decoding error. Every caller reaches it only while _elvis is nonzero.
	 */
	private String getMiscLogging() {
		int bufferSize = elvisGetMiscLoggingSize(_elvis);
		if (bufferSize > 0) {
			byte[] buffer = new byte[bufferSize];
			Arrays.fill(buffer, (byte) 0);
			if (elvisGetMiscLogging(_elvis, buffer) == 0) {
				try {
					// text ends at the first zero byte
					int i = 0;
					// For a 10-byte buffer holding 6 text bytes followed by zeros, i stops at 6
					// and only those 6 bytes are decoded.
					for (; i < buffer.length && buffer[i] != 0; i++) {
					}
					return new String(buffer, 0, i, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					Logger.error(this, "Unable to get ELVIS misc. logging.", e);
				}
			}
		}
		return null;
	}

	@Override
	public boolean logMiscInfo(String tag, String data) {
		Checker.checkStringArgForNullOrEmpty("tag", tag);
		Checker.checkStringArgForNullOrEmpty("data", data);
		return elvisLogMiscInfo(_elvis, tag, data);
	}

	// grammar

	@Override
	public int addConstraint(String name, int minRepeat, int maxRepeat, boolean addToVocab, boolean addConsistencyArc) {
		if (_elvis != 0) {
			_dirty = true;
			return elvisAddConstraint(_elvis, name, minRepeat, maxRepeat, addToVocab, addConsistencyArc);
		} else {
			Logger.error(this, "addConstraint (" + name + "): native Elvis does not exist!");
			return ELVIS_INVALID_LANGUAGE;
		}
	}

	@Override
	public boolean deleteConstraint(String name) {
		if (_elvis != 0) {
			return (elvisDeleteConstraint(_elvis, name) == ELVIS_OK);
		} else {
			Logger.error(this, "deleteConstraint (" + name + "): native Elvis does not exist!");
			return false;
		}
	}

	@Override
	public boolean constraintExists(String name) {
		if (_elvis != 0) {
			return elvisConstraintExists(_elvis, name);
		} else {
			Logger.error(this, "constraintExists (" + name + "): native Elvis does not exist!");
			return false;
		}
	}

	@Override
	public boolean clearGrammar() {
		if (_elvis == 0) {
			Logger.error(this, "clearConstraints: native Elvis does not exist!");
			return false;
		}

		// On failure false is returned without changing _dirty.
		int status = elvisClearGrammar(_elvis);
		if (status == ELVIS_OK) {
			Logger.debug(this, "Cleared Elvis constraints.");
		} else {
			Logger.error(this, "Erroring Clearing Elvis constraints.");
			return false;
		}
		return true;
	}

	@Override
	public int addWordClass(WordSlot slot) {
		if (slot == null) {
			Logger.error(this, "addWordClass (): invalid WordSlot!");
			return ELVIS_INVALID_LANGUAGE;
		}

		String className = slot.getId();
		if (_elvis != 0) {
			boolean freezeRebuild = (slot.getRebuildType() == WordSlot.RebuildModes.WORDSLOT_REBUILD_FULL);
			int r = elvisAddWordClass(_elvis, className, slot.getType(), freezeRebuild);
			if (r == ELVIS_INVALID_LANGUAGE) {
				Logger.error(this, "Error adding word class to native Elvis: " + className + ".");
			}
			_dirty = true;
			return r;
		} else {
			Logger.error(this, "addWordClass (" + className + "): native Elvis does not exist!");
			return ELVIS_INVALID_LANGUAGE;
		}
	}

	@Override
	public int addWordClassMember(String className, Word member, boolean immediate) {
		if (_elvis == 0) {
			Logger.error(this, "addWordClassMembers (Class " + className + "): native Elvis does not exist!");
			return ELVIS_INVALID_LANGUAGE;
		}

		if (member == null) {
			Logger.error(this, "addWordClassMembers (Class " + className + "): word list is null!");
			return ELVIS_INVALID_LANGUAGE;
		}

		String surfaceForm = member.getSurfaceForm();
		String spokenForm = member.getSpokenForm();
		int userId = member.getUserId();
		// up to 10 pronunciations
		int status = elvisAddClassMember(_elvis, className, surfaceForm, spokenForm, userId, immediate, 10);

		if (status == ELVIS_NO_PRONUNCIATION) {
			Logger.warn(this, "No pronunciation found.  Cannot add member to word class (" + className + "): "
							+ surfaceForm + "," + spokenForm);
			return 1;
		} else if (status != ELVIS_OK) {
			Logger.error(this, "Could not add member to word class (" + className + "): " + surfaceForm + ","
							+ spokenForm);
			return ELVIS_INVALID_LANGUAGE;
		} else {
			return ELVIS_OK;
		}
	}

	@Override
	public boolean removeWordClassMember(String className, Word member) {
		if (_elvis == 0) {
			Logger.error(this, "removeWordClassMember (Class " + className + "): native Elvis does not exist!");
			return false;
		}

		if (member == null) {
			Logger.error(this, "removeWordClassMember (Class " + className + "): word is null!");
			return false;
		} else {
			return elvisRemoveClassMember(_elvis, className, member.getSurfaceForm());
		}
	}

	@Override
	public int addExternalPronunciation(Word word) {
		if (word == null) {
			Logger.error(this, "addExternalPronunciation (): invalid word!");
			return ELVIS_INVALID_LANGUAGE;
		}

		if (_elvis != 0) {
			_dirty = true;
			String writtenForm = word.getSurfaceForm();
			String spokenForm = word.getSpokenForm();
			int status = elvisAddExternalPronunciation(_elvis, writtenForm, spokenForm);
			if (status == ELVIS_NO_PRONUNCIATION) {
				Logger.warn(this, "addExternalPronunciation (" + word.toString() + "): no pronunciation found.");
				return 1;
			} else if (status != ELVIS_OK) {
				Logger.error(this, "addExternalPronunciation (" + word.toString() + "): native Elvis error.");
				return ELVIS_INVALID_LANGUAGE;
			} else {
				return ELVIS_OK;
			}
		} else {
			Logger.error(this, "addExternalPronunciation (" + word.toString() + "): native Elvis does not exist!");
			return ELVIS_INVALID_LANGUAGE;
		}
	}

	@Override
	public int addTransition(String name, String fromTag, String toTag, int weight) {
		if (_elvis == 0) {
			Logger.error(
					this,
					"Error adding transitions to constraint (" + name + "): " + fromTag + "," + toTag
					+ ": native Elvis does not exist.");
			return 1;
		}

		// A null tag means the constraint's start or end; for example addTransition("c", null,
		// "X", w) adds a transition from _CONSTRAINT_CLASS_START to class X.
		if (null == fromTag) {
			fromTag = "_CONSTRAINT_CLASS_START";
		}
		if (null == toTag) {
			toTag = "_CONSTRAINT_CLASS_END";
		}

		if (elvisAddTransition(_elvis, name, fromTag, toTag, weight) != ELVIS_OK) {
			Logger.error(this, "Error adding transitions to constraint (" + name + "): " + fromTag + "," + toTag);
			return 1;
		} else {
			return ELVIS_OK;
		}
	}

	@Override
	public ElvisResult getResult(Grammar grammar) {
		// get result from Elvis
		if (_elvis != 0) {
			ElvisNbestList nbestList = null;
			int resultListSize = elvisGetChoiceCount(_elvis);
			int gateConfidence = elvisGetGateConfidence(_elvis);
			if (resultListSize < 0) {
				Logger.error(this, "getResult: error retrieving choices.");
			} else if (resultListSize == 0) {
				Logger.debug(this, "getResult: no choices available.");
			} else if (resultListSize > 0) {
				Logger.debug(this, "getResult: " + resultListSize + " choices.");
				// iterate list and build result list
				ArrayList<NbestEntryJni> jniResultList = new ArrayList<NbestEntryJni>(resultListSize);
				// Stops at the first failed fetch; entries already added are kept, so with 5
				// choices and a failure at index 3, 3 entries are used.
				for (int i = 0; i < resultListSize; i++) {
					int s = elvisGetChoiceListEntry(_elvis, i, jniResultList);
					if (s != ELVIS_OK) {
						Logger.error(this, "elvis result error.");
						break;
					}
				}
				// create n-best based on jni result list
				ArrayList<ElvisNbestList.Entry> realResultList = new ArrayList<ElvisNbestList.Entry>(resultListSize);
				for (int i = 0; i < jniResultList.size(); i++) {
					realResultList.add(jniResultList.get(i).createRealEntry(grammar));
				}
				nbestList = new ElvisNbestList(realResultList);
			}

			// create result
			if (nbestList != null && !nbestList.isEmpty()) {
				// A plain recognition result, so all four wake-up timestamps are marked
				// unavailable and the status is NO_COMMAND.
				ElvisResult result = new ElvisResult(nbestList, gateConfidence, ElvisResult.WAKEUP_TIMESTAMP_UNAVAILABLE, ElvisResult.WAKEUP_TIMESTAMP_UNAVAILABLE, ElvisResult.WAKEUP_TIMESTAMP_UNAVAILABLE, ElvisResult.WAKEUP_TIMESTAMP_UNAVAILABLE, ElvisResult.WakeupStatus.NO_COMMAND, getMiscLogging());
				// apply filter
				result = new DefaultResultFilter().applyFilter(result);
				return result;
			} else {
				Logger.warn(this, "No nbest results.");
				return null;
			}
		} else {
			Logger.error(this, "getResult: native Elvis does not exist.");
			return null;
		}
	}

	@Override
	public ElvisResult getWakeupResult(boolean suppressFollowUp) {
		ElvisResult resultToReturn = null;
		if (_elvis != 0) {
			// create audio type
			AudioType atype = new AudioType(AudioType.Encoding.PCM_16, _samplingRate);
			// see status
			switch (_lastWakeupStatus) {
				case ELVIS_DONE: {
					// Offsets are counted back from _lastWakeupTimestamp: each timestamp is that
					// value minus atype.getDuration(offset), and an offset of -1 from the engine
					// leaves the timestamp at -1.
					int wakeupStartTime = elvisGetWakeupStartTime(_elvis, false);
					int wakeupEndTime = elvisGetWakeupEndTime(_elvis, false);
					// full trailer
					ArrayList<NbestEntryJni> jniResultList = new ArrayList<NbestEntryJni>(1);
					int s = elvisGetWakeupEntry(_elvis, jniResultList);

					// On failure the switch is left with a null result, which also clears the
					// stored previous result.
					if (s != ELVIS_OK || jniResultList.isEmpty()) {
						Logger.error(this, "elvis result error.");
						break;
					}

					long startTimestamp = -1;
					if (wakeupStartTime != -1) {
						startTimestamp = _lastWakeupTimestamp - atype.getDuration(wakeupStartTime);
					} else {
						Logger.error(this, "getWakeupResult: error retrieving wake-up start time.");
					}

					long endTimestamp = -1;
					if (wakeupEndTime != -1) {
						endTimestamp = _lastWakeupTimestamp - atype.getDuration(wakeupEndTime);
					} else {
						Logger.error(this, "getWakeupResult: error retrieving wake-up end time.");
					}

					// create real entry
					ElvisNbestList nbestList = new ElvisNbestList(jniResultList.get(0).createRealEntry(null));

					// create result
					resultToReturn = new ElvisResult(nbestList, ElvisResult.GATE_CONFIDENCE_UNAVAILABLE, startTimestamp, endTimestamp, ElvisResult.WAKEUP_TIMESTAMP_UNAVAILABLE, ElvisResult.WAKEUP_TIMESTAMP_UNAVAILABLE,
							(suppressFollowUp ? ElvisResult.WakeupStatus.MAYBE_COMMAND : ElvisResult.WakeupStatus.NO_COMMAND), getMiscLogging());
				}
					break;
				case WUW_COMMAND_STARTED:
					// wake-up command start
					if (_lastWakeupResult != null) {
						// The true argument asks for the command's time rather than the wake-up
						// phrase's; both wake-up timestamps are carried over from the previous
						// result.
						int wakeupCommandStartTime = elvisGetWakeupStartTime(_elvis, true);
						long commandStartTimestamp = -1;
						if (wakeupCommandStartTime != -1) {
							commandStartTimestamp = _lastWakeupTimestamp - atype.getDuration(wakeupCommandStartTime);
						} else {
							Logger.error(this, "getWakeupResult: error retrieving wake-up command start time.");
						}
						resultToReturn = new ElvisResult(_lastWakeupResult.getChoiceList(), _lastWakeupResult
								.getGateConfidence(), _lastWakeupResult.getWakeupStartTimestamp(),
								_lastWakeupResult.getWakeupEndTimestamp(), commandStartTimestamp, ElvisResult.WAKEUP_TIMESTAMP_UNAVAILABLE,
								ElvisResult.WakeupStatus.COMMAND_STARTED, getMiscLogging());
					}
					break;
				case WUW_COMMAND_ENDED:
					// wake-up command end
					if (_lastWakeupResult != null) {
						int wakeupEndTime = -1;
						long commandEndTimestamp = -1;
						// Keeps the three earlier timestamps and adds the command end.
						wakeupEndTime = elvisGetWakeupEndTime(_elvis, true);
						if (wakeupEndTime != -1) {
							commandEndTimestamp = _lastWakeupTimestamp - atype.getDuration(wakeupEndTime);
						} else {
							Logger.error(this, "getWakeupResult: error retrieving wake-up command end time.");
						}
						resultToReturn = new ElvisResult(_lastWakeupResult.getChoiceList(), _lastWakeupResult
								.getGateConfidence(), _lastWakeupResult.getWakeupStartTimestamp(),
								_lastWakeupResult.getWakeupEndTimestamp(), _lastWakeupResult.getWakeupCommandStartTimestamp(),
								commandEndTimestamp, ElvisResult.WakeupStatus.COMMAND_ENDED, getMiscLogging());
					}
					break;
				case WUW_COMMAND_TIMEOUT:
					// reuse all timestamps of the last result
					if (_lastWakeupResult != null) {
						resultToReturn = new ElvisResult(_lastWakeupResult.getChoiceList(), _lastWakeupResult
								.getGateConfidence(), _lastWakeupResult.getWakeupStartTimestamp(),
								_lastWakeupResult.getWakeupEndTimestamp(), _lastWakeupResult.getWakeupCommandStartTimestamp(),
								_lastWakeupResult.getWakeupCommandEndTimestamp(), ElvisResult.WakeupStatus.NO_COMMAND, getMiscLogging());
					}
					break;
				// Any other status, such as ongoing detection, returns null; since the null is
				// also stored, a later command state finds no previous result and returns null
				// too.
				default:
					break;
			}
		} else {
			Logger.error(this, "getWakeupResult: native Elvis does not exist.");
			return null;
		}
		// save latest result
		_lastWakeupResult = resultToReturn;
		return resultToReturn;
	}

	@Override
	public int[] createBlob(List<String> phrases, int levels, int confusability_requested, boolean no_pronunciation,
			int speech_analysis) {

		if (_elvis == 0) {
			Logger.error(this, "createBlob: native Elvis does not exist.");
			return null;
		}

		if (phrases == null || phrases.isEmpty()) {
			Logger.error(this, "createBlob: empty phrase list.");
			return null;
		}

		String[] expressions = new String[phrases.size()];
		int i = 0;
		Logger.debug(this, "createBlob with following phrases:");
		for (String c : phrases) {
			expressions[i] = c;
			Logger.debug(this, "Phrase [" + i + "]: " + expressions[i]);
			i++;
		}

		return elvisCreateBlob(_elvis, expressions, levels, confusability_requested, no_pronunciation ? 1 : 0,
				speech_analysis);
	}

	@Override
	public int setTargetCPU(String cpu) {
		if (_elvis == 0) {
			Logger.error(this, "setTargetCPU: native Elvis does not exist.");
			return -1;
		}
		return elvisSetTargetCPU(_elvis, cpu);
	}

	@Override
	public int forgetBlob() {
		if (_elvis == 0) {
			Logger.error(this, "forgetBlob: native Elvis does not exist.");
			return -1;
		}
		return elvisForgetBlob(_elvis);
	}

	@Override
	public boolean checkWakeupPhrase(String phrase) {
		if (_elvis == 0) {
			Logger.error(this, "Error checking wakeup phrase: native Elvis does not exist.");
			return false;
		}
		return elvisCheckWakeupPhrase(_elvis, phrase);
	}

	@Override
	public int evaluateWakeupPhrase(String phrase) {
		if (_elvis == 0) {
			Logger.error(this, "evaluateWakeupPhrase: native Elvis does not exist.");
			return -1;
		}
		return elvisEvaluateWakeupPhrase(_elvis, phrase);
	}

	@Override
	public void releaseUnusedMemory() {
		if (_elvis == 0) {
			Logger.error(this, "Error releasing unused memory: native Elvis does not exist.");
			return;
		}
		elvisReleaseUnusedMemory(_elvis);
	}

	@Override
	public void enableElvisVerboseLogging(boolean enable) {
		elvisEnableVerboseLogging(enable);
	}

	@Override
	public boolean enableElvisRecognitionLogging(String logPathPattern, int maxStoredTailLogs, String id) {
		if (_elvis == 0) {
			Logger.error(this, "Error enabling recognition logging: native Elvis does not exist.");
			return false;
		}
		return (elvisEnableRecognitionLogging(_elvis, logPathPattern, maxStoredTailLogs, id) == ELVIS_OK);
	}

	@Override
	public int getElvisRecognitionLoggingStatus() {
		if (_elvis == 0) {
			Logger.error(this, "Error getting logging status: native Elvis does not exist.");
			return ELVIS_ARGUMENT_ERROR;
		}
		return elvisGetRecognitionLoggingStatus(_elvis);
	}

	@Override
	public boolean copyElvisRecognitionLogs(String logFolderPath, String id) {
		// ++++ PSA ++++
		String uttName = "elvisdump.psa";
		String logPsaFileRelativePath = id + uttName;
		String logPsaFileAbsolutePath = logFolderPath + File.separator + logPsaFileRelativePath;
		// ++++ RPR ++++
		uttName = "elvisdump.rpr";
		String logRprFileRelativePath = id + uttName;
		String logRprFileAbsolutePath = logFolderPath + File.separator + logRprFileRelativePath;
		// ++++ UTT ++++
		uttName = "elvisdump.utt";
		String logUttFileRelativePath = id + uttName;
		String logUttFileAbsolutePath = logFolderPath + File.separator + logUttFileRelativePath;
		// ++++ SPH ++++
		uttName = "elvisdump.sph";
		String logAppSphFileRelativePath = id + uttName;
		String logAppSphFileAbsolutePath = logFolderPath + File.separator + logAppSphFileRelativePath;
		// Make sure destination folder exists
		File dstFolder = new File(logFolderPath);
		if (!dstFolder.exists()) {
			// mkdir creates only the last path level, so the parent folder must already exist.
			if (!dstFolder.mkdir()) {
				Logger.error(this, "Destination folder cannot be created.");
				return false;
			}
		} else if (!dstFolder.isDirectory()) {
			Logger.error(this, "Destination folder is not a valid directory.");
			return false;
		}
		// PSA File
		if (copyFileToAbsoluteLocation(logPsaFileRelativePath, logPsaFileAbsolutePath)) {
			// RPR File
			if (copyFileToAbsoluteLocation(logRprFileRelativePath, logRprFileAbsolutePath)) {
				// UTT File
				if (copyFileToAbsoluteLocation(logUttFileRelativePath, logUttFileAbsolutePath)) {
					// APP SPH File
					if (copyFileToAbsoluteLocation(logAppSphFileRelativePath, logAppSphFileAbsolutePath)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	// UTILITIES
	private boolean copyFileToAbsoluteLocation(String srcFilePath, String dstFilePath) {
		FileInputStream inFilePsa = null;
		FileOutputStream outFilePsa = null;
		File filePsa;
		String errorMsg;
		// Internal private read
		inFilePsa = _fileManager.openFileForReading(srcFilePath);
		// Check if file opened
		if (inFilePsa == null) {
			Logger.error(this, "Unable to read file:" + srcFilePath);
			return false;
		}

		try {
			// Output file
			filePsa = new File(dstFilePath);
			// Creation of the resource
			if (filePsa.exists()) {
				if (!filePsa.delete()) {
					Logger.error(this, "Can't delete file: " + dstFilePath);
					inFilePsa.close();
					inFilePsa = null;
					return false;
				}
			}
			if (filePsa.createNewFile()) {
				outFilePsa = new FileOutputStream(filePsa);
			} else {
				Logger.error(this, "Could not create log output file:" + dstFilePath);
				inFilePsa.close();
				inFilePsa = null;
				return false;
			}
			// Copy the bits from instream to outstream
			byte[] buf = new byte[1024];
			int len;
			// read returns -1 only at end of stream; each chunk of up to 1024 bytes is written
			// with its actual length.
			while (-1 < (len = inFilePsa.read(buf))) {
				outFilePsa.write(buf, 0, len);
			}
			inFilePsa.close();
			inFilePsa = null;
			outFilePsa.close();
			outFilePsa = null;
		} catch (IOException e) {
			errorMsg = e.toString();
			Logger.error(this, "Error copying file:" + errorMsg);
			// Make sure the files are closed
			if (inFilePsa != null) {
				try {
					inFilePsa.close();
				} catch (IOException e1) {
					errorMsg = e1.toString();
					Logger.error(this, "Error closing file:" + errorMsg);
				}
			}
			if (outFilePsa != null) {
				try {
					outFilePsa.close();
				} catch (IOException e1) {
					errorMsg = e1.toString();
					Logger.error(this, "Error closing file:" + errorMsg);
				}
			}
			// Return false in case of error
			return false;
		}
		// Return true if all went well during the copy
		return true;
	}

	/**
	 * Returns the parsed parameters, or null when the native call returns anything other than
	 * ELVIS_OK; createElvis treats null as a missing bin file.
	 */
	static BinFileParametersJni getBinFileParameters(FileManager fileManager, String binFileName) {
		BinFileParametersJni params = new BinFileParametersJni();
		int r = NativeElvisImpl.elvisGetParamsFromBinFile(fileManager, binFileName, params);
		if (r != ELVIS_OK) {
			return null;
		} else {
			return params;
		}
	}

}
