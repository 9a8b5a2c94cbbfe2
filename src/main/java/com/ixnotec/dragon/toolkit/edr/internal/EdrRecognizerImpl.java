/*
 * Runs dictation recognition by handing each public request to a worker-thread handler that drives
 * a native DictationRecognizer, and posting every listener callback back through a main-thread
 * handler. A static slot records the one instance that holds the native recognizer: initialize
 * claims it, and a failed init or a release frees it. startRecognition, stopListening and
 * cancelRecognition block their caller in waitEDRRequest until the posted runnable hands its
 * return code to signalEDRRequest; the other requests return at once. During a recognition, a
 * RecognitionInstance pulls audio chunks from the source, queues them for the native engine, and
 * turns native events into results and an end-of-recognition marker.
 */
package com.ixnotec.dragon.toolkit.edr.internal;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSink;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.edr.EdrConfig;
import com.ixnotec.dragon.toolkit.edr.EdrRecognizer;
import com.ixnotec.dragon.toolkit.edr.EdrResult;
import com.ixnotec.dragon.toolkit.edr.UserVocabulary;
import com.ixnotec.dragon.toolkit.edr.WordSet;
import com.ixnotec.dragon.toolkit.edr.internal.jni.DictationRecognizer;
import com.ixnotec.dragon.toolkit.edr.internal.jni.EDRMutableRecognizerEvent;
import com.ixnotec.dragon.toolkit.edr.internal.jni.EDRRecognizerEvent;
import com.ixnotec.dragon.toolkit.edr.internal.jni.EDRReturnCode;
import com.ixnotec.dragon.toolkit.edr.internal.jni.Event;
import com.ixnotec.dragon.toolkit.edr.internal.jni.EventResults;
import com.ixnotec.dragon.toolkit.edr.internal.jni.IDictationRecognizerListener;
import com.ixnotec.dragon.toolkit.edr.internal.jni.MutableInteger;
import com.ixnotec.dragon.toolkit.edr.internal.jni.StringArray;
import com.ixnotec.dragon.toolkit.edr.internal.jni.StringMap;
import com.ixnotec.dragon.toolkit.edr.internal.jni.edr;
import com.ixnotec.dragon.toolkit.oem.api.Factory;
import com.ixnotec.dragon.toolkit.oem.api.FileManager;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;
import com.ixnotec.dragon.toolkit.oem.api.WorkerThread;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Native recognizer calls run inside runnables posted to the worker handler, and listener
 * callbacks run inside runnables posted to the main handler.
 */
public class EdrRecognizerImpl extends EdrRecognizer {    
    private final NMTHandler _mainThreadHandler;
    private final NMTHandler _workerThreadHandler;
    
    /**
     * Guarded by synchronized on this object. A start runnable sets it. It is cleared on a failed
     * start, on cancel, on the end-of-recognition event and on release. RecognitionInstance
     * compares itself to it so that audio from an old recognition is ignored.
     */
    private RecognitionInstance _currentRecognitionInstance = null;
    /**
     * Created by the init runnable and only used inside worker runnables. It is null before
     * initialize and after release, and start, stop and cancel then report FAILED.
     */
    private DictationRecognizer _dictationRecognizer = null;
    
    /**
     * _lock, its condition, the last return code, the finished flag and the waiting runnable form
     * the handshake between waitEDRRequest and signalEDRRequest.
     */
    private final Lock _lock;
    private final Condition _requestFinishedCond;
    private EDRReturnCode _lastEDRRequestReturnCode; 
    private boolean _requestFinished;
    /**
     * Identifies the runnable the current waiter expects; signals coming from any other runnable
     * are dropped.
     */
    private Runnable _waitingRunnable;
    /**
     * Serializes blocking requests so only one caller at a time uses the handshake. It stays held
     * for the whole wait, unlike _lock, which await releases.
     */
    private final Lock _requestLock = new ReentrantLock();
    
    /**
     * Non-null only when this instance created its own worker thread, which release then stops.
     */
    private final WorkerThread _workerThread;
    
    
    /**
     * Shared by all instances; its callback is registered by a successful init path and
     * unregistered only by the slot owner on release.
     */
    private static EdrLogger _edrLogger;
    
    /**
     * Becomes true only after all four loadLibrary calls succeed; the init runnable reports
     * onLoaded(false) while it is false.
     */
    public static boolean LOAD_NATIVE_LIBRARY_SUCCESS;
    
