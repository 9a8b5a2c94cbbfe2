/*
 * Lazily creates one shared factory that builds AudioPlayerImpl objects, each wired to a
 * main-thread handler, two new worker threads and four new condition variables. setInstance
 * replaces the shared factory, so later instance() calls return the replacement until it is set
 * again.
 */
package com.ixnotec.speechkit;

import android.os.ConditionVariable;

import com.ixnotec.dragon.toolkit.oem.api.Factory;
import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;
import com.ixnotec.dragon.toolkit.oem.api.WorkerThread;

class AudioPlayerFactory {

	private static AudioPlayerFactory _instance;
	
	public static AudioPlayerFactory instance() {
		if(_instance == null) {
			_instance = new AudioPlayerFactory();
		}
		return _instance;
	}
	
	static void setInstance(AudioPlayerFactory instance) {
		_instance = instance;
	}
	
	/**
	 * Nothing is shared between players: each call allocates fresh threads and conditions, and
	 * AudioPlayerImpl's constructor starts both threads.
	 */
	public AudioPlayer buildAudioPlayer() {
		NMTHandler mainThread = Factory.createNMTHandler();
		WorkerThread playerWorkerThread = Factory.createWorkerThread();
		WorkerThread audioWorkerThread = Factory.createWorkerThread();
		ConditionVariable audioQueueCondition = new ConditionVariable();
		ConditionVariable playbackCondition = new ConditionVariable();
		ConditionVariable audioActivityCondition = new ConditionVariable();
		ConditionVariable audioPlaybackCondition = new ConditionVariable();
		
		return new AudioPlayerImpl(mainThread, playerWorkerThread, audioWorkerThread,
				audioQueueCondition, playbackCondition, audioActivityCondition,
				audioPlaybackCondition);
	}
}
