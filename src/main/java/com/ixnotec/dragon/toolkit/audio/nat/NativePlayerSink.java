/*
 * Plays queued PCM chunks through a native player and accepts only 16-bit 16 kHz audio. tryWrite
 * pushes queued chunks to the native player, both when chunks arrive and from a timer loop started
 * with playback; any samples the player did not accept go back to the head of the queue. Each time
 * the queue empties it asks for 400 ms more audio. It reports start once, and it reports the
 * chunks the native player marks as played. Playback ends once the source has signalled no more
 * data, the local queue is empty and the native player reports that it has stalled.
 */
package com.ixnotec.dragon.toolkit.audio.nat;

import android.os.Handler;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.sinks.PlayerSink;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * This class is the native Android(C) implementation of PlayerSink.
 */
class NativePlayerSink extends PlayerSink
{

    // amount of audio requested at a time, in milliseconds
    private static final int REQUEST_SIZE_MS = 400;
    private final NativeAudio _audio;
    private NativeAudio.Player _player;
    /**
     * Sample arrays not yet accepted by the native player; the head may be the unaccepted tail of
     * a partly written array.
     */
    private final LinkedList<short[]> _buffers;
    private boolean _playing;
    private boolean _started;

    // set to true when the no-more indicator is received from the data source
    private boolean _noMore;

    NativePlayerSink(AudioType codec, NativeAudio audio, NMTHandler handler)
    {
        super(codec, handler);
        _audio = audio;
        _buffers = new LinkedList<short[]>();
    }

    @Override
    protected boolean isCodecSupported(AudioType codec)
    {
        return (codec.encoding == AudioType.Encoding.PCM_16 && codec.frequency == 16000);
    }

    @Override
    protected boolean startPlayingInternal(AudioType codec)
    {
        // A player already exists, so a second start is refused.
        if(_player != null)
        {
            return false;
        }
        
        _player = _audio.createPlayer(codec.frequency);
        if(_player == null)
        {
            return false;
        }
        else
        {
            // A player that fails to start is released at once, so no native handle is left open.
            if(!_player.start())
            {
                _player.release();
                _player = null;
                return false;
            }
            _playing = true;
        }

        // Handler() binds to the looper of the calling thread, so the polling runnable runs on
        // that thread, and that thread must have a looper.
        final Handler localHandler = new Handler();
        localHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if(_player == null || !_playing)
                {
                    return;
                }
                
                final boolean wrote = tryWrite();                    
                
                if (!_playing) 
                {
                	return;
                }
                
                // Nothing was written, the source has ended and the queue is empty, so check
                // whether the native player has drained; if it is still playing, check again after
                // 400 ms instead of the usual 200 ms.
                if(!wrote && _noMore && _buffers.isEmpty())
                {
                    handleNoMore();
                    
                    if(_playing)
                    {
                        localHandler.postDelayed(this, REQUEST_SIZE_MS);
                    }
                    return;
                }
                
                localHandler.postDelayed(this, REQUEST_SIZE_MS / 2);
            }
        });

        return true;
    }

    @Override
    protected void stopPlayingInternal()
    {
        if(!_playing)
        {
            return;
        }

        _player.stop();
        _player.release();
        _player = null;
        _playing = false;
        handleStopped();
    }

    @Override
    protected void newChunksInternal(final List<AudioChunk> chunks)
    {
        for(AudioChunk chunk : chunks)
        {
            // Empty arrays are not queued, so every queued buffer has samples for the native
            // player.
            if (chunk.audioShorts.length > 0)
                _buffers.add(chunk.audioShorts);
            else
                Logger.warn(this, "Skipping empty audio chunk");
        }
        
        tryWrite();
    }

    @Override
    protected void noNewChunksInternal()
    {
        if(!_playing)
        {
            return;
        }
        
        handleNoMore();
    }
    
    private boolean tryWrite()
    {
        if(!_playing)
            return false;

        // try to write buffer to device
        int totalWritten = 0;
        // Writes buffers in order until the player fails, rejects one, takes only part of one, or
        // the queue runs out.
        while(_buffers.size() > 0)
        {
            short[] nextBuffer = _buffers.remove();
            int written = _player.write(nextBuffer);
            
            // A negative count is an error and ends this pass; zero means the player is full, so
            // the buffer goes back to the head to be retried later.
            if(written < 0)
            {
                // error
                Logger.error(this, "Error writing audio buffer");
                break;
            }
            else if(written == 0)
            {
                // no buffers available, come back later
                if(nextBuffer.length > 0)
                {
                    _buffers.addFirst(nextBuffer);
                }
                break;
            }
            
            totalWritten += written;
            
            // Example: a 6400-sample buffer with 4000 samples accepted leaves a 2400-sample array
            // at the head of the queue.
            if(written < nextBuffer.length)
            {
                // partially fill in this buffer, put the rest back at top of queue                
                short[] newBuffer = new short[nextBuffer.length - written];
                System.arraycopy(nextBuffer, written, newBuffer, 0, newBuffer.length);
                _buffers.addFirst(newBuffer);
                break;
            }
        }
        
        if(_buffers.isEmpty())
        {
            // nothing left to write, request new ones
            handleAudioNeeded(REQUEST_SIZE_MS);
        }
        
        // handleStarted fires once, on the first call that writes any samples.
        if(!_started && totalWritten > 0)
        {
            _started = true;
            handleStarted();
        }
        
        if(totalWritten > 0)
        {
            // report any fully played chunks
            ArrayList<AudioChunk> chunks = new ArrayList<AudioChunk>();
            AudioChunk chunk;
            // Drains every chunk the native player has timestamped so far and reports them as one
            // batch.
            do
            {
                if((chunk = _player.getPlayedAudio()) != null)
                {
                    chunks.add(chunk);
                }
            }
            while(chunk != null);
            
            if(!chunks.isEmpty())
            {
                handleChunksPlayed(chunks);
            }
        }
        
        // The polling loop uses this result to decide whether playback may have ended.
        return totalWritten > 0;
    }
    
    private void handleNoMore()
    {
        _noMore = true;
        
        // If the player has not stalled or samples are still queued, playback goes on and the
        // polling loop calls this again later.
        if(_player.isStalled() && _buffers.isEmpty())
        {
            // natively stalled and no more local audio, so we are done
            stopPlayingInternal();
        }
    }
}