    /**
     * The instance currently holding the native recognizer, read and written under
     * _instanceUsingDictationRecognizerlock.
     */
    private static EdrRecognizerImpl _instanceUsingDictationRecognizer;
    private static Lock _instanceUsingDictationRecognizerlock;
    
    static {
    	_edrLogger = new EdrLogger();
        // The libraries load in this order; if any one throws UnsatisfiedLinkError, the later ones
        // are skipped and the flag stays false.
        try {
        	System.loadLibrary("mrec"); 
        	System.loadLibrary("textproc");
        	System.loadLibrary("server");

            
            System.loadLibrary("dmt_edr");
            LOAD_NATIVE_LIBRARY_SUCCESS = true;
   
        } catch (UnsatisfiedLinkError e) {
            Logger.error(EdrRecognizerImpl.class, "Failed to load native library.", e);
        }
        
        _instanceUsingDictationRecognizerlock = new ReentrantLock();
   }
    
    
    
    /**
     * Creates and starts a private worker thread, so this instance owns the thread its native
     * calls run on.
     */
    public EdrRecognizerImpl(FileManager fileManager){
    	_mainThreadHandler = Factory.createNMTHandler();
        
        _lock = new ReentrantLock();
        _requestFinishedCond = _lock.newCondition();
        _lastEDRRequestReturnCode = EDRReturnCode.EDRRETURNCODE_FAILED;
        _requestFinished = false;
        _waitingRunnable = null;
        
        _workerThread = Factory.createWorkerThread("com.ixnotec.dragon.toolkit.edr.internal.EdrRecognizerImpl");
        _workerThread.start();
        _workerThreadHandler = _workerThread.getHandler();
    	
    }
    
    /**
     * Runs native calls on a caller-supplied handler; with _workerThread null, release stops no
     * thread.
     */
    public EdrRecognizerImpl(FileManager fileManager, NMTHandler workerThread){
    	_mainThreadHandler = Factory.createNMTHandler();
    	
    	Checker.checkArgForNull("workerThread", workerThread);
    	
    	_lock = new ReentrantLock();
        _requestFinishedCond = _lock.newCondition();
        _lastEDRRequestReturnCode = EDRReturnCode.EDRRETURNCODE_FAILED;
        _requestFinished = false;
        _waitingRunnable = null;
        
        _workerThread = null;
    	_workerThreadHandler = workerThread;
    	
    }
    
    public void initialize(EdrConfig config, EdrRecognizer.InitializeListener listener){
    	Checker.checkArgForNull("config", config);
    	
    	// Reads the slot under its lock, then decides outside the lock.
    	_instanceUsingDictationRecognizerlock.lock();
    	final EdrRecognizerImpl instanceUsingDictationRecognizer = _instanceUsingDictationRecognizer;
    	_instanceUsingDictationRecognizerlock.unlock();
    	
    	// If instance A was initialized and not released, B.initialize posts
    	// onInstanceAlreadyLoaded(B, A) and never posts an init runnable.
    	if(instanceUsingDictationRecognizer != null) {
    		Logger.error(EdrRecognizerImpl.class, "A previous instance of the recognizer hasn't been released.");
    		_mainThreadHandler.post(getOnInstanceAlreadyLoadedRunnable(this, instanceUsingDictationRecognizer, listener));
    		return;
    	} else {
    		// The slot is claimed here, before the init runnable runs, so a later initialize call
    		// sees it taken.
    		_instanceUsingDictationRecognizerlock.lock();
    		_instanceUsingDictationRecognizer = this;
    		_instanceUsingDictationRecognizerlock.unlock();
    	}
    	
    	// The config must be an EdrConfigImpl, or the cast throws ClassCastException.
    	EdrConfigImpl configImpl = (EdrConfigImpl)config;
    	// Sets a default log level only when the caller left it undefined.
    	if (!configImpl.isParamDefined("log.level")) {
    		configImpl.setParam("log.level", "5");
    	}
    	
    	
    	_workerThreadHandler.post(getInitRunnable(config, listener));
    }
    
