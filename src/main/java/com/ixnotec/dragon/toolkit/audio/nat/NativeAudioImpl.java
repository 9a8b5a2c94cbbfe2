/*
 * Wraps a native audio library through JNI. initialize creates one native audio handle, which must
 * exist before recorders or players can be made. Each recorder or player holds its own native
 * handle and passes it to the static native methods. The recorder copies each native read into a
 * timestamped PCM chunk and logs a warning when consecutive chunks do not line up in time. The
 * player keeps the accepted part of each write; once the native side reports a playback start
 * time, it stamps those samples with consecutive times and queues them for getPlayedAudio. A
 * handle value of 0 means no native object.
 */
package com.ixnotec.dragon.toolkit.audio.nat;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.oem.api.Logger;

import java.util.Iterator;
import java.util.LinkedList;

import junit.framework.Assert;

/**
 * This class implements NativeAudio, communicating with JNI to provide native audio access on Android.
 * 
 */
class NativeAudioImpl implements NativeAudio
{
    /**
     * Native handle from audioCreate, or 0 before initialize and after release; createRecorder and
     * createPlayer return null while it is 0.
     */
    private long _audio;

    /**
     * Loads the JNI library when the class is initialized, before any native method can be called;
     * if the library cannot be found, class initialization fails with UnsatisfiedLinkError.
     */
    static
    {
        System.loadLibrary("dmt_audio");
    }

    @Override
    public boolean initialize()
    {
        // Destroys any earlier handle first, so calling initialize twice does not leave a native
        // object behind.
        if(_audio != 0)
            audioDestroy(_audio);
        
        _audio = audioCreate();
        // Succeeds only if the native side returned a nonzero handle.
        return _audio != 0;
    }
    
    @Override
    public void release()
    {
        // Guarded so that a second release, or a release without initialize, does nothing;
        // resetting to 0 makes later create calls return null.
        if(_audio != 0)
        {
            audioDestroy(_audio);
            _audio = 0;
        }
    }
    
    @Override
    public Recorder createRecorder(int frequency)
    {
        Recorder recorder = null;
        
        if(_audio != 0)
        {
            // Passes 400 as the bufferDurationMS argument; the returned handle goes straight to
            // RecorderImpl, whose constructor asserts that it is nonzero.
            long r = NativeAudioImpl.recorderCreate(_audio, frequency, 400);
            recorder = new RecorderImpl(r);
        }
        
        return recorder;
    }
    
    @Override
    public Player createPlayer(int frequency)
    {
        Player player = null;
    
        if(_audio != 0)
        {
            long p = NativeAudioImpl.playerCreate(_audio, frequency, 400);
            
            // A 0 handle means the native player could not be made, so null is returned instead of
            // a wrapper.
            if(p != 0)
                player = new PlayerImpl(p);
        }
        
        return player;
    }
    
    /** Native methods. */
    
    static native long audioCreate();
    static native void audioDestroy(long audio);
    
    static native long recorderCreate(long audio, int frequency, int bufferDurationMS);
    static native void recorderDestroy(long recorder);
    static native int recorderStart(long recorder);
    static native int recorderStop(long recorder);
    static native int recorderRead(long recorder, short[] buffer);
    static native int getRecorderBufferSize(long recorder);
    static native int getRecorderBufferDuration(long recorder);
    
    static native long playerCreate(long audio, int frequency, int bufferDurationMS);
    static native void playerDestroy(long player);
    static native boolean playerStart(long player);
    static native boolean playerStop(long player);
    static native int playerWrite(long player, short[] buffer);
    static native boolean playerStalled(long player);
    static native boolean playerHasStartTime(long player);
    static native int getPlayerStartTime(long player);
    
    /**
     * A recorder backed by the native audio library.
     * 
     */
    private final static class RecorderImpl implements Recorder
    {
        /**
         * Reused for every native read and sized once from the native buffer size, so each chunk
         * that is read holds that many samples.
         */
        private final short[] _buffer;
        private final int _bufferSizeMs;
        
        private RecorderImpl(long recorder)
        {
            Assert.assertTrue(recorder != 0); 
            _recorder = recorder;
            _buffer = new short[NativeAudioImpl.getRecorderBufferSize(_recorder)];
            _bufferSizeMs = NativeAudioImpl.getRecorderBufferDuration(_recorder);
        }
        
        private long _recorder;

        private AudioChunk _lastChunk;
        
        @Override
        public boolean start()
        {
            Assert.assertTrue(_recorder != 0);
            return (NativeAudioImpl.recorderStart(_recorder) == 0);
        }
        
        @Override
        public boolean stop()
        {
            Assert.assertTrue(_recorder != 0);
            return (NativeAudioImpl.recorderStop(_recorder) == 0);
        }
        
        @Override
        public int getBufferSizeMs()
        {
            return _bufferSizeMs;
        }
        
