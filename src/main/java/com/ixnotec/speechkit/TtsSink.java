/*
 * Receives synthesized audio chunks from a connected source, appends them to the transaction's
 * Audio, and marks that Audio completed when the source closes. On the first chunk it posts one
 * task to a main-thread handler, which notifies the listener and, for autoplay transactions,
 * starts playback.
 */
package com.ixnotec.speechkit;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSink;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.oem.api.Factory;
import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;

import java.util.ArrayList;
import java.util.List;

class TtsSink extends AudioSink<AudioChunk> {

	private TtsTransaction _ttsTransaction;
	private Transaction.Listener _listener;
	private NMTHandler _mainThread;
	private Audio _audio;

	/**
	 * Starts true and is cleared on the first chunk, so the posted notification and autoplay start
	 * happen at most once per sink.
	 */
	private boolean _firstChunk;

	public TtsSink(TtsTransaction ttsTransaction, Transaction.Listener listener) {
		super(null);
		_mainThread = Factory.createNMTHandler();
		_ttsTransaction = ttsTransaction;
		_listener = listener;
		_audio = _ttsTransaction.getAudio();
		_firstChunk = true;
	}

	@Override
	public void chunksAvailable(AudioSource<AudioChunk> source) {
		// Chunks are added to the Audio whether or not a listener was supplied.
		if (source.getChunksAvailable() > 0) {

			List<AudioChunk> chunks = new ArrayList<AudioChunk>();
			// Collects the chunks available for this sink into a fresh list, which the loop below
			// appends to _audio in arrival order.
			source.getAllAudioChunksForSink(this, chunks);

			for (AudioChunk chunk : chunks) {
				_audio.addNewChunk(chunk);
				if (_firstChunk) {
					_firstChunk = false;
					_mainThread.post(new Runnable() {
						@Override
						public void run() {
							if (_listener != null) {
								_listener.onAudio(_ttsTransaction, _audio);
							}

							//If this is set to autoplay, we have to manually kick off the playback
							if (_ttsTransaction.isAutoplay()) {
								// play() is called before enqueue(_audio). The Audio is enqueued
								// while it may still be filling, because only sourceClosed marks
								// it completed.
								_ttsTransaction.getSession().getAudioPlayer().play();
								_ttsTransaction.getSession().getAudioPlayer().enqueue(_audio);
							}
						}
					});
				}
			}
		}
	}

	@Override
	public void framesDropped(AudioSource<AudioChunk> source) {

	}

	@Override
	public void sourceClosed(AudioSource<AudioChunk> source) {
		_audio.setCompleted();
	}
}