    /**
     * The release runnable is posted before the private thread is asked to stop.
     */
    public void release(final EdrRecognizer.ReleaseListener listener){
    	_workerThreadHandler.post(getReleaseRunnable(listener));
    	if(_workerThread != null) {
    		_workerThread.stop();
    	}
    }
    
 
    @Override
    public void startRecognition(AudioSource<AudioChunk> audioSource, 
                                 EdrConfig edrConfig,
                                 final RecognitionListener listener) {
        // audioSource must be non-null; listener may be null, in which case errors are just
        // logged.
        Checker.checkArgForNull("audioSource", audioSource);

        AudioType type = audioSource.getAudioType();
        // Only 16-bit PCM at 16000 Hz passes. An 8000 Hz source, for example, gets onError(FAILED)
        // on the main thread and no request is posted.
        if(type.encoding != AudioType.Encoding.PCM_16 
        		|| type.frequency != 16000) {
            Logger.error(this, "Supports only PCM 16 kHz with 16 bits per samples format.");
            if(listener != null)
            	_mainThreadHandler.post(new Runnable(){
					@Override
					public void run() {
						listener.onError(new EdrErrorImpl(EDRReturnCode.EDRRETURNCODE_FAILED));
					}
            		
            	});
            return;
        }
		
        // A null config means the native default start. A non-null map is deleted by the start
        // runnable after use.
        StringMap settingsMap = (edrConfig != null) ? ((EdrConfigImpl) edrConfig).getEDRSettingsMap() : null;
        // Blocks until the start runnable signals, so the instance it creates exists before the
        // next step.
        waitEDRRequest(getStartRecognitionRunnable(audioSource, settingsMap, listener));
        
		// Audio is connected only after a successful start; a failed start leaves the instance
		// null, and nothing is connected.
		synchronized (this) {
			if(_currentRecognitionInstance != null) {
		 		_currentRecognitionInstance.connectAudioSource(audioSource);
			}
		}       
    }

    @Override
    public void onStartOfSpeech() {
        // Do nothing
    }

    @Override
    public void onEndOfSpeech() {
    	// Stops without error feedback and without waiting. Its signal is dropped because no
    	// waiter registered this runnable.
    	_workerThreadHandler.post(getStopListeningRunnable(false));
    }

    @Override
    public void stopListening() {
        // Disconnect audio source
        synchronized (this) {
            // Disconnects first so no further chunks get queued, then waits for the stop with
            // error feedback.
            if (_currentRecognitionInstance != null) {
                _currentRecognitionInstance.disconnectAudioSource();
            }
        }

        // Stop recognition in EDR thread
        waitEDRRequest(getStopListeningRunnable(true));
    }

    @Override
    public void cancelRecognition() {
        // Disconnect audio source
        synchronized (this) {
            // Disconnects first, then waits for the cancel, which also clears the current
            // instance.
            if (_currentRecognitionInstance != null) {
                _currentRecognitionInstance.disconnectAudioSource();
            }
        }

        // Cancel recognition in EDR thread
        waitEDRRequest(getCancelRecognitionRunnable(true));
    }
    
    @Override
    public void loadUserVocabulary(UserVocabulary userVocab, EdrRecognizer.RebuildListener listener){
    	Checker.checkArgForNull("userVocab", userVocab);
    	
    	// Asynchronous: the outcome arrives through the listener's onComplete or onError on the
    	// main thread.
    	_workerThreadHandler.post(getOnloadUserVocabularyRunnable(userVocab, listener));
    }
    
    @Override
    public void clearUserVocabulary(EdrRecognizer.RebuildListener listener){
    	_workerThreadHandler.post(getClearUserVocabularyRunnable(listener));
    }
    
    @Override
    public void sleep(EdrRecognizer.AwakeStateListener listener) {
    	// Sleep, wake and reset below each post one native call and report its code through the
    	// listener.
    	_workerThreadHandler.post(getSleepRunnable(listener));
    }
    
    @Override
    public void wake(EdrRecognizer.AwakeStateListener listener) {
    	_workerThreadHandler.post(getWakeRunnable(listener));
    }
    
    @Override
    public void resetSpeakerProfile(EdrRecognizer.ProfileListener listener) {
    	_workerThreadHandler.post(getResetSpeakerProfileRunnable(listener));
    }
    