        @Override
        public AudioChunk read()
        {
            Assert.assertTrue(_recorder != 0);
            // The native call fills _buffer and returns a timestamp; 0 is taken as no data ready
            // and gives a null result.
            int timestamp = NativeAudioImpl.recorderRead(_recorder, _buffer);
            AudioChunk chunk = null;
            
            if(timestamp != 0)
            {
                // Copied because _buffer is overwritten by the next read while the returned chunk
                // may still be in use.
                short[] samples = new short[_buffer.length];
                System.arraycopy(_buffer, 0, samples, 0, samples.length);
                chunk = new AudioChunk(AudioType.PCM_16k, samples, timestamp);
                
                // Each chunk should start where the previous one ended; for example, a previous
                // end of 1400 and a new timestamp of 1600 logs a warning, but the chunk is still
                // returned.
                if(_lastChunk != null && _lastChunk.audioEndTimestamp != timestamp)
                {
                	Logger.warn(this, "Audio timestamp mismatch: " + _lastChunk.audioEndTimestamp + " != " + timestamp);
                }

                _lastChunk = chunk;
            }
            
            return chunk;
        }
        
        @Override
        public void release()
        {
            Assert.assertTrue(_recorder != 0);
            NativeAudioImpl.recorderDestroy(_recorder);
            // Zeroing the handle makes the assertions in start, stop, read and release fail on any
            // later use.
            _recorder = 0;
        }
    }

    /**
     * A player backed by the native audio library.
     * 
     */
    private static final class PlayerImpl implements Player
    {
        private PlayerImpl(long player)
        {
            Assert.assertTrue(player != 0);
            _player = player;
            _playingBuffers = new LinkedList<short[]>();
            _playedBuffers = new LinkedList<AudioChunk>();
        }
        
        /**
         * Native handle; 0 after release.
         */
        private long _player;
        
        // Track buffers that are fully consumed but have not yet been reported as played. 
        private final LinkedList<AudioChunk> _playedBuffers;
        
        // Track buffers that are accepted by the native player but not yet timestamped. 
        private final LinkedList<short[]> _playingBuffers;
        
        /**
         * Together these give each played chunk its timestamp: the start time plus the duration of
         * all samples stamped before it since the start time was last read.
         */
        private boolean _startTimeDetermined;
        private int _startTime;
        private int _playedDuration;
        
        @Override
        public boolean start()
        {
            Assert.assertTrue(_player != 0);
            return NativeAudioImpl.playerStart(_player) ? true : false;
        }
        
        @Override
        public boolean stop()
        {
            Assert.assertTrue(_player != 0);
            return NativeAudioImpl.playerStop(_player);
        }
        
        @Override
        public int write(short[] buffer)
        {
            Assert.assertTrue(_player != 0);
            // The count is in array elements, since it is compared against buffer.length; it is
            // smaller than the buffer when the native side accepts only part of it.
            int bytesUsed = NativeAudioImpl.playerWrite(_player, buffer);
            Assert.assertTrue(bytesUsed <= buffer.length);
            
            if(bytesUsed > 0)
            {
                short[] chunkToPlay;
                
                if(bytesUsed < buffer.length)
                {
                    // Trim the end of the buffer that wasn't accepted
                    chunkToPlay = new short[bytesUsed];
                    System.arraycopy(buffer, 0, chunkToPlay, 0, bytesUsed);
                }
                else
                {
                    // Entire buffer used, no need to trim the array
                    chunkToPlay = buffer;
                }
                
                // Only accepted samples are tracked, and they wait here until a start time is
                // known.
                _playingBuffers.add(chunkToPlay);
            }

            // The start time is read when the native side first reports one, and the running
            // duration restarts at 0; if the native side later stops reporting a start time, the
            // flag is cleared so that a fresh start time is read on a later write.
            if (!_startTimeDetermined) 
            {
            	if (NativeAudioImpl.playerHasStartTime(_player)) 
            	{
            		_startTimeDetermined = true;
            		_startTime = NativeAudioImpl.getPlayerStartTime(_player);
            		_playedDuration = 0;
            	}
            }
            else
            {
            	if(!NativeAudioImpl.playerHasStartTime(_player)) 
            	{
            		_startTimeDetermined = false;
            	}
            }
            
            // Example: a start time of 1000 and two pending chunks whose audioDuration is 400 each
            // become chunks stamped 1000 and 1400, leaving _playedDuration at 800 for the next
            // one.
            if(_startTimeDetermined)
            {
            	Iterator<short[]> iterator = _playingBuffers.iterator();
            	
            	while(iterator.hasNext())
            	{
            		short[] nextBuffer = iterator.next();
            	   	final AudioChunk playedChunk = new AudioChunk(AudioType.PCM_16k, nextBuffer, _startTime + _playedDuration);
            		_playedDuration += playedChunk.audioDuration;
               		_playedBuffers.add(playedChunk);
            	}
            	_playingBuffers.clear();
            }

            return bytesUsed;
        }
        
        @Override
        public AudioChunk getPlayedAudio()
        {
            // Hands back played chunks in the order they were stamped, or null when none are
            // waiting.
            if(!_playedBuffers.isEmpty())
            {
                return _playedBuffers.remove();
            }
            
            return null;
        }
        
        @Override
        public boolean isStalled()
        {
            Assert.assertTrue(_player != 0);
            return NativeAudioImpl.playerStalled(_player);
        }
        
        @Override
        public void release()
        {
            Assert.assertTrue(_player != 0);
            NativeAudioImpl.playerDestroy(_player);
            _player = 0;
        }
    }
}
