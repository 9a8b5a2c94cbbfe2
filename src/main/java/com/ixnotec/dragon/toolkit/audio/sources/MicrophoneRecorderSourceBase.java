package com.ixnotec.dragon.toolkit.audio.sources;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioRecord.OnRecordPositionUpdateListener;
import android.os.Handler;
import android.os.SystemClock;

import com.ixnotec.dragon.toolkit.audio.AbstractAudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.AudioType.Encoding;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;
import com.ixnotec.dragon.toolkit.util.internal.ObjectUtils;

import junit.framework.Assert;

/**
 * A {@link RecorderSource} to capture audio from the device's microphone.
 */
public abstract class MicrophoneRecorderSourceBase<AudioChunkType extends AbstractAudioChunk> extends RecorderSource<AudioChunkType>{

	// MediaRecorder.AudioSource.VOICE_RECOGNITION
	private static final int DEFAULT_AUDIO_SOURCE = 6;

	/**
	 * Sets the platform record buffer size; 2 bytes x 16000 Hz x 0.4 s = 12800 bytes.
	 */
	private static final int PCM_BUFFER_LENGTH_IN_MILLISECS = 400; // 400 msec = buffer can hold 12800 bytes (PCM 16, 16kHz)
	private static final int PCM_CHUNK_LENGTH_IN_MILLISECS = 20;
	
	private static final int PCM_8K_AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
	private static final int PCM_11K_AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
	private static final int PCM_16K_AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
	private static final int PCM_22K_AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    private static final int PCM_44K_AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    private static final int PCM_48K_AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;

	/**
	 * Mono by default; channelCount has to match channelConfig, because buffer and read sizes are
	 * scaled by channelCount.
	 */
	protected int channelConfig = AudioFormat.CHANNEL_IN_MONO;
	protected int channelCount = 1;

	private final int _bufferLengthInMs;
	private final int _chunkLengthInMs;
	
	private AudioRecord _recorder;
	private int _readBufferSize;
	private boolean _done;

	private AudioType _audioType;
	private int _totalRead;
	// start timestamp adjusted for audio lag in the microphone.
	private long _startTimestamp;

	private Handler _fallbackReadHandler;

	private Runnable _fallBackReadRunnable;

	private int _sourceType;

	/**
	 * Creates a new recorder using {@link MediaRecorder}.AudioSource.VOICE_RECOGNITION
	 * as source.
	 */
	protected MicrophoneRecorderSourceBase(AudioType audioType){
		this(audioType, PCM_BUFFER_LENGTH_IN_MILLISECS, null);
	}

	/**
	 * Creates a new recorder.
	 * @param audioSource The audio source on which to record audio.
	 */
	protected MicrophoneRecorderSourceBase(int audioSource, AudioType audioType){
		this(audioSource, audioType, PCM_BUFFER_LENGTH_IN_MILLISECS, null);
	}

	
	/**
	 * Creates a new recorder using {@link MediaRecorder}.AudioSource.VOICE_RECOGNITION
	 * as source.
	 * @param handler the handler on which the callbacks will be invoked.
	 */
	protected MicrophoneRecorderSourceBase(AudioType audioType, NMTHandler handler){
		this(audioType, PCM_BUFFER_LENGTH_IN_MILLISECS, handler);
	}
	
	/**
	 * Creates a new recorder using {@link MediaRecorder}.AudioSource.VOICE_RECOGNITION
	 * as source.
	 * @param bufferLengthInMs buffer in which audio chunk is inserted, a value of 400 is recommended 
	 * @param handler the handler on which the callbacks will be invoked.
	 */
	protected MicrophoneRecorderSourceBase(AudioType audioType, int bufferLengthInMs, NMTHandler handler){
		this(DEFAULT_AUDIO_SOURCE, audioType, bufferLengthInMs, handler);
	}
	
	/**
	 * Creates a new recorder.
	 * @param audioSource The audio source on which to record audio.
	 * @param handler the handler on which the callbacks will be invoked.
	 */
	protected MicrophoneRecorderSourceBase(int audioSource, AudioType audioType, int bufferLengthInMs, NMTHandler handler){
		this(audioSource, audioType, bufferLengthInMs, PCM_CHUNK_LENGTH_IN_MILLISECS, handler);
	}

