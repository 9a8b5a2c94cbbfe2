package com.ixnotec.dragon.toolkit.audio.sources;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;

/**
 * A {@link RecorderSource} to capture audio from the device's microphone.
 */
public class MicrophoneRecorderSource extends MicrophoneRecorderSourceBase<AudioChunk>{

	/**
	 * Creates a new recorder using {@link MediaRecorder}.AudioSource.VOICE_RECOGNITION
	 * as source and the PCM 16 codec.
	 */
	public MicrophoneRecorderSource(AudioType audioType){
		super(audioType);
	}
	
	public MicrophoneRecorderSource(int audioSource, AudioType audioType){
		super(audioSource, audioType);
	}
	
	/**
	 * Creates a new recorder using {@link MediaRecorder}.AudioSource.VOICE_RECOGNITION
	 * as source and the PCM 16 codec.
	 * @param handler the handler on which the callbacks will be invoked.
	 */
	public MicrophoneRecorderSource(AudioType audioType, NMTHandler handler){
		super(audioType, handler);
	}
	
	/**
	 * Creates a new recorder using {@link MediaRecorder}.AudioSource.VOICE_RECOGNITION
	 * as source and the PCM 16 codec.
	 * 
     * @param bufferLengthInMs buffer in which audio chunk is inserted,
     *        a value of 400 is recommended
	 * @param handler the handler on which the callbacks will be invoked.
	 */
	public MicrophoneRecorderSource(AudioType audioType, int bufferLengthInMs, NMTHandler handler){
		super(audioType, bufferLengthInMs, handler);
	}

	/**
	 * Creates a new recorder.
	 * 
	 * @param audioSource The audio source on which to record audio. 
	 * @param audioType The supported audio type.
	 * @param bufferLengthInMs controls the size of the audio buffer into which audio data is
	 *          recorded.
	 * @param handler
	 *            the handler on which the callbacks will be invoked.
	 */
	public MicrophoneRecorderSource(int audioSource, AudioType audioType, int bufferLengthInMs, NMTHandler handler){
		super(audioSource, audioType, bufferLengthInMs, handler);
	}
	
	/**
	 * Creates a new recorder.
	 * 
	 * @param audioSource
	 *            The audio source on which to record audio.
	 * @param audioType
	 *            The supported audio type.
	 * @param bufferLengthInMs
	 *            buffer in which audio chunk is inserted, a value of 400 is recommended
	 * @param chunkLengthInMs
	 *            length of an audio chunk in milliseconds, a value of 20 is
	 *            recommended
	 * @param handler
	 *            the handler on which the callbacks will be invoked.
	 */
    public MicrophoneRecorderSource(int audioSource, AudioType audioType, int bufferLengthInMs, int chunkLengthInMs, NMTHandler handler) {
    	super(audioSource, audioType, bufferLengthInMs, chunkLengthInMs, handler);
    }

    @Override
    protected AudioChunk createNewAudioChunk(AudioType audioType, short[] audioData, long audioDataStartTimestampInMsecs) {
        // Each chunk holds raw 16-bit samples stamped with the start time computed by the base
        // class.
        return new AudioChunk(audioType, audioData, audioDataStartTimestampInMsecs);
    }
}
