/*
 * Wraps a native text-to-speech engine from the dmt_vex library behind the NativeVocalizer
 * interface, keeping the engine handle in _vocalizer, where 0 means no engine. init can swap the
 * requested voice for one matching a gender, creates the engine and maps its sample rate to an
 * AudioType. speak stores the job text, sizes an output buffer and starts synthesis. The engine
 * then pushes samples and marker handles through the OutputDeviceListener: notify regroups samples
 * into fixed-size AudioChunks, turns markers into TtsMarker spans of the job text, and attaches
 * the filtered markers gathered since the last flush to each chunk. Resources loaded by id stay in
 * _resources until they are released or destroy frees them all.
 */
package com.ixnotec.dragon.toolkit.vocalizer;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.TtsMarker;
import com.ixnotec.dragon.toolkit.oem.api.FileManager;
import com.ixnotec.dragon.toolkit.oem.api.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class NativeVocalizerExpressiveImpl implements NativeVocalizer {
    /**
     * Set to false when the static initializer cannot load the native library; calling any native
     * method in that state throws UnsatisfiedLinkError.
     */
    static boolean LOAD_LIBRARY_SUCCESS = true; 

    static {
        try {
            System.loadLibrary("dmt_vex");
        } catch (UnsatisfiedLinkError e) {
            Logger.debug(NativeVocalizerExpressiveImpl.class, "Failed to load native VEX library.");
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
     * Text of the current job; marker positions from the engine are turned into spans of this
     * string.
     */
    private String _text;
    
    /**
     * Gathers engine samples between flushes; _outputBufferFilledLen counts the samples written so
     * far and returns to 0 after each flush.
     */
    private short[] _outputBuffer;
    private int _outputBufferTargetLen;
    private int _outputBufferFilledLen;

    private SpeakListener _listener;
    
    /**
     * Markers gathered since the last flush; they go out with the next chunk and are then cleared.
     */
    private ArrayList<TtsMarker> _markers;

    NativeVocalizerExpressiveImpl(FileManager fileManager) {
        
        _fileManager = fileManager;
        _resources = new HashMap<String, Long>();
               
    }

    public boolean listAvailableModels(List<VocalizerModelJni> modelList) {
        
        // Returns true only when the native query reports Status.OK; the native call itself fills
        // modelList.
        int status = getVocalizerModels(_fileManager, modelList);
        
        if (status == Status.OK) {
            return true;
        }

        return false;
        
    }
    
    public AudioType init(String language, String voice, int base, int gender) {

        // Releases any previous engine and its resources first, so each init starts with no
        // engine.
        destroy();
                
        // Cleared so that every failure path below returns null.
        _audioType = null;
        
        Logger.info(this, "DEBUG_ADR: init: " + language + " - " + voice + " - " + base + " - " + gender);

        //
        // Expressive Experimental: when a gender is specified (0 = any, 1 = male),
        // try to find a model for this language with the specified gender. If found,
        // this model's voice is used instead of the requested one.
        //
        String modelVoice = null;

        if ((language != null) && (gender != 0)) {
        
            List<VocalizerModelJni> modelList = new ArrayList<VocalizerModelJni>();
            
            int status = getVocalizerModels(_fileManager, modelList);
    
            if (status == Status.OK) {  
                // Any non-zero gender other than 1 matches "female"; the first model in list order
                // whose language and gender match, ignoring case, wins, and if the query fails or
                // nothing matches the requested voice is kept.
                for (VocalizerModelJni model:modelList) {
                    if ((model.language.equalsIgnoreCase(language)) && 
                            (model.gender.equalsIgnoreCase(gender == 1 ? "male" : "female"))) {
                        modelVoice = model.voice;
                        break;
                    }
                }
            }
            
        }
        //
        // --- END OF "Expressive Experimental".
        //
        
        if (((language != null) && (language.length() > 0)) || ((voice != null) && (voice.length() > 0))) {
                                    
            // Single-slot out parameter: the native create call writes the new handle into element
            // 0.
            long[] vocalizer = new long[1];
            
            // Forwards each batch of samples and marker handles to the private notify, which
            // builds the chunks for the SpeakListener.
            int status = vocalizerCreate(vocalizer, _fileManager, language, ((modelVoice != null) ? modelVoice : voice), base, new OutputDeviceListener() {
                
                public void notify(short[] data, long[] markers, boolean end) {
                    NativeVocalizerExpressiveImpl.this.notify(data, markers, end);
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
                // null.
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

        // With no engine, speak returns false without touching the text, listener, buffer or
        // markers.
        if (_vocalizer != 0) {
            
            _text = text;
 
            _listener = listener;
            
            _outputBufferFilledLen = 0;       
            // The chunk size comes from the audio type's sample count for jobCommId; each chunk
            // flushed on overflow holds exactly this many samples.
            _outputBufferTargetLen = _audioType.getSampleCount(jobCommId);
            
            _outputBuffer = new short[_outputBufferTargetLen];

            // A new list per job, so markers from an earlier job never reach this job's chunks.
            _markers = new ArrayList<TtsMarker>();
            
            Logger.debug(this, "Output buffer target length = " + _outputBufferTargetLen);

            // True here means only that this native call returned Status.OK; samples and markers
            // arrive through notify.
            int status = vocalizerSpeak(_vocalizer, text, isSSML, volume, audioDuck, audioPan, jobCommId);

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
            // cleared and the engine destroyed.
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
     * duplicate id is refused with a warning before the engine is checked, and with no engine the
     * result is false without a message.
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
            // only logs a warning.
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
     * Called with each batch of samples and marker handles. Samples fill the buffer as in the
     * example of a 4-sample buffer holding 2 and a batch of 5: two fit, remainderStart becomes 2,
     * a 4-sample chunk is flushed, and the last three samples start the next chunk.
     */
    private void notify(short[] data, long[] markers, boolean end) {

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
        
        if (markers != null) {
         
            for (i = 0; (i < markers.length); i++) {

                // Each marker handle is queried twice with MarkerInfo indices, for its position
                // and its length in the source text.
                int srcPos = vocalizerGetMarkerValue(markers[i], MarkerInfo.SRC_POS);
                int srcLength = vocalizerGetMarkerValue(markers[i], MarkerInfo.SRC_TEXT_LEN);
                
                TtsMarker marker = new TtsMarker(_text, srcPos, srcLength);
                                
                // Markers with a len of zero or less are dropped, and one already gathered, as
                // judged by TtsMarker.equals, is not added again.
                if (marker.len > 0) {
                    if (!_markers.contains(marker)) {
                            _markers.add(marker);
                    }
                }
                                
            }

        }
            
        // A flush happens on overflow or at job end; a null batch with end true sends whatever is
        // buffered, which may be zero samples.
        if (newChunk || end) {

            // Markers gathered so far, including those from this call, are filtered and attached
            // to this chunk.
            AudioChunk chunk = getAudioChunk(_audioType, _outputBuffer, _outputBufferFilledLen, filter(_markers));

            _outputBufferFilledLen = 0;
            
            // Cleared so each gathered marker is delivered with one chunk only.
            _markers.clear();
            
            if (data != null) {
                for (i = remainderStart; (i < data.length); i++) {
                     _outputBuffer[_outputBufferFilledLen] = data[i]; 
                     _outputBufferFilledLen++;           
                }
            }
            
            if (_listener != null) {
                // When overflow and end come together, this chunk goes out with end false and the
                // carried-over samples follow as the final chunk.
                _listener.onNewChunk(chunk, end && !newChunk);           
            }

            if (newChunk && end) {
                AudioChunk tail = getAudioChunk(_audioType, _outputBuffer, _outputBufferFilledLen, filter(_markers));
                _outputBufferFilledLen = 0;
                if (_listener != null) {
                    _listener.onNewChunk(tail, true);
                }
            }

        }
        
    }
        
    /**
     * Copies only the filled prefix of the shared buffer and turns the marker list into an array
     * for the chunk.
     */
    private static AudioChunk getAudioChunk(AudioType type, short[] outputBuffer, int filledLength, List<TtsMarker> markers) {

        Logger.verbose(NativeVocalizerExpressiveImpl.class, "getAudioChunk() length = " + filledLength);
        
        short[] buffer = new short[filledLength];
        System.arraycopy(outputBuffer, 0, buffer, 0, buffer.length);
               
        return new AudioChunk(type, buffer, markers.toArray(new TtsMarker[0]));
        
    }

    /**
     * Keeps a marker only when it is the last one or ends strictly before the next one in list
     * order starts; no sorting is done. Example: (start 0, len 5), (3, 4), (10, 2): 0+5 is not
     * below 3, so the first is dropped; 3+4=7 is below 10, so the second is kept; the last is
     * always kept. Touching markers (0, 3), (3, 2) also lose the first, since 3 is not below 3.
     */
    private static List<TtsMarker> filter(List<TtsMarker> markers) {
        
        List<TtsMarker> result = new ArrayList<TtsMarker>();

        for (int i=0; i<markers.size(); i++) {
            
            TtsMarker marker = markers.get(i);
            TtsMarker neighbor = null;
            
            if (i<(markers.size()-1)) {
                neighbor = markers.get(i+1);
            }
            
            if ((neighbor == null) || ((marker.start + marker.len) < neighbor.start)) {
                result.add(marker);
            } 
            
        }
        
        return result;
        
    }
    
    public interface OutputDeviceListener {
        void notify(short[] data, long[] markers, boolean end);
    }
 
    public class Status {
        public static final int OK                    = 0;
        public static final int OOM                   = 1;
        public static final int INVALID_MODEL         = 2;
        public static final int FILE_ERROR            = 3; 
        public static final int OTHER_ERROR           = 4;
    }
    
    /**
     * Value indices for vocalizerGetMarkerValue; only SRC_POS and SRC_TEXT_LEN are read here.
     */
    public class MarkerInfo {
        public static final int MRK_INFO = 0;
        public static final int MRK_TYPE = 1;
        public static final int SRC_POS = 2;
        public static final int SRC_TEXT_LEN = 3;
        public static final int DEST_POS = 4;
        public static final int DEST_LEN = 5;
        public static final int PHONEME = 6;
        public static final int MRK_ID = 7;
        public static final int PARAM = 8;
    }

    public native int getVocalizerModels(FileManager fileManager, List<VocalizerModelJni> modelList);
    
    public native int vocalizerCreate(long[] vocalizer, FileManager fileManager, String language, String voice, int base, OutputDeviceListener listener);
    public native int vocalizerSpeak(long vocalizer, String text, boolean isSSML, int volume, int audioDuck, int audioPan, int comm);
    public native void vocalizerCancel(long vocalizer);  
    public native void vocalizerDestroy(long vocalizer);
    public native int vocalizerLoadResource(long vocalizer, String id, String lang, long[] resource);
    public native void vocalizerReleaseResource(long vocalizer, long resource);    
    public native void vocalizerEnableVerboseLogging(boolean enable);
    public native int vocalizerGetAudioFrequency(long vocalizer);
    public native int vocalizerGetMarkerValue(long marker, int info);
   
}
