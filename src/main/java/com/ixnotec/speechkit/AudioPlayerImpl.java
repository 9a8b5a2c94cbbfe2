package com.ixnotec.speechkit;

import android.os.ConditionVariable;
import android.util.Log;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.sinks.PlayerSink;
import com.ixnotec.dragon.toolkit.audio.sinks.SpeakerPlayerSink;
import com.ixnotec.dragon.toolkit.audio.sources.StreamingBufferAudioSource;
import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;
import com.ixnotec.dragon.toolkit.oem.api.WorkerThread;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Public calls are posted to _workerThread. The playback loop, run(), runs on _playbackThread, and
 * the player chain is built on the main thread.
 */
class AudioPlayerImpl implements AudioPlayer, PlayerSink.Listener,
		Audio.InternalAudioListener, Runnable, StreamingBufferAudioSource.Listener<AudioChunk> {
	
	/**
	 * In milliseconds; used as the block() timeout while waiting for load activity.
	 */
	private static final int AUDIO_ACTIVITY_TIMEOUT = 5000; //wait 5 seconds
	
	private NMTHandler _mainThread;
	private WorkerThread _workerThread;
	private NMTHandler _workerThreadHandler;
	private WorkerThread _playbackThread;
	
	private AudioPlayer.Listener _listener;
	
	private ConditionVariable _audioQueueCondition;
	private ConditionVariable _playbackCondition;
	private ConditionVariable _audioActivityCondition;
	private ConditionVariable _audioPlaybackCondition;

	private StreamingBufferAudioSource<AudioChunk> _streamingBuffer = null;
	private PlayerSink _playerSink = null;
	private LinkedBlockingQueue<Audio> _audioQueue;
	private boolean _isAudioPlaybackComplete = false;
	private boolean _isPlayerStarted;
	private boolean _isLoopEnded;
	private Object _audioQueueSync;
	private Object _audioLoadedSync;
	private Set<Audio> _loadedAudios = new HashSet<Audio>();
	private Object _audioLoopCancelSync;
	private Object _audioChainSync;
	private Audio _currentAudio = null;
	private int _lastChunkIndex;

	AudioPlayerImpl(NMTHandler mainThread, WorkerThread playerWorkerThread,
			WorkerThread audioWorkerThread, ConditionVariable audioQueueCondition,
			ConditionVariable playbackCondition,
			ConditionVariable audioActivityCondition,
			ConditionVariable audioPlaybackCondition) {
		_audioQueue = new LinkedBlockingQueue<Audio>();
		_isPlayerStarted = false;
		
		_audioQueueSync = new Object();
		_audioLoadedSync = new Object();
		_audioLoopCancelSync = new Object();
		_audioChainSync = new Object();
		
		_mainThread = mainThread;
		
		_workerThread = playerWorkerThread;
		_workerThreadHandler = _workerThread.getHandler();
		_workerThread.start();
		
		_playbackThread = audioWorkerThread;
		_playbackThread.start();
		
		_audioQueueCondition = audioQueueCondition;
		_playbackCondition = playbackCondition;
		_audioActivityCondition = audioActivityCondition;
		_audioPlaybackCondition = audioPlaybackCondition;
	}
	
	/**
	 * Closes the playback gate so the playback loop pauses, or opens it
	 * so the loop can continue.
	 * @param doPause True if pause playing
	 */
	private void pausePlayback(boolean doPause) {
		if(doPause) {
			_playbackCondition.close();
		} else {
			_playbackCondition.open();
		}
	}
	
	private void clearQueue() {
		synchronized (_audioQueueSync) {
			_audioQueue.clear();
		}
	}
	
	/**
	 * The loop is posted only once per start. Later calls only reopen the pause gate.
	 */
	private void enablePlayback() {
		pausePlayback(false);
		
		// start the loop
		if(!_isPlayerStarted) {
			this._isPlayerStarted = true;
			this._isLoopEnded = false;
			_playbackThread.getHandler().post(this);
		}
	}
	
	private void disablePlayback() {
		if(_isPlayerStarted) {
			this._isPlayerStarted = false;
			// Every gate and condition is opened, so the loop cannot stay blocked anywhere and can
			// see _isPlayerStarted as false.
			pausePlayback(false);
			
			_audioActivityCondition.open();
			_audioPlaybackCondition.open();
			_audioQueueCondition.open();
			
			// wake the loop if
			// it's waiting for audio to be enqueued
			synchronized (_audioQueueSync) {
				_audioQueueSync.notify();
			}
			
			synchronized (_audioLoopCancelSync) {
				try {
					// Blocks the worker thread until run() has left its loop, which it may
					// already have done.
					while(!_isLoopEnded) {
						_audioLoopCancelSync.wait();
					}
				} catch (InterruptedException e) {
					Log.e("SpeechKit", "Timed out waiting for the Audio Player loop to cancel");
				}
			}
		}
	}
	
	/**
	 * run() holds _audioChainSync while calling this and releases it in wait(), so the notify
	 * below cannot arrive before that wait.
	 */
	private void startStreaming() {
		_mainThread.post(new Runnable() {
			public void run() {
				synchronized (_audioChainSync) {
					_playerSink = new SpeakerPlayerSink(AudioType.PCM_16k);
					_streamingBuffer = new StreamingBufferAudioSource<AudioChunk>(AudioType.PCM_16k, _mainThread);
					_playerSink.connectAudioSource(_streamingBuffer);
					_streamingBuffer.start(AudioPlayerImpl.this);
					_playerSink.startPlaying(AudioPlayerImpl.this);
					_audioChainSync.notify();
				}
			}
		});
	}
	
	private void stopStreaming() {
		_mainThread.post(new Runnable() {
			public void run() {
				_streamingBuffer.stop();
			}
		});
	}
	
	public void play() {
		_workerThreadHandler.post(new Runnable() {
			public void run() {
				enablePlayback();
			}
		});
	}

	/**
	 * The queue is cleared first. enqueue() posts a further task, so the audio is added after this
	 * task has run.
	 */
	public void playAudio(final Audio audio) {
		_workerThreadHandler.post(new Runnable() {
			
			public void run() {
				clearQueue();
				enqueue(audio);
				enablePlayback();
			}
		});
	}

	public void pause() {
		_workerThreadHandler.post(new Runnable() {
			public void run() {
				pausePlayback(true);
			}
		});
	}

	public void stop() {
		// If the loop was never started, stop() does nothing.
			_workerThreadHandler.post(new Runnable() {
				
				public void run() {
					if(_isPlayerStarted) {
						clearQueue();
						disablePlayback();
					}
				}
			});
	}

	public void enqueue(final Audio audio) {
		Checker.instance().checkArgForNull("audio", audio);
		_workerThreadHandler.post(new Runnable() {
			public void run() {
				// need to lock around the synch code
				synchronized (_audioQueueSync) {
					try {
						// put the audio into the queue
						_audioQueue.put(audio);
						
						// add the internal audio listener
						audio.addInternalAudioListener(AudioPlayerImpl.this);
					} catch (InterruptedException e) {
						e.printStackTrace();
					} finally {
						// tell the next iteration of the loop to run
						_audioQueueSync.notify();
					}
				}
			}
		});
	}
	
	public void setListener(AudioPlayer.Listener listener) {
		_listener = listener;
	}
	
	/* (non-Javadoc)
	 * @see com.ixnotec.speechkit.Audio.InternalAudioListener#onReceiveChunks(com.ixnotec.speechkit.Audio)
	 */
	public void onReceiveChunks(Audio audio) {
		//reset the time-out timer
		_audioActivityCondition.open();
	}
	
	/* (non-Javadoc)
	 * @see com.ixnotec.speechkit.Audio.InternalAudioListener#onComplete(com.ixnotec.speechkit.Audio)
	 */
	public void onComplete(Audio audio) {
		// Sharing this lock with the loop keeps marking the audio loaded separate from the loop
		// reading it and closing the activity condition.
		synchronized (_audioLoadedSync) {
			// mark this audio as loaded
			_loadedAudios.add(audio);
			
			// reset the time-out timer
			_audioActivityCondition.open();
		}
	}

	/**
	 * main loop
	 */
	public void run() {
		while(_isPlayerStarted) {
			// close the playback complete condition because no audio 
			// has been played yet
			_audioPlaybackCondition.close();
			 
			Audio audio;
			synchronized (_audioQueueSync) {
				// pause here if the audio playback queue is empty and playback was not stopped
				if(_audioQueue.isEmpty() && _isPlayerStarted) {
					try {
						// Waits only once. A wake with the queue still empty gives a null peek,
						// and the loop goes round again.
						_audioQueueSync.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
				// peek to see if there is a complete Audio object on the
				// queue but don't remove it until the end of the loop
				audio = _audioQueue.peek();
			}
				// onStarted and onStopped report this Audio to the listener.
				this._currentAudio = audio;
				
				/**
				 * in this case we peeked and there is no value to process so
				 * continue the loop and wait for one to be available
				 */
				if(audio == null) {
					continue;
				}
					
				// register for optional chunk, completed, and cancelled
				audio.addInternalAudioListener(this);
				
				// initialize playback data
				int chunkIndexToStart = 0;
				// This is the cursor into the Audio's buffer. Each pass pushes only the chunks
				// from the cursor onward and then moves it on. For example, 3 chunks and then 5
				// buffered: the second pass pushes 2 and the cursor becomes 5.
				this._lastChunkIndex = chunkIndexToStart;
				
				/**
				 * build the player chain and wait until it is ready
				 */
				synchronized (_audioChainSync) {
					startStreaming();
					try {
						_audioChainSync.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
				boolean isLoadComplete = false;
				/**
				 * loop until the audio buffer is loaded or playback is stopped
				 */
				while(!isLoadComplete && _isPlayerStarted) {
					// call block to pause the audio loop
					_playbackCondition.block();
					
					// call block w/timeout for chunks
					if(!_audioActivityCondition.block(AUDIO_ACTIVITY_TIMEOUT)) {
						// A timeout is logged and the loaded state is still checked; the pass
						// pushes any new chunks and then waits again.
						Log.e("AudioPlayer", "Timed out waiting for Audio to be fully loaded.");
						synchronized (_audioLoadedSync) {
							isLoadComplete = _loadedAudios.contains(audio);
						}
					} else {
						// not timed out so check whether loading has finished
						synchronized (_audioLoadedSync) {
							isLoadComplete = _loadedAudios.contains(audio);
							
							// reset the time-out timer
							_audioActivityCondition.close();
						}
					}
					
					// get the available chunks from the audio buffer
					List<AudioChunk> availableChunks = 
							audio.getAllAudioChunksFromIndex(_lastChunkIndex);
					
					for(AudioChunk chunk : availableChunks) {
						_streamingBuffer.pushAudio(chunk);
					}
					
					_lastChunkIndex += availableChunks.size();
				}

				// Stopping the buffer lets the sink finish; its onStopped opens
				// _audioPlaybackCondition.
				stopStreaming();

				//wait for the buffer to be empty
				_audioPlaybackCondition.block();

				// check that the audio playback is complete
				if(this._isAudioPlaybackComplete) {
					// remove from the queue
					_audioQueue.remove(audio);
					
					// Clear this Audio's loaded mark and reset the playback flag for the next Audio.
					synchronized (_audioLoadedSync) {
						_loadedAudios.remove(audio);
					}
					this._isAudioPlaybackComplete = false;
				} else {
					Log.e("SpeechKit", "Audio should already be completed!");
				}
		}
		
		// reset the time-out timer
		_audioActivityCondition.close();
		
		// set cancelled workflow
		synchronized (_audioLoopCancelSync) {
			// Wakes disablePlayback(), which is waiting for the loop to end.
			_isLoopEnded = true;
			_audioLoopCancelSync.notify();
		}
	}
	
	/* (non-Javadoc)
	 * @see com.ixnotec.dragon.toolkit.audio.sources.StreamingBufferAudioSource.Listener#onAudioSourceError(com.ixnotec.dragon.toolkit.audio.AudioSource, int, java.lang.String)
	 */
	public void onAudioSourceError(AudioSource<AudioChunk> audioSource,
			int errorCode, String errorMessage) {
	}

	/* (non-Javadoc)
	 * @see com.ixnotec.dragon.toolkit.audio.sources.StreamingBufferAudioSource.Listener#onAudioSourceStarted(com.ixnotec.dragon.toolkit.audio.AudioSource)
	 */
	public void onAudioSourceStarted(AudioSource<AudioChunk> audioSource) {
	}

	/* (non-Javadoc)
	 * @see com.ixnotec.dragon.toolkit.audio.sources.StreamingBufferAudioSource.Listener#onAudioSourceStopped(com.ixnotec.dragon.toolkit.audio.AudioSource)
	 */
	public void onAudioSourceStopped(AudioSource<AudioChunk> audioSource) {
	}
	
	/* (non-Javadoc)
	 * @see com.ixnotec.dragon.toolkit.audio.sinks.PlayerSink.Listener#onStarted(com.ixnotec.dragon.toolkit.audio.sinks.PlayerSink)
	 */
	public void onStarted(PlayerSink audioSink) {
		// notify the listener that audio has started playing
		if(_listener != null) {
			_listener.onBeginPlaying(AudioPlayerImpl.this, _currentAudio);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.ixnotec.dragon.toolkit.audio.sinks.PlayerSink.Listener#onStopped(com.ixnotec.dragon.toolkit.audio.sinks.PlayerSink)
	 */
	public void onStopped(PlayerSink audioSink) {
		// Read before the callback so the listener gets the Audio that was playing.
		Audio audio = this._currentAudio;
		this._isAudioPlaybackComplete = true;

		// disable the wait
		_audioPlaybackCondition.open();
		
		// notify the listener that audio has finished playing
		if(_listener != null) {
			_listener.onFinishedPlaying(AudioPlayerImpl.this, audio);
		}
	}
}
