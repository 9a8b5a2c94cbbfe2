package com.ixnotec.speechkit;

import android.content.Context;
import android.net.Uri;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.sources.BurstFileRecorderSource;
import com.ixnotec.dragon.toolkit.audio.sources.RecorderSource;
import com.ixnotec.dragon.toolkit.oem.api.Factory;
import com.ixnotec.dragon.toolkit.oem.api.FileManager;
import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;
import com.ixnotec.dragon.toolkit.oem.api.WorkerThread;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Class to handle a short, pre-loaded audio file for quicker playback. Use this class to reduce latency between
 * request and playback of an audio file. Because Audio objects are pre-loaded, the Audio objects may require
 * a large block of memory.
 * 
 */
public class Audio {
	
	/**
	 * Holds every chunk loaded so far, in arrival order. Only load() clears it, so a chunk's
	 * position stays fixed and readers can resume from an index.
	 */
	LinkedBlockingQueue<AudioChunk> _internalBuffer = new LinkedBlockingQueue<AudioChunk>();

	private NMTHandler _mainThread;
	private WorkerThread _workerThread;
	private boolean _isLoadComplete;
	private Set<InternalAudioListener> _internalListeners;
	
	private Object _internalBufferSync;
	
	private Uri _uri;
	private Context _androidContext;
	private String _assetFullPath;
	
	/**
	 * Constructor for the Audio object.
	 * @param context Android Application or Activity context.
	 * @param resourceId Resource id for an existing resource
	 * @param pcmFormat {@link PcmFormat} must be 16kHz, 16bit,	Signed, Mono.
	 */
	public Audio(Context context, int resourceId, PcmFormat pcmFormat) {
		this(context, Uri.parse("android.resource://" + context.getPackageName() + "/" + resourceId), pcmFormat);
	}
	
	/**
	 * Constructor for the Audio object. Loads the resource supplied by the Uri.
	 * @param context Android Application or Activity context.
	 * @param uri Uri of the resource. The "assets" scheme loads an Android asset, any other scheme is opened
	 *            through the content resolver.
	 * @param pcmFormat {@link PcmFormat} must be 16kHz, 16bit,	Signed, Mono.
	 */
	public Audio(Context context, Uri uri, PcmFormat pcmFormat) {
		this();
		Checker.instance().checkArgForNull("context", context);
		Checker.instance().checkArgForNull("uri", uri);
		Checker.instance().checkArgForNull("pcmFormat", pcmFormat);
		
		// Only signed 16-bit, 16000 Hz, single-channel PCM is accepted, matching the
		// AudioType.PCM_16k used when the source is built.
		if(pcmFormat.getSampleFormat() != PcmFormat.SampleFormat.SignedLinear16
				|| pcmFormat.getSamplingRate() != 16000
				|| pcmFormat.getNumChannels() != 1) {
			throw new IllegalArgumentException("Invalid PcmFormat");
		}
		
		_androidContext = context;

		// Exactly one of _assetFullPath and _uri ends up set; getBurstFileRecorderSource picks its
		// branch by which one is non-null.
		if(uri.getScheme().equals("assets")) {
			_assetFullPath = uri.getPath();
		}
		else {
			_uri = uri;
		}

		// Loading runs on the worker thread, so the constructor returns before any chunk is
		// buffered.
		load();
	}
	
	/**
	 * Sets up threads, listeners and the lock without loading anything; the public constructors
	 * chain here first.
	 */
	Audio() {
		this._mainThread = Factory.createNMTHandler();
		this._workerThread = Factory.createWorkerThread();
		this._isLoadComplete = false;
		this._internalListeners = new HashSet<Audio.InternalAudioListener>();
		
		this._internalBufferSync = new Object();
	}
	
	/**
	 * Read the audio data async into the local buffer
	 */
	private void load() {
		_internalBuffer.clear();
		_isLoadComplete = false;
		
		// The worker is started only while still NEW, so calling load() again reuses the running
		// thread.
		if(_workerThread.getThread().getState() == Thread.State.NEW) {
			_workerThread.start();
		}
		_workerThread.getHandler().post(new Runnable() {
			
			public void run() {
				RecorderSource source = null;
				try {
					source = getBurstFileRecorderSource();
				} catch (FileNotFoundException e) {
					// If the file cannot be opened, no chunks arrive; completion is still reported
					// so listeners get onComplete.
					setCompleted();
					return;
				}
				
				// connect an AudioResourceSink to populate the audio chunk buffer
				// when the audio resource is loaded complete, the listener will be 
				// notified with onResourceLoaded() and the completed flag will be set
				new AudioResourceSink(Audio.this, new AudioResourceSink.AudioResourceListener() {
					
					public void onResourceLoaded() {
						setCompleted();
					}
				}, null)
				.connectAudioSource(source);
				
				source.startRecording();
			}
		});
	}
	