    /**
     * Returns FAILED if the wait is interrupted. The runnable is posted while _lock is held, so
     * its signalEDRRequest cannot take the lock until await releases it, and the signal cannot be
     * lost.
     */
    private EDRReturnCode waitEDRRequest(Runnable runnable) {
        EDRReturnCode returnCode = EDRReturnCode.EDRRETURNCODE_FAILED;
        _requestLock.lock();
       
        _lock.lock();
        try {
            _requestFinished = false;
            _waitingRunnable = runnable;
            
           	_workerThreadHandler.post(runnable);

            // Block the calling thread
            while (!_requestFinished) {
                _requestFinishedCond.await();
            }

            returnCode = _lastEDRRequestReturnCode;

            // Reset information
            _requestFinished = false;
            // Clearing the expected runnable makes any late signal from it a no-op.
            _waitingRunnable = null;
        }
        catch (InterruptedException e) {}
        finally {
            _lock.unlock();
            _requestLock.unlock();
        }
            
        return returnCode;
    }
    
    /**
     * Only the runnable registered by the current waiter completes the wait. For example, a stop
     * posted by onEndOfSpeech or sourceClosed calls this with a runnable nobody waits on, so it
     * returns without touching the flag.
     */
    private void signalEDRRequest(EDRReturnCode returnCode, Runnable runnable){
        _lock.lock();
        try {
            // Double-check to prevent signal before await, and also protect against pending request that started before the last reset.
            if (_waitingRunnable != runnable) {
                // Drop and ignore this signal
                return;
            }
            _requestFinished = true;
            _lastEDRRequestReturnCode = returnCode;
            
            _requestFinishedCond.signal();
        }
        finally {
            _lock.unlock();
        }
    }
    
    /**
     * Wraps onLoaded for posting to the main thread; a null listener makes it a no-op.
     */
    private Runnable getOnLoadedRunnable(final EdrRecognizer recognizer, final boolean success, 
    		final EdrRecognizer.InitializeListener listener){
    	return new Runnable() {
			
			@Override
			public void run() {
				if (listener != null) {
	        		listener.onLoaded(recognizer, success);
	        	}
			}
		};	
    }
    
    /**
     * Wraps onInstanceAlreadyLoaded, passing both the refused instance and the one holding the
     * slot.
     */
    private Runnable getOnInstanceAlreadyLoadedRunnable(final EdrRecognizer recognizer, final EdrRecognizer usedRecognizer, 
    		final EdrRecognizer.InitializeListener listener){
    	
    	return new Runnable() {
			
			@Override
			public void run() {
				if (listener != null) {
	        		listener.onInstanceAlreadyLoaded(recognizer, usedRecognizer);
	        	}
			}
		};
    }
    
    /**
     * Runs on the worker thread; the outcome reaches the listener only through main-thread posts.
     */
    private Runnable getInitRunnable(final EdrConfig config, final EdrRecognizer.InitializeListener listener){
    	final EdrRecognizerImpl recognizer = this;
    	return new Runnable() {
			
			@Override
			public void run() {
				if(!LOAD_NATIVE_LIBRARY_SUCCESS){
					_mainThreadHandler.post(getOnLoadedRunnable(recognizer, false, listener));
					return;
				}
				
				// The logger callback is registered before the native recognizer is created and
				// initialized.
				_edrLogger.registerCallback();
				_dictationRecognizer = new DictationRecognizer();
				
	            EdrConfigImpl edrConfig = (EdrConfigImpl) config;
				// Any code other than SUCCESS counts as a failed init.
				boolean success = (_dictationRecognizer.init(edrConfig.getEDRSettingsMap()) == EDRReturnCode.EDRRETURNCODE_SUCCESS);
				
				// A failed init frees the slot, so a later initialize can try again.
				if(!success) {
					_instanceUsingDictationRecognizerlock.lock();
		    		_instanceUsingDictationRecognizer = null;
		    		_instanceUsingDictationRecognizerlock.unlock();
				}

				if(listener != null){
					_mainThreadHandler.post(getOnLoadedRunnable(recognizer, success, listener));
				}		
			}
		};
    }
    
    private Runnable getOnReleaseRunnable(final EdrRecognizer.ReleaseListener listener){
    	final EdrRecognizerImpl recognizer = this;
    	return new Runnable() {
			
			@Override
			public void run() {
				if(listener != null) {
					listener.onRelease(recognizer);
				}
				
			}
		};
    }
    
