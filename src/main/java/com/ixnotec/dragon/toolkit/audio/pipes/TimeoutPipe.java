/*
 * Buffers chunks like its parent pipe while adding up their audioDuration, and calls the
 * listener's onTimeout once, when the running total first reaches timeoutMs. Connecting a source
 * resets the total and the flag, so each connection is timed on its own.
 */
package com.ixnotec.dragon.toolkit.audio.pipes;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

public class TimeoutPipe<AudioChunkType extends AudioChunk> extends BufferingPipe<AudioChunkType> {
	private final int _timeoutMs;
	private final Listener _listener;
	
	private int _ms;
	private boolean _timedOut;

	public TimeoutPipe(int timeoutMs, Listener listener) {
		Checker.checkArgForCondition("timeoutMs", "greater than 0", timeoutMs > 0);
		Checker.checkArgForNull("listener", listener);
		
		_timeoutMs = timeoutMs;
		_listener = listener;
	}

	@Override
	protected void onChunkBuffered(AudioChunkType chunk) {
		super.onChunkBuffered(chunk);
		
		_ms += chunk.audioDuration;
		// The flag stops later chunks from firing again; with timeoutMs 500 and 200 ms chunks, the
		// call happens on the third chunk, at 600 ms.
		if(_ms >= _timeoutMs && !_timedOut) {
			_timedOut = true;
			_listener.onTimeout();
		}
	}
	
	@Override
	public void connectAudioSource(AudioSource<AudioChunkType> src) {
		_ms = 0;
		_timedOut = false;
		
		super.connectAudioSource(src);
	}
	
	public interface Listener {
		public void onTimeout();
	}
}
