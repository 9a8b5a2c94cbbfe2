package com.ixnotec.dragon.toolkit.audio.sources;

import com.ixnotec.dragon.toolkit.audio.AbstractAudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSink;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;

/**
 * This is an extended version of {@link AudioSource} that lets subclasses focus
 * on having one sink only, and only worrying about getting data into the source.
 *
 * <p>
 * This hides sink information until the point of getting a sink, at which point
 * the {@link #onSinkConnected(AudioSink)} method will be called to let the source know that
 * a sink is connected.</p>
 *
 * <p>
 * Here are the different ways to notify the sink.
 *
 * <ul>
 * <li>{@link #notifyChunksAvailable()}<br/>
 * If the buffer is not empty and one wants to let the sink know data is there.</li>
 *
 * <li>{@link #notifyFramesDropped()}: <br/>
 * If data had to be dropped, this lets the connected sink know.</li>
 *
 * <li>{@link #notifySourceClosed()}: <br/>
 * If the source is closed, this lets the sink know.
 * </ul></p>
 *
 * @param <ChunkType> see {@link AudioSource}
 */
public abstract class SingleSinkSource<ChunkType extends AbstractAudioChunk> extends AudioSource<ChunkType> {
	/**
	 * Records a close that happened with no sink connected, so it can be replayed when one
	 * connects.
	 */
	private boolean _closed;
	private boolean _framesDropped;
	private AudioSink<ChunkType> _connectedSink;

	/**
	 * Constructor
	 * @param mainThreadHandler
	 *            The handler given to the super constructor.
	 */
	protected SingleSinkSource(NMTHandler mainThreadHandler) {
		super(mainThreadHandler);
	}

	protected void notifyChunksAvailable() {
		if (_connectedSink != null) {
			_connectedSink.chunksAvailable(this);
		}
	}

	/**
	 * Notifies the sink of frames that were dropped. If no sink is connected
	 * the notification is remembered until a sink is connected.
	 */
	protected void notifyFramesDropped() {
		if (_connectedSink != null) {
			_connectedSink.framesDropped(this);
		} else {
			// Several drops while unconnected collapse into one framesDropped on the next connect.
			_framesDropped = true;
		}
	}

	protected void notifySourceClosed() {
		if (!_closed) {
			if (_connectedSink != null) {
				// _closed stays false on this path. Only a close with no sink connected is
				// remembered.
				_connectedSink.sourceClosed(this);
			} else {
				_closed = true;
			}
		}
	}

	@Override
	public final int getChunksAvailableForSink(AudioSink<ChunkType> sink) {
		// Any sink other than the connected one sees an empty source.
		return (sink == _connectedSink ? getChunksAvailable() : 0);
	}

	@Override
	public final boolean isEmptyForSink(AudioSink<ChunkType> sink) {
		return (sink == _connectedSink ? isEmpty() : true);
	}

	@Override
	public final ChunkType getAudioChunkForSink(AudioSink<ChunkType> sink) {
		return (sink == _connectedSink ? getAudioChunk() : null);
	}

	protected abstract ChunkType getAudioChunk();

	@Override
	protected final void audioSinkConnected(final AudioSink<ChunkType> sink) {
		_connectedSink = sink;
		onSinkConnected(_connectedSink);
		// The replay is posted, so the sink gets its callbacks after the connect call returns. The
		// check below skips it if another sink has replaced this one by then.
		_mainThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				if (sink != _connectedSink) {
					return;
				}
				// Replay order is dropped frames, then available chunks, then close.
				if (_framesDropped) {
					_framesDropped = false;
					sink.framesDropped(SingleSinkSource.this);
				}
				if (!isEmpty()) {
					sink.chunksAvailable(SingleSinkSource.this);
				}
				if (_closed) {
					sink.sourceClosed(SingleSinkSource.this);
				}
			}
		});
	}

	@Override
	protected final void audioSinkDisconnected(AudioSink<ChunkType> sink) {
		if (sink == _connectedSink) {
			_connectedSink = null;
			onSinkDisconnected(sink);
		} else {
			Logger.warn(this, "Wrong sink disconnected");
		}
	}

	protected void onSinkConnected(AudioSink<ChunkType> sink) {
	}
	protected void onSinkDisconnected(AudioSink<ChunkType> sink) {
	}
}