    /**
     * Runs on the worker thread, after any requests already queued there.
     */
    private Runnable getReleaseRunnable(final EdrRecognizer.ReleaseListener listener){
    	return new Runnable() {
			
			@Override
			public void run() {
				// The native object is finished, then deleted, then nulled, so later requests see
				// no recognizer.
				if(_dictationRecognizer != null) {
					_dictationRecognizer.finish();
					_dictationRecognizer.delete();
					_dictationRecognizer = null;
				}
				synchronized (this) {
					if(_currentRecognitionInstance != null){
						_currentRecognitionInstance = null;
					}
				}
				
				_instanceUsingDictationRecognizerlock.lock();
				// The slot is freed only if it is empty or held by this instance. If B was refused
				// because A holds the slot, releasing B leaves A's claim and the logger callback
				// in place.
				final boolean ownsSlot = _instanceUsingDictationRecognizer == null
						|| _instanceUsingDictationRecognizer == EdrRecognizerImpl.this;
				if (ownsSlot) {
	    			_instanceUsingDictationRecognizer = null;
				}
	    		_instanceUsingDictationRecognizerlock.unlock();
	    		
	    		if (ownsSlot) {
	    			_edrLogger.unregisterCallback();
	    		}
				
				if(listener != null){
					_mainThreadHandler.post(getOnReleaseRunnable(listener));
				}
			}
		};
    }
    
    private Runnable getRecognitionOnError(final EDRReturnCode returnCode, 
    		final RecognitionListener listener){
    	return new Runnable() {
    		@Override
    		public void run() {
	            if (listener != null) {
	            	listener.onError(new EdrErrorImpl(returnCode));
	            }
    		}
    	};
    }
	
    /**
     * The returned runnable must be posted through waitEDRRequest, because it signals with itself
     * as the key.
     */
    private synchronized Runnable getStartRecognitionRunnable(final AudioSource<AudioChunk> audioSource, 
    		final StringMap settingsMap , final RecognitionListener listener){
    	final EdrRecognizerImpl edrRecognizerImpl = this;
		return new Runnable() {
			
			@Override
			public void run() {
				// The instance becomes current before the native start, so events and audio
				// arriving during or after the start match it.
				synchronized (edrRecognizerImpl) {
					_currentRecognitionInstance = new RecognitionInstance(edrRecognizerImpl, listener);
				}

				EDRReturnCode returnCode = EDRReturnCode.EDRRETURNCODE_FAILED;
	            
	            // With a settings map, the start uses those settings, and the map is deleted
	            // afterwards whether or not a recognizer exists.
	            if (settingsMap != null) {
		            returnCode = (_dictationRecognizer != null)
		            		? _dictationRecognizer.startRecognition(settingsMap, _currentRecognitionInstance) : EDRReturnCode.EDRRETURNCODE_FAILED;
		            
		            // Delete local reference
		            settingsMap.delete();
	            }
	            else if (_dictationRecognizer != null) {
	                returnCode = _dictationRecognizer.startRecognition(_currentRecognitionInstance);
	            }
			          	
	            // Report the error and drop the current instance if starting recognition failed.
	            synchronized (edrRecognizerImpl) {
		            // On a failed start, the error goes to the listener through the instance and
		            // the instance is dropped, so no audio source gets connected.
		            if (_currentRecognitionInstance != null && returnCode != EDRReturnCode.EDRRETURNCODE_SUCCESS) {
		            	_currentRecognitionInstance.onError(returnCode);
		                _currentRecognitionInstance = null;
		            }
	            }
	            // Always signals, on success or failure, so the blocked caller resumes.
	            signalEDRRequest(returnCode, this); 
			}
		};
    }
    
    /**
     * Used with true by stopListening and with false by the asynchronous stops. The instance stays
     * current until the end-of-recognition event clears it.
     */
    private Runnable getStopListeningRunnable(final boolean giveFeedback){
    	final EdrRecognizerImpl recognizer = this;
    	return new Runnable() {
			
			@Override
			public void run() {
	           EDRReturnCode returnCode = (_dictationRecognizer != null)
	        		   ? _dictationRecognizer.stopRecognition() : EDRReturnCode.EDRRETURNCODE_FAILED;
	                        
	            synchronized (recognizer) {
	                if (giveFeedback && _currentRecognitionInstance != null) {
	                	if (returnCode != EDRReturnCode.EDRRETURNCODE_SUCCESS) {
	                		_currentRecognitionInstance.onError(returnCode);
	                	}
	                }
	            }
	            signalEDRRequest(returnCode, this);
			}
		};
    }
    