	/**
	 * Creates a new recorder.
	 * 
	 * @param audioSource The audio source on which to record audio. 
	 * @param audioType The supported audio type.
	 * @param bufferLengthInMs controls the size of the audio buffer into which audio data is
	 *          recorded; must be greater than 0.
	 * @param chunkLengthInMs
	 *            length of an audio chunk in milliseconds, a value of 20 is
	 *            recommended
	 * @param handler
	 *            the handler on which the callbacks will be invoked.
	 */
    protected MicrophoneRecorderSourceBase(int audioSource, AudioType audioType, int bufferLengthInMs, int chunkLengthInMs, NMTHandler handler) {
        super(audioType, handler);
        Checker.checkArgForCondition("bufferLengthInMs", "stricly greater than 0", bufferLengthInMs > 0);
        _sourceType = audioSource;
        _bufferLengthInMs = bufferLengthInMs;
        _chunkLengthInMs = chunkLengthInMs;
    }
	

	@Override
	protected boolean startRecordingInternal(AudioType audioType) {
		// Only 16-bit PCM can be recorded; buffers are read as short[].
		Assert.assertTrue(audioType.encoding == Encoding.PCM_16);
		
		_done = false;
	    _audioType = audioType;
		_totalRead = 0;
		int format = PCM_16K_AUDIO_FORMAT;
		// A frequency not listed below falls back to 16000 Hz.
		int frequency = 16000;
		if (audioType.frequency == 8000) { 
			frequency = 8000;
			format = PCM_8K_AUDIO_FORMAT;
		} else if (audioType.frequency == 11025) { 
			frequency = 11025; 
			format = PCM_11K_AUDIO_FORMAT; 
		}  else if (audioType.frequency == 16000) { 
			frequency = 16000;
			format = PCM_16K_AUDIO_FORMAT;
		} else if (audioType.frequency == 22050) { 
            frequency = 22050; 
            format = PCM_22K_AUDIO_FORMAT; 
        } else if (audioType.frequency == 44100) { 
            frequency = 44100; 
            format = PCM_44K_AUDIO_FORMAT; 
        } else if (audioType.frequency == 48000) { 
            frequency = 48000; 
            format = PCM_48K_AUDIO_FORMAT; 
        }

		int bytesPerSample = 2;
		int bufferSizeInBytes = getBufferSizeInBytes(bytesPerSample, frequency, _bufferLengthInMs);

		// Read size counts samples, not bytes; 20 ms at 16000 Hz mono gives 320 shorts.
		_readBufferSize = (_chunkLengthInMs * frequency * channelCount / 1000); 

		_recorder = new AudioRecord(_sourceType, frequency, channelConfig, format, getAdjustedBufferSizeInBytes(bufferSizeInBytes, frequency, channelConfig, format));

		if (_recorder.getState() != AudioRecord.STATE_INITIALIZED) {
			Logger.error(this, "startRecordingInternal() instantiate AudioRecord failed!!!");
			cleanup();
			return false;
		}
		
		// The fallback poll runs at half the chunk length, e.g. every 10 ms for 20 ms chunks.
		final int fallbackReadPeriod = _chunkLengthInMs/2;
		final int notificationMarkerPosition = _readBufferSize / 2;
		
		// The Handler binds to the calling thread's looper, so that thread needs one.
		_fallbackReadHandler = new Handler();
		_fallBackReadRunnable = new Runnable() {
			@Override
			public void run() {
				if(_done)
					return;
				Logger.verbose(this, "Android audio system notifications stopped, execute periodic read.");
				// The marker is re-armed before each read, so the platform can keep notifying when
				// notifications start again.
				_recorder.setNotificationMarkerPosition(notificationMarkerPosition);
				AbstractAudioChunk audioChunk = readBuffer();
				if (audioChunk != null)
					handleNewAudio((AudioChunkType) audioChunk);
				_fallbackReadHandler.postDelayed(this, fallbackReadPeriod);
			}
		};
		
		OnRecordPositionUpdateListener onPositionListener = new OnRecordPositionUpdateListener() {
			private boolean _started = false;

			@Override
			public void onMarkerReached(AudioRecord recorder) {
				if(_done)
					return;
				Logger.verbose(this, "Android audio system onMarkerReached invoked");
				// Stop the periodic read while audio system notifications are arriving.
				_fallbackReadHandler.removeCallbacks(_fallBackReadRunnable);

				recorder.setNotificationMarkerPosition(notificationMarkerPosition);
				AbstractAudioChunk audioChunk = readBuffer();
				if (audioChunk != null){
				    if(!_started){
                        _started = true;
                        // handleStarted fires only once the first non-null chunk has been read.
                        handleStarted();
                    }
                    handleNewAudio((AudioChunkType) audioChunk);
				}
				_fallbackReadHandler.postDelayed(_fallBackReadRunnable, fallbackReadPeriod);
			}

			@Override
			public void onPeriodicNotification(AudioRecord recorder) {
			}

		};
		_recorder.setRecordPositionUpdateListener(onPositionListener);
		
		_recorder.startRecording();
		// Calling the listener by hand does the first read and starts the fallback poll without
		// waiting for a marker.
		onPositionListener.onMarkerReached(_recorder);
		return true;
	}

