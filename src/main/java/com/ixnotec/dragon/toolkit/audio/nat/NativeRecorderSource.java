/*
 * Records 16-bit 16 kHz audio from a native recorder by polling it on a timer. After starting, it
 * reads every available chunk once each half buffer duration and passes the chunks on, reporting
 * start once with the first chunk. Stopping first drains what the recorder still holds, then stops
 * and releases it. Clearing the recorder field also ends the polling loop, which checks that the
 * recorder it started with is still the current one.
 */
package com.ixnotec.dragon.toolkit.audio.nat;

import android.os.Handler;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.sources.RecorderSource;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;

/**
 * This class is the native Android(C) implementation of RecorderSource. 
 */
class NativeRecorderSource extends RecorderSource<AudioChunk>
{
    private boolean _recording;
    private boolean _started;
    private final NativeAudio _audio;
    private NativeAudio.Recorder _recorder;
    
    NativeRecorderSource(AudioType codec, NativeAudio audio, NMTHandler workerThreadHandler)
    {
        super(codec, workerThreadHandler);
        _audio = audio;
    }

    @Override
    protected boolean isCodecSupported(AudioType codec)
    {
        return (codec.encoding == AudioType.Encoding.PCM_16 && codec.frequency == 16000); 
    }
    
    @Override
    protected boolean startRecordingInternal(final AudioType codec)
    {
    	// Only one native recorder per source is allowed, so a second start is refused.
    	if(_recorder != null)
    	{
    		Logger.error(this, "Recorder already active");
    		return false;
    	}
    	// The result of createRecorder is checked for null here.
    	final NativeAudio.Recorder recorder = _recorder = _audio.createRecorder(codec.frequency);
    	if(recorder == null)
    	{
    		Logger.error(this, "Recorder could not be created");
    		return false;
    	}
    	final int bufferSizeMs = _recorder.getBufferSizeMs();
    	
        // create a local handler so that it stays dedicated to this set of operations on the
        // worker thread
        final Handler localHandler = new Handler();
        // Example: a 400 ms native buffer gives a first read after 200 ms and then a read every
        // 200 ms, so each buffer fill is polled twice.
        _recorder.start();
        
        localHandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                AudioChunk nextChunk;
                do
                {
                    // stop polling once this recorder has been replaced or released
                    if(recorder != _recorder)
                        return;
                    
                    nextChunk = _recorder.read();
                    
                    if(nextChunk != null)
                    {
                        // Start is reported only once, when the first chunk arrives.
                        if(!_started)
                        {
                            _started = true;
                            handleStarted();
                        }
                        
                        handleNewAudio(nextChunk);
                    }
                }
                while(nextChunk != null);
                
                // After a stop, _recording is false and the loop is not posted again.
                if(!_recording)
                {
                    return;
                }
                
                localHandler.postDelayed(this, bufferSizeMs / 2);   
            }
        }, bufferSizeMs / 2);
        
        // This is set before the first poll, because the posted runnable runs on this thread's
        // looper only after this method returns.
        _recording = true;
    	return true;
    }
    
    @Override
    protected void stopRecordingInternal()
    {
        if(!_recording)
        {
            return;
        }
        
        // grab remaining chunks
        AudioChunk chunk;
        do
        {
            // Reads until the recorder has no data left, so audio captured before the stop is
            // still delivered.
            chunk = _recorder.read();
            if(chunk != null)
            {
                handleNewAudio(chunk);
            }
        }
        while(chunk != null);
        
        _recorder.stop();
        _recorder.release();
        // Clearing the field makes any pending poll exit at its identity check.
        _recorder = null;

        _recording = false;
        handleSourceClosed();
    }
}