    /**
     * The instance is cleared whatever the native result, so audio arriving after a cancel is
     * ignored.
     */
    private Runnable getCancelRecognitionRunnable(final boolean giveFeedback){
    	final EdrRecognizerImpl recognizer = this;
    	return new Runnable() {
			
			@Override
			public void run() {
	           EDRReturnCode returnCode = (_dictationRecognizer != null)
	        		   ? _dictationRecognizer.cancelRecognition() : EDRReturnCode.EDRRETURNCODE_FAILED;
	                        
	            synchronized (recognizer) {
	                if (giveFeedback && _currentRecognitionInstance != null) {
	                	if (returnCode != EDRReturnCode.EDRRETURNCODE_SUCCESS) {
	                		_currentRecognitionInstance.onError(returnCode);
	                	}
	                }
	                _currentRecognitionInstance = null;
	            }
	            signalEDRRequest(returnCode, this);
			}
		};
    }
    
    /**
     * Each posted chunk is pushed to the native recognizer when the worker runs it.
     */
    private Runnable getPushAudioRunnable(final short[] bytes){
    	return new Runnable() {
			@Override
			public void run() {
				edr.JNIPushShortAudio(_dictationRecognizer, bytes);
			}
		};
    }
    
    /**
     * Used for partial results and for the end-of-recognition marker alike.
     */
    private Runnable getOnResultRunnable(final EdrResult result, final RecognitionListener listener) {
    	return new Runnable() {
    		@Override
    		public void run() {
    			if (listener != null) listener.onResult(result);
    		}
    	};
    }
    
    private Runnable getUserVocabularyOnError(final EDRReturnCode returnCode, 
    		final RebuildListener listener){
    	return new Runnable() {
			
			@Override
			public void run() {
				if (listener != null) {
					listener.onError(new EdrErrorImpl(returnCode));
	            }
			}
		};	
    }
    
    private Runnable getUserVocabularyOnCompleteRunnable(final UserVocabulary vocab,
    		final RebuildListener listener){
    	return new Runnable() {
			
			@Override
			public void run() {
				if (listener != null) {
	                listener.onComplete(vocab);
	            }
			}
		};	
    }
    
    /**
     * Replaces the registered word sets with those of the vocabulary, then rebuilds.
     */
    private Runnable getOnloadUserVocabularyRunnable(final UserVocabulary vocab, 
    		final RebuildListener listener){
    	
    	return new Runnable() {
			
			@Override
			public void run() {
				// Every currently registered word set is removed first; any failure stops here
				// with onError.
				EDRReturnCode returnCode = unregisterEdrWordSets();
	            if (returnCode != EDRReturnCode.EDRRETURNCODE_SUCCESS) {
	            	_mainThreadHandler.post(getUserVocabularyOnError(returnCode, listener));
	            	return;
	            }
	            List<WordSet> wordSets = ((UserVocabularyImpl) vocab).getWordSetList();
            
	            StringArray wordSetIds = new StringArray();
	            wordSetIds.clear();
            
	            // A registration failure is recorded, but the loop goes on and the id is still
	            // collected. With three sets where the second fails, all three are tried, onError
	            // reports the second's code, and no build happens.
	            for(WordSet wordSet: wordSets) {
	                WordSetBase wordSetImpl = (WordSetBase) wordSet;
	            
	                com.ixnotec.dragon.toolkit.edr.internal.jni.WordSet edrWordSet = wordSetImpl.getEDRWordSet();
	                EDRReturnCode ret = _dictationRecognizer.registerWordSet(edrWordSet);
	                // The native word set is deleted right after registration, whatever the
	                // result.
	                edrWordSet.delete();
	            
	                if (ret != EDRReturnCode.EDRRETURNCODE_SUCCESS) {
	                	returnCode = ret;
	                }
	            
	                wordSetIds.push(wordSetImpl.getId());
	            }
            
	            // Error happened in registering word set
	            if (returnCode != EDRReturnCode.EDRRETURNCODE_SUCCESS) {
	                _mainThreadHandler.post(getUserVocabularyOnError(returnCode, listener));
	                return;
	            }

	            // Rebuild word sets
	            returnCode = _dictationRecognizer.buildWordSets(wordSetIds);
	            wordSetIds.delete();
	            
	            if (returnCode != EDRReturnCode.EDRRETURNCODE_SUCCESS) {
	                _mainThreadHandler.post(getUserVocabularyOnError(returnCode, listener));
	            }
	            else if (listener != null) {
	            	_mainThreadHandler.post(getUserVocabularyOnCompleteRunnable(vocab, listener));
	            }
	            
			}
		};
    }
    