	@Override
	protected void stopRecordingInternal() {
		if(_done)
			return;
		// The poll is removed before the final read so no read can happen after cleanup releases
		// the recorder.
		_fallbackReadHandler.removeCallbacks(_fallBackReadRunnable);
		AbstractAudioChunk audioChunk = readBuffer();
		if (audioChunk != null)
			handleNewAudio((AudioChunkType) audioChunk);
		cleanup();
		handleSourceClosed();
	}
	
	private int getBufferSizeInBytes(int bytesPerSample, int frequency, int bufferLengthInMs) {
		return bytesPerSample * frequency * bufferLengthInMs * channelCount / 1000;
	}
	
	private int getAdjustedBufferSizeInBytes(int bufferSizeInBytes, int frequency, int channelConfig, int format){
		// use the platform minimum buffer size when it is larger than the requested size
		int minBufferSize = AudioRecord.getMinBufferSize(frequency, channelConfig, format);
		// Error codes from getMinBufferSize are ignored, and the requested size is used.
		if (minBufferSize != AudioRecord.ERROR_BAD_VALUE &&  minBufferSize != AudioRecord.ERROR) {
			if (minBufferSize > bufferSizeInBytes)
				return minBufferSize;
		}
		return bufferSizeInBytes;
	}

	private void cleanup() {
		// _done is set first so that pending callbacks and polls return without touching the
		// released recorder.
		_done = true;
		if (_recorder != null) {
			if (_recorder.getState() == AudioRecord.STATE_INITIALIZED){
				Logger.debug(this, "cleanup() stop _recorder.");
				_recorder.stop();
				}
			Logger.debug(this, "cleanup() release _recorder.");
			_recorder.release();
		}
	}
	 

	/**
	 * Reads up to _readBufferSize samples from the audio record and returns them as an audio
	 * chunk.<BR>
	 * If no audio could be read, the recorder is released, the source is closed and null
	 * is returned. <BR>
	 * Returns null once the recorder is done.
	 * 
	 * Note that {@link AudioRecord}.read() is blocking until _readBufferSize audio data is read.
	 */
	private AudioChunkType readBuffer() {
		if (_done)
			return null;

		int toRead = _readBufferSize;
		short[] buf = new short[_readBufferSize];
		int areadtotal = 0;
		while(true){
			// The loop keeps reading until the buffer is full or read() returns a negative error
			// code.
			int aread = _recorder.read(buf, areadtotal, toRead);
			if(aread < 0)
				break;
			areadtotal += aread;
			toRead = toRead - aread;
			if(toRead <= 0)
				break;
		}
		
		if (areadtotal <= 0) {
			Logger.error(this, "readBuffer() _recorder.read() didn't read any audio!!!");
			cleanup();
			handleSourceClosed(false);
			return null;
		}
		if (areadtotal < _readBufferSize) { 
			Logger.warn(this, "readBuffer() _recorder.read() didn't read expected len!!! "+areadtotal);
			buf = ObjectUtils.createSubArray(buf, 0, areadtotal);
		}
		
		if(_totalRead == 0){
			// The start time is set back by the first chunk's duration, since those samples were
			// captured before this moment.
			_startTimestamp = SystemClock.uptimeMillis() - _audioType.getDuration(areadtotal);
		}
		
		// Each chunk's time is the start time plus the duration of all samples read before it, so
		// timestamps stay evenly spaced.
		long audioDataStartTimestampInMsecs = _startTimestamp + _audioType.getDuration(_totalRead);
		_totalRead += areadtotal;
		return createNewAudioChunk(_audioType, buf, audioDataStartTimestampInMsecs);
	}

	@Override
	protected boolean isCodecSupported(AudioType type) {
		return type.encoding == Encoding.PCM_16;
	}

	protected abstract AudioChunkType createNewAudioChunk(AudioType audioType, short[] audioData, long audioDataStartTimestampInMsecs);
}
