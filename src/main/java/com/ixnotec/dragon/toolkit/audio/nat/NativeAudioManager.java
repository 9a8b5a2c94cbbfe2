/*
 * Owns one worker thread and one native audio object, and creates 16 kHz recorder sources and
 * player sinks that share both. Native initialization and release are posted to the worker
 * thread's handler, so they run on that thread. Sources and sinks are held only through weak
 * references, so the manager does not keep them alive. release stops whichever ones are still
 * reachable, then tears down native audio and the thread.
 */
package com.ixnotec.dragon.toolkit.audio.nat;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.sinks.PlayerSink;
import com.ixnotec.dragon.toolkit.audio.sources.RecorderSource;
import com.ixnotec.dragon.toolkit.oem.api.Factory;
import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;
import com.ixnotec.dragon.toolkit.oem.api.WorkerThread;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * This class manages native playback/recording.
 */
public class NativeAudioManager
{
    private final WorkerThread _workerThread;
    private final NMTHandler _workerThreadHandler;
    private final NativeAudio _nativeAudio;
    /**
     * Entries whose referent has been collected are pruned each time a new source or sink is
     * created.
     */
    private final List<WeakReference<RecorderSource<AudioChunk>>> _recorders;
    private final ArrayList<WeakReference<PlayerSink>> _players;
    
    public NativeAudioManager()
    {
        _workerThread = Factory.createWorkerThread("com.ixnotec.dragon.toolkit.audio.nat.NativeAudioManager");
        _nativeAudio = new NativeAudioImpl();
        _recorders = new ArrayList<WeakReference<RecorderSource<AudioChunk>>>();
        _players = new ArrayList<WeakReference<PlayerSink>>();
        _workerThread.start();
        _workerThreadHandler = _workerThread.getHandler();
        // Initialization is queued rather than run here, so it happens on the worker thread.
        _workerThreadHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                _nativeAudio.initialize();
            }
        });
    }
    
    /**
     * Releases the audio handlers and thread.
     */
    public void release()
    {   
        for(WeakReference<RecorderSource<AudioChunk>> ref : _recorders)
        {
            RecorderSource<AudioChunk> recorder = ref.get();
            if(recorder != null)
                recorder.stopRecording();
        }
        
        for(WeakReference<PlayerSink> ref : _players)
        {
            PlayerSink player = ref.get();
            if (player != null)
                player.stopPlaying();
        }
          
        // Native release is queued on the worker thread, the same thread on which initialization
        // ran.
        _workerThreadHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                _nativeAudio.release();
            }
        });

        _workerThread.stop();
    }
    
    /**
     * Creates a 16 kHz PCM recorder source; the codec passed in is not used.
     */
    public RecorderSource<AudioChunk> createRecorderSource(AudioType codec)
    {
        NativeRecorderSource source = new NativeRecorderSource(AudioType.PCM_16k, _nativeAudio, _workerThreadHandler);
        
        // Removes dead references. i is stepped back after each removal because the next entry
        // shifts into index i; for [A, dead, dead, B], index 1 is removed twice before B is
        // reached.
        for(int i=0; i < _recorders.size(); i++)
        {
            if(_recorders.get(i).get() == null)
            {
                _recorders.remove(i);
                i--;
            }
        }
        
        _recorders.add(new WeakReference<RecorderSource<AudioChunk>>(source));
        return source;
    }
    
    /**
     * Creates player for the codec that is passed in.
     */
    public PlayerSink createPlayerSink(AudioType encoding)
    {
        NativePlayerSink sink = new NativePlayerSink(encoding, _nativeAudio, _workerThreadHandler);
        
        // Same pruning as for recorders, done before the new sink is tracked.
        for(int i=0; i < _players.size(); i++)
        {
            if(_players.get(i).get() == null)
            {
                _players.remove(i);
                i--;
            }
        }
        
        _players.add(new WeakReference<PlayerSink>(sink));
        return sink;
    }
}