    /**
     * Unregisters all word sets and then unbuilds. On success, onComplete gets a null vocabulary.
     */
    private Runnable getClearUserVocabularyRunnable(final RebuildListener listener){
    	return new Runnable() {
			
			@Override
			public void run() {
				EDRReturnCode returnCode = unregisterEdrWordSets();
	            if (returnCode != EDRReturnCode.EDRRETURNCODE_SUCCESS) {
	            	_mainThreadHandler.post(getUserVocabularyOnError(returnCode, listener));
	            	return;
	            }

	            returnCode = _dictationRecognizer.unbuildWordSets();
	            
	            if (returnCode != EDRReturnCode.EDRRETURNCODE_SUCCESS) {
	            	_mainThreadHandler.post(getUserVocabularyOnError(returnCode, listener));
	            }
	            else if (listener != null) {
	            	_mainThreadHandler.post(getUserVocabularyOnCompleteRunnable(null, listener));
	            }
			}
		};
    }
    
    private Runnable getSleepRunnable(final AwakeStateListener listener) {
    	return new Runnable() {

			@Override
			public void run() {
				// The native result is captured here, and the choice between onError and
				// onSleeping is made later on the main thread.
				final EDRReturnCode ret = _dictationRecognizer.sleep();
				
				if(listener != null) {
					_mainThreadHandler.post(new Runnable() {

						@Override
						public void run() {
							if(ret != EDRReturnCode.EDRRETURNCODE_SUCCESS) {
								listener.onError(new EdrErrorImpl(ret));
							} else {
								listener.onSleeping();
							}
							
						}
		    			
		    		});
				}
				
			}
			
		};
    }
    
    private Runnable getWakeRunnable(final AwakeStateListener listener) {
    	return new Runnable() {

			@Override
			public void run() {
				// Same pattern as sleep: SUCCESS leads to onAwaken, any other code to onError.
				final EDRReturnCode ret = _dictationRecognizer.wake();
				
				if(listener != null) {
					_mainThreadHandler.post(new Runnable() {

						@Override
						public void run() {
							if(ret != EDRReturnCode.EDRRETURNCODE_SUCCESS) {
								listener.onError(new EdrErrorImpl(ret));
							} else {
								listener.onAwaken();
							}
						}
		    			
		    		});
				}
			}
			
		};
    }
	
	 /**
	  * Returns SUCCESS when nothing is registered. Otherwise every id is tried even after a
	  * failure, and the code of the last failing unregister is returned.
	  */
	 private EDRReturnCode unregisterEdrWordSets(){
        StringArray wordSetIds = new StringArray();
        _dictationRecognizer.getRegisteredWordSets(wordSetIds);
        MutableInteger IntegerRef = new MutableInteger();
        // The native array size is read through a MutableInteger out-parameter and bounds the
        // loop.
        wordSetIds.getSize(IntegerRef);
        EDRReturnCode returnCode = EDRReturnCode.EDRRETURNCODE_SUCCESS;

        for (int i = 0; i < IntegerRef.getValue(); i++) {
            StringBuffer wordSetIdRef = new StringBuffer();
            // Each id is copied into a StringBuffer out-parameter before it is passed back as a
            // String.
            wordSetIds.getStringAtIndex(i, wordSetIdRef);
            EDRReturnCode ret = _dictationRecognizer.unregisterWordSet(wordSetIdRef.toString());
            if (ret != EDRReturnCode.EDRRETURNCODE_SUCCESS) {
                returnCode = ret;
            }
        }

        wordSetIds.delete();

        return returnCode;
    }
    
