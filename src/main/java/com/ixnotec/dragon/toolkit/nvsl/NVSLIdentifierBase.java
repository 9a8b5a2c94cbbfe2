/*
 * Runs speaker enrollment, adaptation, identification and language detection on a native engine,
 * and stores speaker groups as JSON files. Public calls check state and arguments on the caller's
 * thread. They post engine and file work to a worker handler, and post listener callbacks back
 * through a main-thread handler. Only one Identification is current at a time: each start call
 * cancels the previous one first, and late callbacks from a replaced instance are dropped by an
 * identity check against _currentIdentification. Enrollment runs in stages: an audio check records
 * and validates a segment, TD mode then adds a consistency check, and the native enrollment or
 * adaptation comes last. Audio arrives from an AudioSource into the Identification's queue, and
 * the engine pulls it in slices of the size it asks for.
 */
package com.ixnotec.dragon.toolkit.nvsl;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSink;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.sources.BurstFileRecorderSource;
import com.ixnotec.dragon.toolkit.oem.api.Factory;
import com.ixnotec.dragon.toolkit.oem.api.FileManager;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;
import com.ixnotec.dragon.toolkit.util.JSONUtils;
import com.ixnotec.dragon.toolkit.util.internal.Pair;
import com.ixnotec.dragon.toolkit.util.internal.ThreadUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Shared engine logic for identifier implementations. A subclass must provide
 * getWorkerThreadHandler, which is used when the constructor receives no handler.
 */
abstract class NVSLIdentifierBase extends NVSLIdentifier {

    /**
     * Chosen once in initialize from config.isTIMode(). After a successful audio check, TI_MODE
     * goes straight to enrollment, while TD_MODE runs a consistency check first.
     */
    private enum EnrollmentMode {TI_MODE, TD_MODE}

    /**
     * Audio-check limits copied from NVSLConfig in initialize. startAudioCheck compares them with
     * the engine's final signal update in a fixed order: audio length, speech length, SNR, speech
     * level, then saturation. The first bound that fails decides the reported error.
     */
    private class AudioBounds {
        final float minAudioLength;
        final float maxAudioLength;
        final float minSpeechLength;
        final float maxSpeechLength;
        final float audioNoisyThreshold;
        final float audioSoftThreshold;
        final float audioLoudThreshold;

        AudioBounds(float minAudioLength, float maxAudioLength, float minSpeechLength, float maxSpeechLength,
                    float audioNoisyThreshold, float audioSoftThreshold, float audioLoudThreshold) {
            this.minAudioLength = minAudioLength;
            this.maxAudioLength = maxAudioLength;
            this.minSpeechLength = minSpeechLength;
            this.maxSpeechLength = maxSpeechLength;
            this.audioNoisyThreshold = audioNoisyThreshold;
            this.audioSoftThreshold = audioSoftThreshold;
            this.audioLoudThreshold = audioLoudThreshold;
        }
    }

    /**
     * Resolves every relative path used here (groups, segments, voiceprints, noise files), and is
     * passed to the native wrapper and to file recorder sources.
     */
    private final FileManager _fileManager;
    /**
     * Wraps the native engine. Start, create and destroy calls are posted to the worker handler,
     * but cancel() is called directly from whichever thread stops an Identification.
     */
    private final NativeNVSL _nativeNVSL;

    /**
     * Created here rather than supplied. Every listener callback and every connect or disconnect
     * of an audio source is posted through it.
     */
    private final NMTHandler _mainThreadHandler;
    /**
     * Runs native start calls and group file I/O. It comes from the constructor argument, or from
     * the subclass hook when that argument is null.
     */
    private final NMTHandler _workerThreadHandler;

    /**
     * Set by createGroup and by group-based identification, and cleared by a successful
     * deleteGroup. When set, its id plus File.separator prefixes every segment, noise dump and
     * voiceprint path written during enrollment.
     */
    private NVSLGroup _currentGroup;
    /**
     * The only operation allowed to deliver results. handleError, handleResult and
     * handleAdaptationStep null it out when they finish an operation.
     */
    private Identification _currentIdentification;

    /**
     * Set on the worker thread, and only when createNVSL returned true. release calls destroyNVSL
     * only if it is set.
     */
    private boolean _isNVSLCreated;
    /**
     * Set at once in initialize, before native creation finishes, so start calls pass the state
     * check even while creation is still pending.
     */
    private boolean _isInitialized;
    /**
     * Set at once when releasing an identifier that was never initialized. Otherwise it is set on
     * the worker thread after the native destroy.
     */
    private boolean _isReleased;
    private boolean _isLangIDSupported;
    private EnrollmentMode _eMode;
    private String _confSetName;
    private AudioBounds _audioCheckBounds;

    /**
     * Builds the native wrapper from the given FileManager. A null handler makes the identifier
     * ask the subclass for its worker handler.
     */
    NVSLIdentifierBase(FileManager fm, NMTHandler handler) {
        this._fileManager = fm;
        this._nativeNVSL = new NativeNVSLImpl(this._fileManager);

        this._mainThreadHandler = Factory.createNMTHandler();
        if (handler == null) {
            this._workerThreadHandler = this.getWorkerThreadHandler();
        } else {
            this._workerThreadHandler = handler;
        }
    }

    /**
     * Enables verbose logging in the native engine.
     *
     * @param value - true/false
     */
    @Override
    public void enableVerboseAndroidLogging(boolean value) {
        // Passed straight to the native wrapper with no state checks, so it works before
        // initialize and after release.
        _nativeNVSL.enableVoconVerboseLogging(value);
    }

