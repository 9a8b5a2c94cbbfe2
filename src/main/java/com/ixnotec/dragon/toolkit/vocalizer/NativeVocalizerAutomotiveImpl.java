/*
 * Wraps a native text-to-speech engine from the dmt_vfa library behind the NativeVocalizer
 * interface, keeping the engine handle in _vocalizer, where 0 means no engine. init creates the
 * engine and maps its sample rate to an AudioType. speak sizes an output buffer and starts a job.
 * The engine then pushes samples through the OutputDeviceListener given at creation, and notify
 * regroups them into fixed-size AudioChunks for the SpeakListener. Resources loaded by id stay in
 * _resources until they are released one by one or all together by destroy, and init must succeed
 * before speak or the resource methods do anything.
 */
package com.ixnotec.dragon.toolkit.vocalizer;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.oem.api.FileManager;
import com.ixnotec.dragon.toolkit.oem.api.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class NativeVocalizerAutomotiveImpl implements NativeVocalizer {
    /**
     * Set to false when the static initializer cannot load the native library; calling any native
     * method in that state throws UnsatisfiedLinkError.
     */
    static boolean LOAD_LIBRARY_SUCCESS = true; 

    static {
        try {
            System.loadLibrary("dmt_vfa");
        } catch (UnsatisfiedLinkError e) {
            Logger.debug(NativeVocalizerAutomotiveImpl.class, "Failed to load native VFA library.");
            LOAD_LIBRARY_SUCCESS = false;
        }
    }

    private final FileManager _fileManager;
    /**
     * Maps caller-chosen resource ids to native resource handles, so destroy can release each one
     * before the engine and loadResource can refuse an id already in use.
     */
    private final HashMap<String, Long> _resources;
    
    /**
     * speak, cancel, destroy, loadResource and releaseResource skip their native calls while this
     * is 0.
     */
    private long _vocalizer;
       
    private AudioType _audioType;
         
    /**
     * Gathers engine samples between flushes; _outputBufferFilledLen counts the samples written so
     * far and returns to 0 after each flush, while _outputBufferTargetLen is the size speak chose
     * for the array.
     */
    private short[] _outputBuffer;
    private int _outputBufferTargetLen;
    private int _outputBufferFilledLen;

    /**
     * Receives the chunks of the current job and is replaced on every speak call.
     */
    private SpeakListener _listener;

    NativeVocalizerAutomotiveImpl(FileManager fileManager) {
        
        _fileManager = fileManager;
        _resources = new HashMap<String, Long>();
               
    }

    /**
     * Returns true only when the native query reports Status.OK; the native call itself fills
     * modelList.
     */
    public boolean listAvailableModels(List<VocalizerModelJni> modelList) {
        
        int status = getVocalizerModels(_fileManager, modelList);

        if (status == Status.OK) {
            return true;
        }

        return false;
        
    }
    
    public AudioType init(String language, String voice, int speechRate, int voiceType) {
    
        // Releases any previous engine and its resources first, so each init starts with no
        // engine.
        destroy();
        
        // Cleared so that every failure path below returns null.
        _audioType = null;
       
        // Creation is tried only when the language or the voice is non-empty; with both null or
        // empty, init returns null and leaves no engine.
        if (((language != null) && (language.length() > 0)) || ((voice != null) && (voice.length() > 0))) {
                                    
            // Single-slot out parameter: the native create call writes the new handle into element
            // 0.
            long[] vocalizer = new long[1];
            
            // Forwards each sample batch to the private notify, which is what turns engine output
            // into chunks for the SpeakListener.
            int status = vocalizerCreate(vocalizer, _fileManager, language, voice, speechRate, new OutputDeviceListener() {
                
                public void notify(short[] data, boolean end) {
                    NativeVocalizerAutomotiveImpl.this.notify(data, end);
                }
            
            });
      
            // A handle of 0 counts as failure even when the status is OK.
            if ((status==Status.OK) && (vocalizer[0] != 0)) {
                
                _vocalizer = vocalizer[0];
                
                // Only these four rates are accepted; for 11 kHz a 16-bit PCM type at 11025 Hz is
                // built on the spot.
                switch(vocalizerGetAudioFrequency(_vocalizer)) {
                case Vocalizer.Frequencies.FREQ_8KHZ:
                    _audioType = AudioType.PCM_8k;
                    break;
                case Vocalizer.Frequencies.FREQ_11KHZ:
                    _audioType = new AudioType(AudioType.Encoding.PCM_16, 11025);
                    break;
                case Vocalizer.Frequencies.FREQ_16KHZ:
                    _audioType = AudioType.PCM_16k;
                    break;
                case Vocalizer.Frequencies.FREQ_22KHZ:
                    _audioType = AudioType.PCM_22k;
                    break;
                // Any other rate destroys the new engine and resets the handle, so init returns
                // null and the object stays unusable until a later init succeeds.
                default:
                    Logger.error(this, "Unable to create native Vocalizer (invalid model frequency).");
                    vocalizerDestroy(_vocalizer);
                    _vocalizer = 0;
                };
                
            } else {
                Logger.error(this, "Unable to create native Vocalizer (error status = " + status + ").");
            }
            
        }
            
        return _audioType;
        
    }

    public boolean speak(String text, boolean isSSML, int volume, int audioDuck, int audioPan, int jobCommId, SpeakListener listener) {

        // With no engine, speak returns false without touching the listener or the buffer.
        if (_vocalizer != 0) {
 
            _listener = listener;
            
            _outputBufferFilledLen = 0;       
            // The chunk size comes from the audio type's sample count for jobCommId; each chunk
            // flushed on overflow holds exactly this many samples, and the final chunk holds what
            // is left.
            _outputBufferTargetLen = _audioType.getSampleCount(jobCommId);
            
            // A fresh buffer per job, together with the count reset above, drops any samples left
            // over from an earlier job.
            _outputBuffer = new short[_outputBufferTargetLen];
            
            Logger.debug(this, "Output buffer target length = " + _outputBufferTargetLen);

            // Samples reach notify through the listener given to vocalizerCreate; true here means
            // only that this native call returned Status.OK.
            int status = vocalizerSpeak(_vocalizer, text, volume, audioPan, jobCommId);

            if (status == Status.OK) {
                return true;
            }
                        
        }
        
        return false;
        
    }

    public void cancel() {

        if (_vocalizer != 0) {
            vocalizerCancel(_vocalizer);
        }
        
    }

    public void destroy() {

        if (_vocalizer != 0) {
       
            // Resources are released while the engine handle is still valid, then the map is
            // cleared and the engine destroyed; the reverse order would pass a destroyed handle to
            // the release calls.
            for(Map.Entry<String, Long> entry:_resources.entrySet()) {
                vocalizerReleaseResource(_vocalizer, entry.getValue());
            }

            _resources.clear();
            
            vocalizerDestroy(_vocalizer);
            _vocalizer = 0;
            
        }
        
    }

    /**
     * Returns true only for a new id that the engine loads with Status.OK and a non-zero handle. A
     * duplicate id is refused with a warning before the engine is even checked, and with no engine
     * the result is false without a message.
     */
    public boolean loadResource(String id, String path) {
       
        boolean result = false;
    
        if (!_resources.containsKey(id)) {
            if (_vocalizer != 0) {
                long[] resource = new long[1];
                int status = vocalizerLoadResource(_vocalizer, id, path, resource);
                if ((status == Status.OK) && (resource[0] != 0)) {
                    _resources.put(id, resource[0]);
                    result = true;
                } else {
                    Logger.warn(this, "Unable to load resource (error status = " + status + ").");
                }
            }
        } else {
            Logger.warn(this, "This resource is already loaded.");
        }

        return result;
        
    }
           
    public void releaseResource(String id) {

        if (_vocalizer != 0) {
            // Removing before releasing means a second release of the same id finds nothing and
            // only logs a warning; with no engine the map is left as it is.
            Long resource = _resources.remove(id);
            if (resource != null) {
                vocalizerReleaseResource(_vocalizer, resource);
            } else {
                Logger.warn(this, "The vocalizer resource was never loaded or has already been released: " + id);
            }
        }
        
    }

    public void enableVocalizerVerboseLogging(boolean enable) {
        
        vocalizerEnableVerboseLogging(enable);
        
    }
   
    /**
     * Called with each batch of engine samples. Example with a 4-sample buffer holding 2 samples
     * and a batch of 5 with end false: data[0] and data[1] fill it, data[2] finds it full so
     * remainderStart becomes 2, the full 4-sample chunk is sent with end false, and data[2..4] are
     * copied to the front, leaving 3 buffered for the next batch.
     */
    private void notify(short[] data, boolean end) {

        boolean newChunk = false;
        int i = 0;
        // Index of the first sample that did not fit into the output buffer
        int remainderStart = 0;
        
        if (data != null) {
            
            // The loop stops right after the first sample that does not fit, so one call flushes
            // at most one full chunk.
            for (i = 0; ((i < data.length) && (!newChunk)); i++) {
                if (_outputBufferFilledLen < _outputBuffer.length) {
                    _outputBuffer[_outputBufferFilledLen] = data[i]; 
                    _outputBufferFilledLen++;   
                } else {
                    remainderStart = i;
                    newChunk = true;
                }               
            }
            
        }
            
        // A flush happens on overflow or at job end; a null batch with end true sends whatever is
        // buffered, which may be zero samples.
        if (newChunk || end) {

            // The chunk is copied out before the buffer is reused for the remainder.
            AudioChunk chunk = getAudioChunk(_audioType, _outputBuffer, _outputBufferFilledLen);

            _outputBufferFilledLen = 0;
                       
            if (data != null) {
                for (i = remainderStart; (i < data.length); i++) {
                     _outputBuffer[_outputBufferFilledLen] = data[i]; 
                     _outputBufferFilledLen++;           
                }
            }
      
            if (_listener != null) {
                // When overflow and end come together, this chunk is not the last, so it goes out
                // with end false and the carried-over samples follow as a separate final chunk.
                _listener.onNewChunk(chunk, end && !newChunk);           
            }

            // On end, the carried-over samples form the final chunk.
            if (newChunk && end) {
                AudioChunk last = getAudioChunk(_audioType, _outputBuffer, _outputBufferFilledLen);
                _outputBufferFilledLen = 0;
                if (_listener != null) {
                    _listener.onNewChunk(last, true);
                }
            }

        }
        
    }
        
    /**
     * Copies only the filled prefix, so later writes into the shared output buffer do not change a
     * chunk already handed out.
     */
    private static AudioChunk getAudioChunk(AudioType type, short[] outputBuffer, int filledLength) {

        Logger.verbose(NativeVocalizerAutomotiveImpl.class, "getAudioChunk() length = " + filledLength);
        
        short[] buffer = new short[filledLength];
        System.arraycopy(outputBuffer, 0, buffer, 0, buffer.length);
               
        return new AudioChunk(type, buffer);
        
    }

    public interface OutputDeviceListener {
        void notify(short[] data, boolean end);
    }
 
    /**
     * Codes returned by the native calls; only OK is checked here, and any other value is treated
     * as failure.
     */
    public class Status {
        public static final int OK                    = 0;
        public static final int OOM                   = 1;
        public static final int INVALID_MODEL         = 2;
        public static final int FILE_ERROR            = 3; 
        public static final int OTHER_ERROR           = 4;
    }

    public native int getVocalizerModels(FileManager fileManager, List<VocalizerModelJni> modelList);
    
    public native int vocalizerCreate(long[] vocalizer, FileManager fileManager, String language, String voice, int speechRate, OutputDeviceListener listener);
    public native int vocalizerSpeak(long vocalizer, String text, int volume, int audioPan, int jobCommId);
    public native void vocalizerCancel(long vocalizer);  
    public native void vocalizerDestroy(long vocalizer);
    public native int vocalizerLoadResource(long vocalizer, String id, String lang, long[] resource);
    public native void vocalizerReleaseResource(long vocalizer, long resource);    
    public native void vocalizerEnableVerboseLogging(boolean enable);
    public native int vocalizerGetAudioFrequency(long vocalizer);
   
}