    private Runnable getResetSpeakerProfileRunnable(final ProfileListener listener) {
    	return new Runnable() {
			
			@Override
			public void run() {
				// A SUCCESS code leads to onSpeakerProfileReset; any other code leads to onError
				// with that code.
				final EDRReturnCode ret = _dictationRecognizer.resetSpeakerProfile();
				
				if(listener != null) {
					_mainThreadHandler.post(new Runnable(){

						@Override
						public void run() {
							if(ret == EDRReturnCode.EDRRETURNCODE_SUCCESS) {
								listener.onSpeakerProfileReset();
							} else {
								listener.onError(new EdrErrorImpl(ret));
							}
						}
						
					});
				}
			}
		};
    }
	 

    /**
     * One per recognition: it acts as the audio sink and as the native event listener, and
     * forwards results to the caller's listener.
     */
    private static class RecognitionInstance extends AudioSink<AudioChunk> implements IDictationRecognizerListener {

        private final EdrRecognizerImpl _recognizer;
        private final EdrRecognizer.RecognitionListener _listener;

        
        public RecognitionInstance(EdrRecognizerImpl recognizer,
                                   RecognitionListener listener) {
            super(null);
            _recognizer = recognizer;
            _listener = listener;
        }

        @Override
        public void chunksAvailable(AudioSource<AudioChunk> audioSource) {
            // An instance that is no longer current logs a warning and posts no audio.
            synchronized (_recognizer) {
                if (_recognizer._currentRecognitionInstance != this) {
                    Logger.warn(this, "Got audio for old recognition");
                    return;
                }
            }
            // Each non-empty chunk is posted as its own push runnable; null or zero-length arrays
            // are skipped.
            List<AudioChunk> chunks = audioSource.getAllAudioChunksForSink(this);
            for (int i = 0; i < chunks.size(); i++) {
                AudioChunk chunk = chunks.get(i);
                short[] bytes = chunk.audioShorts;
                if(bytes != null && bytes.length > 0)
                    _recognizer._workerThreadHandler.post(_recognizer.getPushAudioRunnable(bytes));
            }
        }

        @Override
        public void framesDropped(AudioSource<AudioChunk> audioSource) {
            // Dropped frames and a closed source both end listening without feedback or waiting.
            _recognizer._workerThreadHandler.post(_recognizer.getStopListeningRunnable(false));
        }

        @Override
        public void sourceClosed(AudioSource<AudioChunk> audioSource) {
            _recognizer._workerThreadHandler.post(_recognizer.getStopListeningRunnable(false));
        }

        @Override
        public void eventCallback(final Event event) {
            
        	// The native event type is read through a mutable out-parameter and converted to the
        	// enum used in the switch.
        	EDRMutableRecognizerEvent eventType = new EDRMutableRecognizerEvent();
            event.getType(eventType);
            EDRRecognizerEvent cEvent = eventType.toEDRRecognizerEvent();
            switch (cEvent) {
                // The result strings are copied into an EdrResultImpl before the native array is
                // deleted, and the copy is posted to the listener.
                case EDRRECOGNIZEREVENT_RESULTS:
                    
                    // Results
                    EventResults result = (EventResults) event;

                    StringArray resultsString = new StringArray();
                    result.getResults(resultsString);
                    EdrResultImpl edrResult = new EdrResultImpl(resultsString);
                    
                    // Delete local reference
                    resultsString.delete();
                    
                    _recognizer._mainThreadHandler.post(_recognizer.getOnResultRunnable(edrResult, _listener));
                    
                    break;
                    
                // Under the recognizer lock, the current instance is cleared and an end-marker
                // result is posted, so the listener sees end-of-recognition as its last result.
                case EDRRECOGNIZEREVENT_END_OF_RECOGNITION:
                    synchronized (_recognizer) {
                    	_recognizer._currentRecognitionInstance = null;
                    	
                    	EdrResultImpl endOfResult = new EdrResultImpl(true);
                    	// Post the end of result 
                    	_recognizer._mainThreadHandler.post(_recognizer.getOnResultRunnable(endOfResult, _listener));
                    }
                    break;
                // All other event types are ignored.
                default:
                    break;
            }
            
        }
        
        /**
         * A SUCCESS code or a null listener posts nothing; otherwise onError runs on the main
         * thread.
         */
        public void onError(final EDRReturnCode returnCode) {
        	if(_listener != null && returnCode != EDRReturnCode.EDRRETURNCODE_SUCCESS){
        		 _recognizer._mainThreadHandler.post(_recognizer.getRecognitionOnError(returnCode, _listener));
        	}
        }
    }
}