    /**
     * Copies every config value into fields on the caller's thread, then creates the native engine
     * on the worker. The optional listener learns on the main handler whether creation succeeded.
     */
    @Override
    public void initialize(final NVSLConfig config, final NVSLIdentifier.InitializeListener listener) {
        Checker.checkState(this, !this._isReleased);
        Checker.checkState(this, !this._isInitialized, "Already initialized");
        Checker.checkArgForNull("config", config);

        // Flagged before the work is posted, so a second initialize call is rejected even while
        // the first creation is still running.
        this._isInitialized = true;
        this._isLangIDSupported = config.isLangID();
        this._eMode = config.isTIMode() ? EnrollmentMode.TI_MODE : EnrollmentMode.TD_MODE;
        this._confSetName = config.getConfSetName();
        this._audioCheckBounds = new AudioBounds(config.getMinAudioLength(), config.getMaxAudioLength(),
                config.getMinSpeechLength(), config.getMaxSpeechLength(), config.getAudioNoisyThreshold(),
                config.getAudioSoftThreshold(), config.getAudioLoudThreshold());
        // The native creation runs on the worker. Its outcome is known only to the listener and to
        // _isNVSLCreated.
        this._workerThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                final boolean success = NVSLIdentifierBase.this._nativeNVSL.createNVSL(config);
                if (success) {
                    NVSLIdentifierBase.this._isNVSLCreated = true;
                }

                // The single-argument overload passes null here, so the caller gets no notice of
                // failure.
                if (listener != null) {
                    NVSLIdentifierBase.this._mainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onLoaded(NVSLIdentifierBase.this, success);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void initialize(final NVSLConfig config) {
        this.initialize(config, null);
    }

    /**
     * Tears down the native engine if it was created. The listener is told when that is done.
     */
    @Override
    public void release(final NVSLIdentifier.ReleaseListener listener) {
        Checker.checkState(this, !this._isReleased);

        // With no initialize there is no engine to destroy. The release finishes here, and the
        // listener is called on the caller's thread, not through the main handler.
        if (!this._isInitialized) {
            this._isReleased = true;
            if (listener != null) {
                listener.onReleased(this);
            }
            return;
        }
        this._workerThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // Destroy is skipped when creation failed, but the object is still marked
                // released.
                if (NVSLIdentifierBase.this._isNVSLCreated) {
                    NVSLIdentifierBase.this._nativeNVSL.destroyNVSL();
                }
                NVSLIdentifierBase.this._isNVSLCreated = false;
                NVSLIdentifierBase.this._isReleased = true;

                if (listener != null) {
                    NVSLIdentifierBase.this._mainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onReleased(NVSLIdentifierBase.this);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void release() {
        this.release(null);
    }

    @Override
    public void stopListening() {
        // Ends the current operation gently. stop(false) leaves the engine running, so it finishes
        // with the audio already queued and can still produce a result.
        Checker.checkState(this, !this._isReleased);
        Checker.checkState(this, this._isInitialized);

        // With no current operation there is nothing to stop, and no error is raised.
        if (this._currentIdentification != null) {
            this._currentIdentification.stop(false);
        }
    }

    @Override
    public void cancel() {
        // Unlike stopListening, this cancels the native engine and reports CANCELED to the current
        // listener.
        Checker.checkState(this, !this._isReleased);
        Checker.checkState(this, this._isInitialized);

        this.terminateCurrentIdentification();
    }

    @Override
    public void startEnrollment(AudioSource<AudioChunk> audioSource, NVSLVoiceprint voiceprint,
                                NVSLIdentifier.SignalListener signalListener, NVSLIdentifier.EnrollmentListener listener) {
        // Uses a default EnrollParam, whose noisy-file list decides whether noise mixing happens
        // in startEnrolling.
        this.startEnrollment(audioSource, voiceprint, new EnrollParam.Builder().build(), signalListener, listener);
    }

    @Override
    public void startEnrollment(AudioSource<AudioChunk> audioSource, NVSLVoiceprint voiceprint,
                                EnrollParam enrollParam, NVSLIdentifier.SignalListener signalListener,
                                NVSLIdentifier.EnrollmentListener listener) {
        Checker.checkArgForNull("audioSource", audioSource);
        // Only 8 kHz or 16 kHz PCM sources are accepted. Every start method repeats this check.
        Checker.checkArgForCondition("audioSource", "a supported audio type",
                audioSource.getAudioType().equals(AudioType.PCM_8k) || audioSource.getAudioType().equals(AudioType.PCM_16k));
        Checker.checkArgForNull("voiceprint", voiceprint);
        Checker.checkArgForNull("enrollParam", enrollParam);
        Checker.checkState(this, !this._isReleased);
        Checker.checkState(this, this._isInitialized);

        // Any running operation is cancelled first, so its listener gets a CANCELED error before
        // the new operation takes over _currentIdentification.
        this.cancel();

        // No result listener is given. startEnrolling sets _isAdaptation, so errors go to the
        // enrollment listener.
        this._currentIdentification = new Identification(null, signalListener, listener);
        this._currentIdentification.startEnrolling(audioSource, voiceprint, enrollParam);
    }

    @Override
    public void startAdaptation(AudioSource<AudioChunk> audioSource, NVSLVoiceprint voiceprint,
                                NVSLIdentifier.SignalListener signalListener, NVSLIdentifier.EnrollmentListener listener) {
        Checker.checkArgForNull("audioSource", audioSource);
        Checker.checkArgForCondition("audioSource", "a supported audio type",
                audioSource.getAudioType().equals(AudioType.PCM_8k) || audioSource.getAudioType().equals(AudioType.PCM_16k));
        Checker.checkArgForNull("voiceprint", voiceprint);
        Checker.checkState(this, !this._isReleased);
        Checker.checkState(this, this._isInitialized);

        this.cancel();

        // Same wiring as enrollment. The voiceprint's adaptation flag, set in startAdaptation,
        // later picks the native adapt call.
        this._currentIdentification = new Identification(null, signalListener, listener);
        this._currentIdentification.startAdaptation(audioSource, voiceprint);
    }

    @Override
    public void startIdentification(AudioSource<AudioChunk> audioSource, List<NVSLVoiceprint> voiceprints,
                                    NVSLIdentifier.SignalListener signalListener, NVSLIdentifier.ResultListener listener) {
        this.startIdentification(audioSource, voiceprints, new IdentifyParam.Builder().build(), signalListener, listener);
    }

    @Override
    public void startIdentification(AudioSource<AudioChunk> audioSource, NVSLGroup group,
                                    NVSLIdentifier.SignalListener signalListener, NVSLIdentifier.ResultListener listener) {
        this.startIdentification(audioSource, group, new IdentifyParam.Builder().build(), signalListener, listener);
    }

    @Override
    public void startIdentification(AudioSource<AudioChunk> audioSource, List<NVSLVoiceprint> voiceprints,
                                    IdentifyParam identifyParam, NVSLIdentifier.SignalListener signalListener,
                                    NVSLIdentifier.ResultListener listener) {
        Checker.checkArgForNull("audioSource", audioSource);
        Checker.checkArgForCondition("audioSource", "a supported audio type",
                audioSource.getAudioType().equals(AudioType.PCM_8k) || audioSource.getAudioType().equals(AudioType.PCM_16k));
        Checker.checkArgForNull("voiceprints", voiceprints);
        Checker.checkArgForNull("identifyParam", identifyParam);
        Checker.checkArgForNull("resultListener", listener);
        Checker.checkState(this, !this._isReleased);
        Checker.checkState(this, this._isInitialized);

        this.cancel();

        // No enrollment listener is given, and _isAdaptation stays false, so handleError reports
        // to this result listener.
        this._currentIdentification = new Identification(listener, signalListener, null);
        this._currentIdentification.startIdentifying(audioSource, voiceprints, identifyParam, false);
    }

    @Override
    public void startIdentification(AudioSource<AudioChunk> audioSource, NVSLGroup group, IdentifyParam identifyParam,
                                    NVSLIdentifier.SignalListener signalListener, NVSLIdentifier.ResultListener listener) {
        Checker.checkArgForNull("audioSource", audioSource);
        Checker.checkArgForCondition("audioSource", "a supported audio type",
                audioSource.getAudioType().equals(AudioType.PCM_8k) || audioSource.getAudioType().equals(AudioType.PCM_16k));
        Checker.checkArgForNull("group", group);
        Checker.checkArgForNull("identifyParam", identifyParam);
        Checker.checkArgForNull("resultListener", listener);
        Checker.checkState(this, !this._isReleased);
        Checker.checkState(this, this._isInitialized);

        this.cancel();

        this._currentIdentification = new Identification(listener, signalListener, null);
        // Flattens all voiceprints of all speakers in the group. If the group has no voiceprints
        // the list is empty, and startIdentifying then loads every file matching its .svm pattern
        // instead.
        List<NVSLVoiceprint> voiceprints = new ArrayList<NVSLVoiceprint>();
        for (NVSLSpeaker speaker : group.getSpeakers()) {
            for (NVSLVoiceprint vp : speaker.getVoiceprints()) {
                voiceprints.add(vp);
            }
        }
        // Remembered so that later enrollments write their files under this group's directory.
        this._currentGroup = group;
        this._currentIdentification.startIdentifying(audioSource, voiceprints, identifyParam, false);
    }

    @Override
    public void startLanguageDetection(AudioSource<AudioChunk> audioSource,
                                   NVSLIdentifier.SignalListener signalListener, NVSLIdentifier.ResultListener listener) {
        Checker.checkArgForNull("audioSource", audioSource);
        Checker.checkArgForCondition("audioSource", "a supported audio type",
                audioSource.getAudioType().equals(AudioType.PCM_8k) || audioSource.getAudioType().equals(AudioType.PCM_16k));
        Checker.checkArgForNull("resultListener", listener);
        Checker.checkState(this, !this._isReleased);
        Checker.checkState(this, this._isInitialized);

        this.cancel();

        this._currentIdentification = new Identification(listener, signalListener, null);
        // The language-detection branch of startIdentifying never reads the voiceprint list or the
        // params, so nulls are passed.
        this._currentIdentification.startIdentifying(audioSource, null, null, true);
    }

    /**
     * Cancels the current operation, if there is one. cancel() reaches handleError, which clears
     * _currentIdentification before calling onError. If that callback starts a new operation, the
     * identity check below leaves the new one in place.
     */
    private void terminateCurrentIdentification() {
        if (this._currentIdentification != null) {
           Identification identification = this._currentIdentification;
           this._currentIdentification.cancel();

            if (identification == this._currentIdentification) {
                this._currentIdentification = null;
            }
        }
    }

    @Override
    public void createGroup(final String groupId, final NVSLIdentifier.GroupListener listener) {
        // Runs on the worker. It loads "<id>/<id>.json" if it exists, or else creates an empty
        // group and its directory. For id "team" with '/' as separator, the file read is
        // "team/team.json".
        Checker.checkStringArgForNullOrEmpty("groupId", groupId);

        this._workerThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                NVSLGroup group;
                final String groupDir = groupId + File.separator;
                final String groupFileName = groupDir + groupId + ".json";
                // The JSON file decides between loading and creating. A directory with no JSON
                // file counts as a new group.
                if (NVSLIdentifierBase.this._fileManager.exists(groupFileName)) {
                    // A null stream or any read or parse exception leaves group null, and the
                    // listener then gets a placeholder and false.
                    FileInputStream stream = NVSLIdentifierBase.this._fileManager.openFileForReading(groupFileName);
                    if (stream != null) {
                        try {
                            JSONObject jsonObject = JSONUtils.readFromStream(stream);

                            stream.close();

                            group = NVSLGroup.createFromJSON(jsonObject);
                        } catch (Exception ex) {
                            Logger.error(this, "Error reading NVSL group meta file", ex);
                            group = null;
                        }
                    } else {
                        group = null;
                    }
                } else {
                    group = new NVSLGroup(groupId);
                    // Only the directory is made here. The JSON file appears only when saveGroup
                    // writes it.
                    NVSLIdentifierBase.this._fileManager.createDir(group.getGroupId());
                }

                if (group != null) {
                    // Set on the worker thread, so later enrollments use this group's directory as
                    // their output prefix.
                    NVSLIdentifierBase.this._currentGroup = group;
                    final NVSLGroup loadedGroup = group;

                    if (listener != null) {
                        NVSLIdentifierBase.this._mainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onDone(loadedGroup, true);
                            }
                        });
                    }
                } else {
                    // A failed load still hands the listener a group, an empty one with the
                    // requested id, together with false.
                    final NVSLGroup tempGroup = new NVSLGroup(groupId);
                    if (listener != null) {
                        NVSLIdentifierBase.this._mainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onDone(tempGroup, false);
                            }
                        });
                    }
                }
            }
        });
    }

    @Override
    public void deleteGroup(final NVSLGroup group, final NVSLIdentifier.GroupListener listener) {
        // Speaker removal runs at once on the caller's thread. Only the group file and directory
        // removal are posted to the worker.
        Checker.checkArgForNull("group", group);

        group.removeAllSpeakers(this._fileManager);

        this._workerThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                final String groupDir = group.getGroupId() + File.separator;
                final String groupFileName = groupDir + group.getGroupId() + ".json";
                // The result of deleting the JSON file is not checked. Success depends only on
                // deleteDir below.
                if (NVSLIdentifierBase.this._fileManager.exists(groupFileName)) {
                    NVSLIdentifierBase.this._fileManager.delete(groupFileName);
                }

                // The group is cleared as current only on success, and on the main handler, so a
                // failed delete leaves it in use.
                boolean deleted = NVSLIdentifierBase.this._fileManager.deleteDir(group.getGroupId());
                if (deleted) {
                    NVSLIdentifierBase.this._mainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (NVSLIdentifierBase.this._currentGroup == group) {
                                NVSLIdentifierBase.this._currentGroup = null;
                            }
                            if (listener != null) {
                                listener.onDone(group, true);
                            }
                        }
                    });
                } else {
                    if (listener != null) {
                        NVSLIdentifierBase.this._mainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onDone(group, false);
                            }
                        });
                    }
                }
            }
        });
    }

    @Override
    public void saveGroup(final NVSLGroup group, final NVSLIdentifier.GroupListener listener) {
        // Serializes group.toJSON() into "<id>/<id>.json" on the worker, replacing the file's
        // contents. The listener gets true only if both writing and closing finished without an
        // exception.
        Checker.checkArgForNull("group", group);
        this._workerThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                final String groupDir = group.getGroupId() + File.separator;
                final String groupFileName = groupDir + group.getGroupId() + ".json";
                FileOutputStream stream = NVSLIdentifierBase.this._fileManager.openFileForWriting(groupFileName);
                boolean saved = false;
                // A null stream from the file manager skips the write, and the listener is told
                // false.
                if (stream != null) {
                    try {
                        final JSONObject jsonObject = group.toJSON();
                        JSONUtils.saveToStream(jsonObject, stream);
                        stream.close();
                        saved = true;
                    } catch (Exception ex) {
                        Logger.error(this, "Error saving NVSL group", ex);
                    }
                }

                if (saved) {
                    if (listener != null) {
                        NVSLIdentifierBase.this._mainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onDone(group, true);
                            }
                        });
                    }
                } else {
                    if (listener != null) {
                        NVSLIdentifierBase.this._mainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onDone(group, false);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Links the enrollment stages. startAudioCheck calls onAudioCheckComplete and
     * startConsistencyCheck calls onConsistencyCheckComplete, both through the main handler.
     */
    private interface NVSLInnerListener {
        void onAudioCheckComplete(NVSLVoiceprint voiceprint, Pair<String, String> pair);

        void onConsistencyCheckComplete(NVSLVoiceprint voiceprint, Pair<String, String> pair);
    }

    /**
     * Noise-mixing inputs for the native audio check. rand picks the noise file in startEnrolling
     * and is also passed to the engine. audioNoiseDumpFile is where the mixed audio is written.
     */
    private class NoiseSumParam {
        final String noisyFilename;
        final int rand;
        final int degradationLevel;
        final String audioNoiseDumpFile;


        NoiseSumParam(String noisyFilename, int rand, int degradationLevel, String audioNoiseDumpFile) {
            this.noisyFilename = noisyFilename;
            this.rand = rand;
            this.degradationLevel = degradationLevel;
            this.audioNoiseDumpFile = audioNoiseDumpFile;
        }
    }

    /**
     * One enrollment, adaptation, identification or language-detection run. As an AudioSink it
     * queues chunks from the connected source. The native engine pulls them through
     * onGetAudioChunk, which waits in poll and slices with getNextAudioChunk. The handle* methods
     * deliver the outcome only while this instance is still current.
     */
    private class Identification extends AudioSink<AudioChunk> {
        /**
         * Filled by chunksAvailable and drained by native pulls on another thread.
         * LinkedBlockingQueue makes these concurrent offers and removals safe.
         */
        private final LinkedBlockingQueue<AudioChunk> _audioQueue;

        /**
         * Decides whether handleError reports to the enrollment listener or to the result
         * listener. startEnrolling and startAdaptation both set it to true.
         */
        private boolean _isAdaptation = false;
        /**
         * Nulled after a final result or an error, so each listener gets at most one closing
         * callback from this instance.
         */
        private NVSLIdentifier.ResultListener _resultListener;
        private final NVSLIdentifier.SignalListener _signalListener;
        private NVSLIdentifier.EnrollmentListener _enrollmentListener;

        /**
         * Cleared by stop, which ends poll's wait. resetToStart sets it again when a stage begins.
         */
        private boolean _started;
        /**
         * The chunk being sliced. _currentAudioChunkOffset counts the samples already handed to
         * the engine.
         */
        private AudioChunk _currentAudioChunk;
        private int _currentAudioChunkOffset;
        /**
         * Replays a stored audio file into this sink when the engine asks for it during enrollment
         * or a consistency check. It is stopped and cleared when the engine stops pulling or
         * cancels.
         */
        private BurstFileRecorderSource _fileAudioSource;

        /**
         * Stays -1 unless the final signal update of an audio check breaks a bound.
         * startAudioCheck tests it with > 0.
         */
        private int _errCode = -1;

        /**
         * Moves the enrollment pipeline forward on the main handler, but only while this
         * Identification is still current.
         */
        NVSLInnerListener _innerListener = new NVSLInnerListener() {
            @Override
            public void onAudioCheckComplete(final NVSLVoiceprint voiceprint, Pair<String, String> audioFilePair) {
                if (Identification.this == NVSLIdentifierBase.this._currentIdentification) {
                    if (NVSLIdentifierBase.this._eMode == EnrollmentMode.TI_MODE) { //TI
                        //delete old audio seg files and add new file path to current voiceprint
                        voiceprint.clearAllAudioSegs(NVSLIdentifierBase.this._fileManager);
                        // The pair's second element is the noise dump path, or null when no noise
                        // was mixed.
                        voiceprint.addAudioSegFile(audioFilePair, voiceprint.audioType);
                        NVSLIdentifierBase.this._currentIdentification.startEnrollingInternal(voiceprint, voiceprint.isAdaptation());
                    } else { //TD
                        // TD mode compares the new recording with the latest stored segment before
                        // enrolling.
                        NVSLIdentifierBase.this._currentIdentification.startConsistencyCheck(voiceprint, audioFilePair, _innerListener);
                    }
                } else {
                    // This reaches a listener only if handleError or handleAdaptationStep has not
                    // already cleared it.
                    if (_enrollmentListener != null) {
                        _enrollmentListener.onError(new NVSLError(NVSLError.Reason.AUDIO_CHECK_ERROR));
                    }
                }
            }

            @Override
            public void onConsistencyCheckComplete(NVSLVoiceprint voiceprint, Pair<String, String> audioFilePair) {
                // The segment is added before the staleness check, so a replaced instance still
                // adds its checked file to the voiceprint.
                voiceprint.addAudioSegFile(audioFilePair, voiceprint.audioType);
                Logger.debug(this, "audio consistency check ok, file: [" + audioFilePair + "] added to voiceprint");

                if (Identification.this == NVSLIdentifierBase.this._currentIdentification) {
                    NVSLIdentifierBase.this._currentIdentification.startEnrollingInternal(voiceprint, voiceprint.isAdaptation());
                } else {
                    if (_enrollmentListener != null) {
                        _enrollmentListener.onError(new NVSLError(9));

                    }
                }
            }
        };

        Identification(NVSLIdentifier.ResultListener listener, NVSLIdentifier.SignalListener signalListener,
                       NVSLIdentifier.EnrollmentListener enrollListener) {
            // Starts with no connected source. Each stage attaches one through connectAudioSource.
            super(null);

            this._resultListener = listener;
            this._signalListener = signalListener;
            this._enrollmentListener = enrollListener;
            this._audioQueue = new LinkedBlockingQueue<AudioChunk>();
        }

        /**
         * Re-arms polling and drops any partly used or queued audio. It is called when each stage
         * starts, and again when the engine starts pulling from a file, so leftover live audio
         * never mixes into replayed file audio.
         */
        void resetToStart() {
            this._started = true;
            this._audioQueue.clear();
            this._currentAudioChunk = null;
            this._currentAudioChunkOffset = 0;
        }

        void startIdentifying(final AudioSource<AudioChunk> audioSource, final List<NVSLVoiceprint> voiceprints,
                              final IdentifyParam identifyParam, final boolean isLangID) {
            // The check happens before any audio is connected, so the failure reaches the result
            // listener at once, on the caller's thread.
            if (isLangID && !NVSLIdentifierBase.this._isLangIDSupported) {
                this.handleError(new NVSLError(NVSLError.Reason.LANGID_NOT_SUPPORTED));
                return;
            }

            // The source is connected before the native start is posted, so chunks that arrive
            // meanwhile are queued and not lost.
            this.resetToStart();
            this.connectAudioSource(audioSource);

            NVSLIdentifierBase.this._workerThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    NativeNVSL.NVSLAudioListener audioListener = new NativeNVSL.NVSLAudioListener() {
                        @Override
                        public void onStartAudioPull(String tempFileName) {}
                        @Override
                        public void onStopAudioPull(String tempFileName) {
                            // When the engine stops pulling, the sink is detached on the main
                            // handler. The Identification stays current until a result or error
                            // arrives.
                            Identification.this._mainThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Identification.this.disconnectAudioSource();
                                }
                            });
                        }
                        @Override
                        public void onSignalUpdate(AudioInfoJni audioInfoJni) {
                            if (Identification.this._signalListener != null) {
                                final NVSLAudioInfo userAudioInfo = audioInfoJni.createAudioInfo();

                                Identification.this._mainThreadHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Identification.this._signalListener.onUpdate(userAudioInfo);
                                    }
                                });
                            }
                        }
                        @Override
                        public AudioChunk onGetAudioChunk(int numOfSamples) {
                            long sleepTime = audioSource.getAudioType().getDuration(numOfSamples);
                            if (Identification.this.poll(sleepTime)) {
                                return Identification.this.getNextAudioChunk(numOfSamples);
                            } else {
                                return null;
                            }
                        }
                        @Override
                        public void onCanceled() {
                            Identification.this._mainThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Identification.this.disconnectAudioSource();
                                }
                            });
                        }
                    };

                    NativeNVSL.NVSLResultListener resultListener = new NativeNVSL.NVSLResultListener() {
                        @Override
                        public void onIdentificationResult(ResultJni resultJni) {
                            // A null conversion result becomes a NO_RESULT error, and a non-null
                            // one goes through handleResult, which ends the run on a final result.
                            final NVSLResult result = resultJni.createNVSLResult(NVSLIdentifierBase.this._confSetName);
                            Identification.this._mainThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (result != null) {
                                        Identification.this.handleResult(result);
                                    } else {
                                        Identification.this.handleError(new NVSLError(NVSLError.Reason.NO_RESULT));
                                    }
                                }
                            });
                        }
                    };

                    boolean isStartSuccess=false;
                    // Language detection needs only the sample rate and the two listeners.
                    if (isLangID) {
                        isStartSuccess= NVSLIdentifierBase.this._nativeNVSL.startDetectingLanguage(audioSource.getAudioType().frequency,
                                audioListener, resultListener);
                        if (!isStartSuccess) {
                            Logger.error(this, "Unable to start Detection.");
                            Identification.this.handleStartError();
                        }
                    } else {
                        List<String> vpFileNames = new ArrayList<String>();
                        // A given voiceprint with no config set name gets the engine's name, which
                        // changes the caller's object. A voiceprint whose name differs is left
                        // out. If every one is left out, an empty list reaches the engine, because
                        // the file search below runs only when the input list itself was empty.
                        if(!voiceprints.isEmpty()) {
                            for (NVSLVoiceprint narrowVoiceprint : voiceprints) {
                                //assign config set name as default conf set name if it is not set before
                                if (narrowVoiceprint.getConfigSetName() == null || narrowVoiceprint.getConfigSetName().equals("")) {
                                    narrowVoiceprint.setConfigSetName(NVSLIdentifierBase.this._confSetName);
                                }
                                if (NVSLIdentifierBase.this._confSetName.equals(narrowVoiceprint.getConfigSetName())) {
                                    vpFileNames.add(narrowVoiceprint.getVpFileName());
                                }
                            }
                        }
                        else{
                            //load all the voiceprints
                            String[] files = NVSLIdentifierBase.this._fileManager.findFiles(
                                    Pattern.compile("(.*).svm"));
                            // A null result from findFiles leaves the list empty, and the engine
                            // is still started.
                            if (files != null) {
                                for (String fileName : files) {
                                    vpFileNames.add(fileName);
                                }
                            }
                        }

                        // Max results, multi-identification and the partial-result timer come from
                        // IdentifyParam, and the sample rate from the source's audio type.
                        isStartSuccess = NVSLIdentifierBase.this._nativeNVSL.startIdentifying(vpFileNames, audioSource.getAudioType().frequency,
                                identifyParam.getMaxResults(), identifyParam.isMultiIdentEnabled(), identifyParam.getPartialResultTimerMs(),
                                audioListener, resultListener);
                        // handleStartError cancels the native engine and reports CANT_START on the
                        // main handler.
                        if (!isStartSuccess) {
                            Logger.error(this, "Unable to start Identifier.");
                            Identification.this.handleStartError();
                        }
                    }
                }
            });
        }

        void startEnrolling(final AudioSource<AudioChunk> audioSource, final NVSLVoiceprint voiceprint, EnrollParam param) {
            // Set before the consistency check, so even that early failure goes to the enrollment
            // listener.
            _isAdaptation = true;
            // A source whose audio type does not match the voiceprint's is rejected before
            // anything is recorded.
            if(!voiceprint.checkAudioConsistent(audioSource.getAudioType())) {
                Identification.this.handleError(new NVSLError(NVSLError.Reason.CANT_START));
                return;
            }

            // Cleared so that startEnrollingInternal later runs a full enrollment and not an
            // adaptation.
            voiceprint.setAdaptation(false);

            String outputFilePathPrefix = "";
            // Without a current group, files go to the FileManager's root.
            if (NVSLIdentifierBase.this._currentGroup != null) {
                outputFilePathPrefix = NVSLIdentifierBase.this._currentGroup.getGroupId() + File.separator;
            }

            //build the audio seg file name and the noise sum audio seg file name
            Pair<String, String> audioFilePair = voiceprint.generateVpAudioSegFileName();
            String audioSegFileName = outputFilePathPrefix + audioFilePair.first;
            NoiseSumParam noiseSumParam = null;
            if (!param.getNoisyFiles().isEmpty()) {
                int numNoiseFiles = param.getNoisyFiles().size();
                // Picks one noise file. For example, rand -7 with 3 files gives -7 % 3 = -1, and
                // Math.abs makes that index 1. Math.abs is needed because Java's remainder keeps
                // the sign of a negative rand.
                int rand = new Random().nextInt();
                String noisyFilename = param.getNoisyFiles().get(Math.abs(rand % numNoiseFiles));

                // The dump path comes from the pair's second name, placed in the same directory as
                // the segment.
                String audioNoiseDumpFile = outputFilePathPrefix + audioFilePair.second;
                noiseSumParam = new NoiseSumParam(noisyFilename, rand, param.getDegradationLevel(), audioNoiseDumpFile);
            }

            //start the audio check
            NVSLIdentifierBase.this._currentIdentification.startAudioCheck(audioSource, voiceprint, audioSegFileName, 1,
                    noiseSumParam, _innerListener);
        }

        void startAdaptation(final AudioSource<AudioChunk> audioSource, final NVSLVoiceprint voiceprint) {
            _isAdaptation = true;

            if(!voiceprint.checkAudioConsistent(audioSource.getAudioType())) {
                handleError(new NVSLError(NVSLError.Reason.CANT_START));
                return;
            }

            // Set so that startEnrollingInternal adapts from the newest segment and does not
            // re-enroll from all of them.
            voiceprint.setAdaptation(true);

            String outputFilePathPrefix = "";
            if (NVSLIdentifierBase.this._currentGroup != null) {
                outputFilePathPrefix = NVSLIdentifierBase.this._currentGroup.getGroupId() + File.separator;
            }

            //build the audio seg file name
            Pair<String, String> audioFilePair = voiceprint.generateVpAudioSegFileName();
            // Adaptation records only the plain segment and never mixes noise, so the audio check
            // gets a null NoiseSumParam.
            String audioSegFileName = outputFilePathPrefix + audioFilePair.first;

            //start the audio check
            NVSLIdentifierBase.this._currentIdentification.startAudioCheck(audioSource, voiceprint,
                    audioSegFileName, 1, null, _innerListener);
        }

        private void startEnrollingInternal(final NVSLVoiceprint voiceprint, final boolean isAdaption) {
            // A voiceprint already tied to another config set is refused on the caller's thread,
            // before any work is posted. A null or empty name passes and is filled in on the
            // worker.
            if (voiceprint.getConfigSetName() != null && !voiceprint.getConfigSetName().equals("")) {
                if (!NVSLIdentifierBase.this._confSetName.equals(voiceprint.getConfigSetName())) {
                    this.handleError(new NVSLError(NVSLError.Reason.CONFIG_NOT_COMPATIBLE));
                    return;
                }
            }

            // Done before posting, so polling is armed by the time the engine asks for audio.
            this.resetToStart();
            NVSLIdentifierBase.this._workerThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    //assign config set name as default conf set name if it is not set before
                    if (voiceprint.getConfigSetName() == null || voiceprint.getConfigSetName().equals("")) {
                        voiceprint.setConfigSetName(NVSLIdentifierBase.this._confSetName);
                    }

                    //Update voiceprint file name
                    String vpFileName = voiceprint.generateVpFileName();
                    String outputFilePathPrefix = "";
                    if (NVSLIdentifierBase.this._currentGroup != null) {
                        outputFilePathPrefix = NVSLIdentifierBase.this._currentGroup.getGroupId() + File.separator;
                    }
                    String outputFileName = outputFilePathPrefix + vpFileName;
                    // The voiceprint's file name is changed before the native start, so it keeps
                    // the new path even if the start fails.
                    voiceprint.setVpFileName(outputFileName);

                    NativeNVSL.NVSLAudioListener audioListener = new NativeNVSL.NVSLAudioListener() {
                        @Override
                        public void onStartAudioPull(final String audioFileName) {
                            Identification.this.resetToStart();
                            Identification.this._mainThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Identification.this._fileAudioSource = new BurstFileRecorderSource(voiceprint.audioType,
                                            audioFileName, NVSLIdentifierBase.this._fileManager, true);
                                    Identification.this._fileAudioSource.startRecording();
                                    Identification.this.connectAudioSource(Identification.this._fileAudioSource);
                                }
                            });
                        }
                        @Override
                        public void onStopAudioPull(String audioFileName) {
                            Identification.this._mainThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Identification.this.disconnectAudioSource();
                                    if (Identification.this._fileAudioSource != null) {
                                        Identification.this._fileAudioSource.stopRecording();
                                        Identification.this._fileAudioSource = null;
                                    }
                                }
                            });
                        }
                        @Override
                        public void onSignalUpdate(AudioInfoJni audioInfoJni) { }
                        @Override
                        public AudioChunk onGetAudioChunk(int numOfSamples) {
                            // The sleep is based on the voiceprint's audio type, since the audio
                            // comes from its stored files and not from a live source.
                            long sleepTime = voiceprint.audioType.getDuration(numOfSamples);
                            if (Identification.this.poll(sleepTime)) {
                                return Identification.this.getNextAudioChunk(numOfSamples);
                            } else {
                                return null;
                            }
                        }
                        @Override
                        public void onCanceled() {
                            Identification.this._mainThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Identification.this.disconnectAudioSource();
                                    if (Identification.this._fileAudioSource != null) {
                                        Identification.this._fileAudioSource.stopRecording();
                                        Identification.this._fileAudioSource = null;
                                    }
                                }
                            });
                        }
                    };

                    boolean startStatus;
                    if (isAdaption) {
                        //if audio is for adaption then interop would use only one previous audio
                        String adaptFileName = voiceprint.getAudioSegFile(voiceprint.getNumOfAudioSegFiles() - 1).first;
                        // Adaptation sends the native engine the output voiceprint path and a
                        // single segment, the one at the highest index.
                        startStatus = NVSLIdentifierBase.this._nativeNVSL.startAdapting(outputFileName, adaptFileName,
                                voiceprint.audioType.frequency, audioListener);
                    } else {
                        //else it gets all the previous audio of voiceprint
                        List<String> audioFileList = new ArrayList<String>();
                        // Segment files come first, then noise files, and this order is passed to
                        // the engine as one list.
                        audioFileList.addAll(voiceprint.getAudioSegFiles());
                        audioFileList.addAll(voiceprint.getAudioNoiseFiles());

                        startStatus = NVSLIdentifierBase.this._nativeNVSL.startEnrolling(outputFileName,
                                audioFileList, voiceprint.audioType.frequency, audioListener);
                    }

                    // Cancels the native engine and reports CANT_START on the main handler.
                    if (!startStatus) {
                        Logger.error(this, "Unable to start enrollment/adaption.");
                        Identification.this._mainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Identification.this.stop(true);
                                Identification.this.handleError(new NVSLError(NVSLError.Reason.CANT_START));
                            }
                        });
                    } else {
                        // onComplete is posted as soon as the native start call returns true.
                        Identification.this._mainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Identification.this.handleAdaptationStep();
                            }
                        });
                    }
                }
            });
        }

        private void startAudioCheck(final AudioSource<AudioChunk> audioSource, final NVSLVoiceprint voiceprint,
                                     final String audioFilename, final int minAudio, final NoiseSumParam param,
                                     final NVSLInnerListener innerListener) {

            // Noise mixing is enabled simply by passing a non-null param.
            final boolean isNoiseToAdd = (param != null);

            // Resets and connects before posting the native start, like startIdentifying.
            this.resetToStart();
            this.connectAudioSource(audioSource);

            NVSLIdentifierBase.this._workerThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    NativeNVSL.NVSLAudioListener audioListener = new NativeNVSL.NVSLAudioListener() {
                        @Override
                        public void onStartAudioPull(String audioFileName) {}
                        @Override
                        public void onStopAudioPull(String audioFileName) {
                            Identification.this._mainThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Identification.this.disconnectAudioSource();
                                }
                            });
                        }
                        @Override
                        public void onCanceled() {
                            Identification.this._mainThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Identification.this.disconnectAudioSource();
                                }
                            });
                        }
                        @Override
                        public void onSignalUpdate(AudioInfoJni audioInfoJni) {
                            // Bounds are checked only inside this branch, so with no signal
                            // listener _errCode stays -1 and no audio-check error is raised.
                            if (Identification.this._signalListener != null) {
                                final NVSLAudioInfo userAudioInfo = audioInfoJni.createAudioInfo();

                                // The final update is checked against the bounds and is not
                                // forwarded. For example, with minAudioLength 1.0 and
                                // processedAudio 0.8, AUDIO_TOO_SHORT is set and the later checks
                                // are skipped. Intermediate updates go to the signal listener.
                                if(audioInfoJni.isAudioEnded) { //checking the audio parameters and set error code
                                    if (userAudioInfo.processedAudio < NVSLIdentifierBase.this._audioCheckBounds.minAudioLength) {
                                        Identification.this._errCode = NVSLError.Reason.AUDIO_TOO_SHORT;
                                    }
                                    else if(userAudioInfo.processedAudio > NVSLIdentifierBase.this._audioCheckBounds.maxAudioLength){
                                        Identification.this._errCode = NVSLError.Reason.AUDIO_TOO_LONG;
                                    }
                                    else if (userAudioInfo.processedSpeech < NVSLIdentifierBase.this._audioCheckBounds.minSpeechLength) {
                                        Identification.this._errCode = NVSLError.Reason.SPEECH_TOO_SHORT;
                                    }
                                    else if(userAudioInfo.processedSpeech > NVSLIdentifierBase.this._audioCheckBounds.maxSpeechLength){
                                        Identification.this._errCode = NVSLError.Reason.SPEECH_TOO_LONG;
                                    }
                                    else if (userAudioInfo.snr < NVSLIdentifierBase.this._audioCheckBounds.audioNoisyThreshold) {
                                        Identification.this._errCode = NVSLError.Reason.AUDIO_TOO_NOISY;
                                    }
                                    else if (userAudioInfo.speechLevel < NVSLIdentifierBase.this._audioCheckBounds.audioSoftThreshold) {
                                        Identification.this._errCode = NVSLError.Reason.AUDIO_TOO_SOFT;
                                    }
                                    else if (userAudioInfo.saturationLevel > NVSLIdentifierBase.this._audioCheckBounds.audioLoudThreshold) {
                                        Identification.this._errCode = NVSLError.Reason.AUDIO_TOO_LOUD;
                                    }
                                }
                                else {
                                    Identification.this._mainThreadHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Identification.this._signalListener.onUpdate(userAudioInfo);
                                        }
                                    });
                                }
                            }
                        }
                        @Override
                        public AudioChunk onGetAudioChunk(int numOfSamples) {
                            long sleepTime = audioSource.getAudioType().getDuration(numOfSamples);
                            if (Identification.this.poll(sleepTime)) {
                                return Identification.this.getNextAudioChunk(numOfSamples);
                            } else {
                                return null;
                            }
                        }
                    };

                    final boolean startStatus;
                    if(isNoiseToAdd) {
                        // Output paths are resolved for writing and the noise input for reading.
                        // param.rand and param.degradationLevel are passed to the engine
                        // unchanged.
                        startStatus = NVSLIdentifierBase.this._nativeNVSL.startAudioCheck(audioSource.getAudioType().frequency,
                                minAudio, NVSLIdentifierBase.this._fileManager.getAbsFilePathForWriting(audioFilename),
                                NVSLIdentifierBase.this._fileManager.getAbsFilePathForReading(param.noisyFilename), param.rand,
                                param.degradationLevel, NVSLIdentifierBase.this._fileManager.getAbsFilePathForWriting(param.audioNoiseDumpFile),
                                audioListener);
                    } else {
                        startStatus = NVSLIdentifierBase.this._nativeNVSL.startAudioCheck(audioSource.getAudioType().frequency,
                                minAudio, NVSLIdentifierBase.this._fileManager.getAbsFilePathForWriting(audioFilename),
                                audioListener);
                    }
                    // _errCode is read after the native call returns, so only bound failures found
                    // in signal updates received before then can fail the check.
                    if (!startStatus || Identification.this._errCode > 0) {
                        // The recorded segment, and the noise dump if there is one, are deleted so
                        // a failed check leaves no files.
                        NVSLIdentifierBase.this._fileManager.delete(audioFilename);
                        if(isNoiseToAdd) {
                            NVSLIdentifierBase.this._fileManager.delete(param.audioNoiseDumpFile);
                        }
                        Identification.this._mainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Read again on the main handler. A bound failure is reported with
                                // its own reason, and a start failure becomes AUDIO_CHECK_ERROR.
                                if(Identification.this._errCode > 0) {
                                    final NVSLError Error = new NVSLError(Identification.this._errCode);
                                    Logger.error(this, "audio check error: " + Error.getReason());
                                    Identification.this.handleError(Error);
                                } else {
                                    Logger.error(this, "Unable to start audio check.");
                                    Identification.this.handleError(new NVSLError(NVSLError.Reason.AUDIO_CHECK_ERROR));
                                }
                            }
                        });
                    } else {
                        // Capacity is checked only after recording, so a voiceprint that is full
                        // still records, then deletes the new files and reports MAX_AUDIO_NUM.
                        if (voiceprint.getNumOfAudioSegFiles() >= voiceprint.getMaxAudioSegNum()) { //registered audio files are full
                            Logger.error(this, "Registered audio files in voiceprint: " + voiceprint.getVoiceTag() + " are full");
                            NVSLIdentifierBase.this._fileManager.delete(audioFilename);
                            if(isNoiseToAdd) {
                                NVSLIdentifierBase.this._fileManager.delete(param.audioNoiseDumpFile);
                            }
                            Identification.this._mainThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Identification.this.handleError(new NVSLError(NVSLError.Reason.MAX_AUDIO_NUM));
                                }
                            });
                        } else {
                            Identification.this._mainThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (innerListener != null) {
                                        // The second element is null when no noise was mixed.
                                        // onAudioCheckComplete passes the pair on to the
                                        // voiceprint or to the consistency check.
                                        innerListener.onAudioCheckComplete(voiceprint, new Pair<String, String>(audioFilename,
                                                isNoiseToAdd ? param.audioNoiseDumpFile : null));
                                    }
                                }
                            });
                        }
                    }
                }
            });
        }

        private void startConsistencyCheck(final NVSLVoiceprint voiceprint, final Pair<String, String> audioFilePair,
                                           final NVSLInnerListener innerListener) {
            // Only resets the queue. No source is connected here, because audio comes from the
            // file source created in onStartAudioPull.
            this.resetToStart();
            NVSLIdentifierBase.this._workerThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    NativeNVSL.NVSLAudioListener audioListener = new NativeNVSL.NVSLAudioListener() {
                        @Override
                        public void onStartAudioPull(final String audioFileName) {
                            // Same file-replay wiring as enrollment. The stop and cancel callbacks
                            // release the file source before detaching it.
                            Identification.this.resetToStart();
                            Identification.this._mainThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Identification.this._fileAudioSource = new BurstFileRecorderSource(voiceprint.audioType,
                                            audioFileName, NVSLIdentifierBase.this._fileManager, true);
                                    Identification.this._fileAudioSource.startRecording();
                                    Identification.this.connectAudioSource(Identification.this._fileAudioSource);
                                }
                            });
                        }
                        @Override
                        public void onStopAudioPull(String audioFileName) {
                            Identification.this._mainThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (Identification.this._fileAudioSource != null) {
                                        Identification.this._fileAudioSource.stopRecording();
                                        Identification.this._fileAudioSource = null;
                                    }
                                    Identification.this.disconnectAudioSource();
                                }
                            });
                        }
                        @Override
                        public void onSignalUpdate(AudioInfoJni audioInfoJni) { }
                        @Override
                        public AudioChunk onGetAudioChunk(int numOfSamples) {
                            long sleepTime = voiceprint.audioType.getDuration(numOfSamples);
                            if (Identification.this.poll(sleepTime)) {
                                return Identification.this.getNextAudioChunk(numOfSamples);
                            } else {
                                return null;
                            }
                        }
                        @Override
                        public void onCanceled() {
                            Identification.this._mainThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (Identification.this._fileAudioSource != null) {
                                        Identification.this._fileAudioSource.stopRecording();
                                        Identification.this._fileAudioSource = null;
                                    }
                                    Identification.this.disconnectAudioSource();
                                }
                            });
                        }
                    };

                    List<String> audioFileList = new ArrayList<String>();
                    int numOfAudioSegFiles = voiceprint.getNumOfAudioSegFiles();
                    if (numOfAudioSegFiles > 0) {  //NVSL interop will only get one previous audio file for this process.
                        audioFileList.add(voiceprint.getAudioSegFile(numOfAudioSegFiles - 1).first);
                    }
                    // The new segment always comes last. With no stored segments the list holds
                    // only the new one.
                    audioFileList.add(audioFilePair.first);
                    boolean startStatus = NVSLIdentifierBase.this._nativeNVSL.startCheckConsistency(audioFileList,
                            voiceprint.audioType.frequency, audioListener);
                    if (!startStatus) {
                        Logger.error(this, "Unable to start audio consistency check.");
                        // On failure the new segment and its noise dump are deleted, so they never
                        // reach the voiceprint.
                        NVSLIdentifierBase.this._fileManager.delete(audioFilePair.first);
                        if(audioFilePair.second != null) {
                            NVSLIdentifierBase.this._fileManager.delete(audioFilePair.second);
                        }
                        Identification.this._mainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Identification.this.handleError(new NVSLError(9));
                            }
                        });
                    } else {
                        // On success the voiceprint gains the segment in
                        // onConsistencyCheckComplete, which then starts enrollment.
                        Identification.this._mainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (innerListener != null) {
                                    innerListener.onConsistencyCheckComplete(voiceprint, audioFilePair);
                                }
                            }
                        });
                    }
                }
            });
        }

        /**
         * Clearing _started ends poll's wait. Audio already queued is still handed out until none
         * is left. With cancelNative the native engine is also cancelled.
         */
        void stop(boolean cancelNative) {
            this._started = false;
            if (cancelNative) {
                NVSLIdentifierBase.this._nativeNVSL.cancel();
            }
        }

        /**
         * Reports CANCELED through handleError, which does nothing if this instance is no longer
         * current.
         */
        void cancel() {
            this.stop(true);
            this.handleError(new NVSLError(NVSLError.Reason.CANCELED));
        }

        /**
         * Posted to the main handler because it is called from the worker after a failed native
         * start.
         */
        private void handleStartError() {
            _mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    Identification.this.stop(true);
                    Identification.this.handleError(new NVSLError(NVSLError.Reason.CANT_START));
                }
            });
        }

        /**
         * Results that are not final keep the run current. A final one clears both the result
         * listener and _currentIdentification, so no later result or error is delivered.
         */
        private void handleResult(final NVSLResult result) {
            if (NVSLIdentifierBase.this._currentIdentification == this) {
                if (this._resultListener != null) {
                    this._resultListener.onResult(result);
                }
                if (result.isFinal()) {
                    this._resultListener = null;
                    NVSLIdentifierBase.this._currentIdentification = null;
                }
            }
        }

        /**
         * _currentIdentification is cleared before the listener is called, so the listener can
         * start a new operation from inside onError. The listener is then nulled, so it gets at
         * most one error.
         */
        private void handleError(final NVSLError error) {
            if (NVSLIdentifierBase.this._currentIdentification == this) {
                NVSLIdentifierBase.this._currentIdentification = null;
                if (this._isAdaptation) {
                    if (this._enrollmentListener != null) {
                        this._enrollmentListener.onError(error);
                        this._enrollmentListener = null;
                    }
                } else {
                    if (this._resultListener != null) {
                        this._resultListener.onError(error);
                        this._resultListener = null;
                    }
                }
            }
        }

        /**
         * Ends an enrollment or adaptation with onComplete, and only while this instance is still
         * current.
         */
        private void handleAdaptationStep() {
            if (NVSLIdentifierBase.this._currentIdentification == this) {
                NVSLIdentifierBase.this._currentIdentification = null;
                if (this._enrollmentListener != null) {
                    this._enrollmentListener.onComplete();
                    this._enrollmentListener = null;
                }
            }
        }

        /**
         * Sleeps on the pulling thread while the run is active and no audio is available. It
         * returns true whenever audio remains, even after stop, so a stopped run first drains its
         * queue and then returns false.
         */
        private boolean poll(long sleepTime) {
            while (this._started && this._currentAudioChunk == null && this._audioQueue.isEmpty()) {
                ThreadUtils.sleep(sleepTime);
            }
            return (this._currentAudioChunk != null || this._audioQueue.size() > 0);
        }

        /**
         * Slices queued chunks into the requested sizes. With a 320-sample chunk and requests of
         * 160, the first call returns samples 0-159 and sets the offset to 160. The second call
         * has 160+160 not below 320, so the remainder branch returns the last 160 and clears the
         * chunk. A returned chunk can be shorter than requested.
         */
        private AudioChunk getNextAudioChunk(int numOfSamples) {
            if (this._currentAudioChunk != null) {
                if (this._currentAudioChunkOffset + numOfSamples < this._currentAudioChunk.audioShorts.length) {
                    short[] shorts = new short[numOfSamples];
                    System.arraycopy(
                            this._currentAudioChunk.audioShorts, this._currentAudioChunkOffset,
                            shorts, 0,
                            shorts.length);
                    this._currentAudioChunkOffset += shorts.length;
                    return new AudioChunk(this._currentAudioChunk.audioType, shorts);
                } else if (this._currentAudioChunkOffset < this._currentAudioChunk.audioShorts.length) {
                    short[] shorts = new short[this._currentAudioChunk.audioShorts.length - this._currentAudioChunkOffset];
                    System.arraycopy(
                            this._currentAudioChunk.audioShorts, this._currentAudioChunkOffset,
                            shorts, 0,
                            shorts.length);
                    AudioChunk chunk = new AudioChunk(this._currentAudioChunk.audioType, shorts);
                    this._currentAudioChunk = null;
                    this._currentAudioChunkOffset = 0;
                    return chunk;
                }
            }

            // Loads the next queued chunk and recurses to slice it. An empty chunk matches neither
            // branch above and is skipped the same way. An empty queue returns null.
            this._currentAudioChunkOffset = 0;
            // peek followed by remove is enough because only the engine's pull path takes chunks
            // from this queue.
            this._currentAudioChunk = this._audioQueue.peek();
            if (this._currentAudioChunk != null) {
                this._audioQueue.remove();
                return this.getNextAudioChunk(numOfSamples);
            } else {
                return null;
            }
        }

        private void handleNewAudio(AudioSource<AudioChunk> source) {
            // Audio for a replaced instance is logged and ignored, and the source's pending chunks
            // for this sink are left unread.
            if (this != NVSLIdentifierBase.this._currentIdentification) {
                Logger.warn(this, "Got audio for old identification/enrollment/adaption");
                return;
            }

            // Everything the source holds for this sink is queued in one step, in the order the
            // source returns it.
            this._audioQueue.addAll(source.getAllAudioChunksForSink(this));
        }

        @Override
        public void chunksAvailable(AudioSource<AudioChunk> source) {
            this.handleNewAudio(source);
        }

        @Override
        public void framesDropped(AudioSource<AudioChunk> source) {
            if (this != NVSLIdentifierBase.this._currentIdentification) {
                return;
            }

            // Dropped frames end the run with an error, and only while it is current.
            this.handleError(new NVSLError(NVSLError.Reason.AUDIO_FRAMES_DROPPED));
        }

        @Override
        public void sourceClosed(AudioSource<AudioChunk> source) {
            if (this != NVSLIdentifierBase.this._currentIdentification) {
                return;
            }

            // A closed source stops polling without cancelling the engine, so queued audio is used
            // up and the next pull returns null.
            this.stop(false);
        }
    }

    /**
     * Called by the constructor only when no handler was passed in.
     */
    protected abstract NMTHandler getWorkerThreadHandler();
}
