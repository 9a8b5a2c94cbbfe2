package com.ixnotec.speechkit;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSink;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;

/**
 * Copies every chunk from its source into one Audio's buffer and reports when that source closes.
 */
class AudioResourceSink extends AudioSink<AudioChunk> {

	interface AudioResourceListener {
		void onResourceLoaded();
	}

	private AudioResourceListener _listener;
	private Audio _audio;

	/**
	 * This class will populate the local audio buffer
	 * 
	 * @param listener
	 *            An object to notify when the audio resource is fully loaded.
	 * @param looper
	 *            Target thread
	 */
	public AudioResourceSink(Audio audio, AudioResourceListener listener,
			NMTHandler looper) {
		super(looper);
		this._listener = listener;
		this._audio = audio;
	}

	/*
	 * (non-Javadoc)
	 * @see com.ixnotec.dragon.toolkit.audio.AudioSink#chunksAvailable(com.ixnotec.dragon.toolkit.audio.AudioSource)
	 */
	public void chunksAvailable(AudioSource<AudioChunk> audioSource) {
		// The count is read once; chunks that arrive during the loop are taken on the next
		// chunksAvailable call.
		int chunksAvailable = audioSource.getChunksAvailable();

		for(int i = 0; i < chunksAvailable; i++) {
			AudioChunk chunk = audioSource.getAudioChunkForSink(this);
			_audio.addNewChunk(chunk);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.ixnotec.dragon.toolkit.audio.AudioSink#framesDropped(com.ixnotec.dragon.toolkit.audio.AudioSource)
	 */
	public void framesDropped(AudioSource<AudioChunk> audioSource) {
	}

	/*
	 * (non-Javadoc)
	 * @see com.ixnotec.dragon.toolkit.audio.AudioSink#sourceClosed(com.ixnotec.dragon.toolkit.audio.AudioSource)
	 */
	public void sourceClosed(AudioSource<AudioChunk> audioSource) {
		// tell the listener that the resource has loaded
		if(_listener != null) {
			// The source closing is the only completion signal; Audio sets its loaded flag from
			// this.
			_listener.onResourceLoaded();
		}
	}

}