	BurstFileRecorderSource getBurstFileRecorderSource() throws FileNotFoundException {
		BurstFileRecorderSource bfrSource = null;
		if(_uri != null) {
			InputStream inputStream = _androidContext.getContentResolver().openInputStream(_uri);
			bfrSource = new BurstFileRecorderSource(AudioType.PCM_16k, inputStream);
		}
		else {
			// The asset path must contain a '/' and a '.' after it. For "/sounds/beep.pcm": folder
			// "/sounds", fileName "beep", fileExt ".pcm" (the extension keeps its dot).
			int startExtensionIndex = _assetFullPath.lastIndexOf(".");
			int startAssetResourceFolderIndex = _assetFullPath.lastIndexOf("/");
			
			String fileExt = _assetFullPath.substring(startExtensionIndex, _assetFullPath.length());
			String folder = _assetFullPath.substring(0, startAssetResourceFolderIndex);
			String fileName = _assetFullPath.substring(startAssetResourceFolderIndex + 1, startExtensionIndex);
			
			FileManager fileManager = Factory.createFileManager(
					Factory.createNMTContext(_androidContext), fileExt, folder);
			bfrSource = new BurstFileRecorderSource(AudioType.PCM_16k, fileName, fileManager, true);
		}
		return bfrSource;
	}
	
	/**
	 * adds a new chunk to the current collection
	 * @param audioChunk the next audio chunk
	 */
	// this should only be called by an AudioSink object
	void addNewChunk(AudioChunk audioChunk) {
		// Adding and notifying share the lock with the buffer check in addInternalAudioListener.
		synchronized (_internalBufferSync) {
			_internalBuffer.add(audioChunk);
			notifyChunksAvailable();
		}
	}
	
	// the AudioPlayer will decide how many chunks to pass forward to the sink
	List<AudioChunk> getAllAudioChunksFromIndex(int index) {
		// Returns a new list with the chunks at position index and beyond; an index at or past the
		// size gives an empty list.
		List<AudioChunk> chunks = new ArrayList<AudioChunk>();
		int i = 0;
		for(AudioChunk chunk : _internalBuffer) {
			if(i >= index) {
				chunks.add(chunk);
			}
			++i;
		}
		return chunks;
	}
	
	/**
	 * Replays past events to a late listener: chunks are reported if the buffer is non-empty, and
	 * completion is reported if already reached. A listener added more than once gets these
	 * replays each time.
	 */
	void addInternalAudioListener(InternalAudioListener listener) {
		_internalListeners.add(listener);
		
		// send chunk received method to new listener if new listener attached
		// AND buffer is already filled
		synchronized (_internalBufferSync) {
			if(!_internalBuffer.isEmpty()) {
				notifyChunksAvailable();
			}
		}
		
		// send completed if the new listener is attached AND
		// the complete state has already been reached
		if(_isLoadComplete) {
			notifyCompleted();
		}
	}
	
	/**
	 * Tells the load task that it has completed 
	 */
	void setCompleted() {
		// The flag is set before notifying, so a listener added afterwards still learns of
		// completion through addInternalAudioListener.
		this._isLoadComplete = true;
		notifyCompleted();
	}
	
	void notifyChunksAvailable() {
		for(InternalAudioListener listener : _internalListeners) {
			listener.onReceiveChunks(Audio.this);
		}
	}
	
	void notifyCompleted() {
		for(InternalAudioListener listener : _internalListeners) {
			listener.onComplete(Audio.this);
		}
	}
	
	/**
	 * Callbacks from an Audio to its players: new chunks were buffered, or loading finished.
	 */
	interface InternalAudioListener {
		void onReceiveChunks(Audio audioStruct);
		void onComplete(Audio audioStruct);
	}
}
