package com.ixnotec.dragon.toolkit.vocon;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.oem.api.FileManager;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.util.JSONUtils;
import com.ixnotec.dragon.toolkit.util.internal.NativeUtils;

import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * JNI wrapper for VOCON.
 */
class NativeVoconImpl implements NativeVocon {

    /**
     * Stays false only when the native library failed to load; callers check it before creating a
     * native instance, since every native method would otherwise throw UnsatisfiedLinkError.
     */
    static boolean LOAD_LIBRARY_SUCCESS;
    
    static {
        LOAD_LIBRARY_SUCCESS = true;
        
        boolean armV7      = NativeUtils.isArmV7();
        boolean neonSupported = NativeUtils.isNeonSupported();
        boolean x86        = NativeUtils.isX86();
                
        Logger.debug(NativeVoconImpl.class,  "armV7:" + armV7 + ", neonSupported:" + neonSupported + ", x86:" + x86);
        
        try {
            // load correct library depending on platform
            if (armV7 && neonSupported) {
                // The NEON build is chosen only when the CPU is ARMv7 and reports NEON support.
                // Every other CPU, including x86, loads the generic library.
                System.loadLibrary("dmt_vocon_neon");
            } else {
                System.loadLibrary("dmt_vocon");
            }
        } catch(UnsatisfiedLinkError e) {
            Logger.error(NativeVoconImpl.class,  "Failed to load native library.", e);
            LOAD_LIBRARY_SUCCESS = false;
        }
    } 
    
    public NativeVoconImpl(FileManager fileManager) {
        _fileManager   = fileManager;
        _wordClasses   = new HashMap<String,Long>();
        _resources     = new HashMap<String,Long>();
        _fuzzyMatchTables = new HashMap<String, Long>();
        _wordContexts  = new HashMap<String, Long>();
    }
    
    @Override
    public boolean listAvailableModels(List<NativeModelInfo> infos) {
        // Acoustic model files look like acmodN_N_xxx_word_word_fN<suffix>.dat. LangSpecs pulls
        // the language and the size in kilobytes out of the groups, and names it cannot map are
        // skipped.
        Pattern pattern = Pattern.compile("acmod(\\d+)_(\\d+)_([a-z]{3})_([a-z]+)_([a-z]+)_f(\\d+)(.*)\\.dat");
        String[] files = _fileManager.findFiles(pattern);
        if (files != null) {
            for (String file : files) {
                Matcher matcher = pattern.matcher(file);
                if (matcher.matches()) {
                    String lang   = LangSpecs.getMatchedAcmodFileLanguage(matcher);
                    String sizeKb = LangSpecs.getMatchedAcmodFileSizeKb(matcher);
                    if (lang != null && sizeKb != null) {
                        // sizeKb comes from a group matched as digits only, so parseInt fails only
                        // if the value overflows int.
                        infos.add(new NativeModelInfo(lang, Integer.parseInt(sizeKb)));
                    }
                }
            }
        }
        // Always true. Finding no files, or finding no names that match, just leaves infos
        // unchanged.
        return true;
    }

    @Override
    public boolean listAvailableClcs(List<NativeClcInfo> infos) {
        // Clc files look like clc_xxx_<domain><suffix>.dat, with a three-letter language and a
        // lowercase alphanumeric domain.
        Pattern pattern = Pattern.compile("clc_([a-z]{3})_([a-z0-9]+)(.*)\\.dat");
        String[] files = _fileManager.findFiles(pattern);
        if (files != null) {
            for (String file : files) {
                Matcher matcher = pattern.matcher(file);
                if (matcher.matches()) {
                    String lang   = LangSpecs.getMatchedClcFileLanguage(matcher);
                    String domain = LangSpecs.getMatchedClcFileDomain  (matcher);
                    if (lang != null && domain != null) {
                        infos.add(new NativeClcInfo(lang, domain));
                    }
                }
            }
        }
        return true;
    }

    @Override
    public boolean createVocon(String acousticModel, String clc) {
        
        // can't recreate a Vocon without destroying the previous one
        destroyVocon();
        
        // validate input
        if ((acousticModel == null) || (clc == null)) {
            return false;
        }

        long[] out = new long[1];
        boolean res = true;
        
        // The anonymous listener reads _listener on every callback, so whatever listener the
        // latest start call stored receives native events.
        int status = voconCreate(out, _fileManager, acousticModel, clc, new InputDeviceListener() {

            @Override
            public void onStartAudio() {
                Logger.debug(this, "In onStartAudio().");
                if (_listener != null) {
                    _listener.onStartAudioPull();
                }
            }

            @Override
            public void onStopAudio() {
                Logger.debug(this, "In onStopAudio().");
                if (_listener != null) {
                    _listener.onStopAudioPull();
                }
            }

            @Override
            public void onProcessedAudio(int energy, int snr) {
                Logger.debug(this, "In onProcessedAudio().");
                if (_listener != null) {
                    _listener.onSignalUpdate(snr, energy);
                }
            }

            @Override
            public void onAbnormalAudio(int errorCode) {
                Logger.debug(this, "In onAbnormalAudio().");
                if (_listener != null) {
                    _listener.onSignalWarning(errorCode);
                }
            }

            @Override
            public boolean onHasAudio() {
                // With no listener, native code is told there is no audio, which stops it from
                // pulling audio.
                if (_listener != null) {
                    return _listener.onHasAudioChunk();
                }
                return false;
            }

            @Override
            public int onGetAudio(short[] buffer) {
                if (_listener != null) {
                    // Asks for at most buffer.length samples. The copy below writes the whole
                    // chunk, so a chunk must never be longer than the size requested.
                    AudioChunk audioChunk = _listener.onGetAudioChunk(buffer.length);
                    if (audioChunk != null) {
                        int totalCopied = audioChunk.audioShorts.length;
                        System.arraycopy(audioChunk.audioShorts, 0, buffer, 0, totalCopied);
                        return totalCopied;
                    }
                }
                // Zero samples copied means no audio was available.
                return 0;
            }

            @Override
            public void onCanceled() { 
                Logger.debug(this, "In onCanceled().");
                if (_listener != null) {
                    _listener.onCanceled();
                }
            }

            @Override
            public void onStartOfSpeech() {
                Logger.debug(this, "In onStartOfSpeech().");
                if (_listener != null) {
                    _listener.onStartOfSpeech();
                }
            }

            @Override
            public void onEndOfSpeech() {
                Logger.debug(this, "In onEndOfSpeech().");
                if (_listener != null) {
                    _listener.onEndOfSpeech();
                }
            }

            @Override
            public void onRecognitionResult(String resultJson) {
                Logger.debug(this, "In onRecognitionResult().");
                if (_listener != null) {
                    _listener.onRecognitionResult(resultJson);
                }
            }

        });

        // A native status of OK is not enough on its own; a zero handle also counts as failure,
        // because zero means "no instance" throughout this class.
        if ((status != Status.OK) || (out[0] == 0)) {
            Logger.error(this, "Unable to create native Vocon (error status = " + status + ").");
            res = false;
        } else {
            Logger.debug(this, "Created native Vocon");
            // Set only on success, so voconInstance stays 0 after any failure and later calls see
            // no native instance.
            voconInstance = out[0];
        }
        
        return res;
    }

    @Override
    public void destroyVocon() {

        // Calling this more than once is harmless. Once the instance is gone, later calls only log
        // a warning.
        if (voconInstance == 0) {
            Logger.warn(this, "Error destroy Vocon: native Vocon does not exist!");
            return;
        }

        // Loaded resources must be released while the native instance still exists, so this loop
        // runs before voconDestroy.
        for (Entry<String, Long> entry : _resources.entrySet()) {
            voconReleaseResource(voconInstance, entry.getValue());
        }
        _resources.clear();

        voconDestroy(voconInstance);
        // Resetting to 0 keeps every method that guards on voconInstance from using the freed
        // handle.
        voconInstance = 0;

        Logger.debug(this, "Destroyed native Vocon");
    }

    @Override
    public boolean startRecognizing(Map<VoconParam, Integer> params,
            List<VoconContext> voconContexts, AudioType audioType, boolean gspecEnabled, RecognitionListener listener) {

        // validate our state
        if (voconInstance == 0) {
            Logger.error(this, "Error starting vocon recognition: native Vocon does not exist.");
            return false;
        }
        if ((voconContexts == null) || voconContexts.isEmpty()) {
            Logger.error(this, "Error starting vocon recognition: no recognition context available.");
            return false;
        }

        // convert the list of our Vocon context into a native array of contexts
        long[] nativeContexts = new long[voconContexts.size()];
        for (int i = 0; i < voconContexts.size(); i++) {
            Long context = voconContexts.get(i).getJniHandle();
            if (context == null){
                Logger.error(this, "Error starting vocon recognition: context does not exist.");
                return false;
            }
            nativeContexts[i] = context;
        }

        // configure front-end parameters
        if (params != null && params.size() > 0) {
            for (Entry<VoconParam, Integer> param : params.entrySet()) {
                final VoconParam key = param.getKey();
                // This reads the same value as param.getValue(). It is passed to native code as an
                // int, so a null value would throw NullPointerException when unboxed.
                final Integer value = params.get(key);
                // if param is a Feature Extraction param
                if (key.type == 0) {
                    int status = voconSetFxParam(voconInstance, key.id, value, key.name);
                    if (status != Status.OK) {
                        Logger.error(this, "Error starting vocon recognition: unable to set parameter ("
                                + Integer.toHexString(key.id) + ", " + value + ") ");
                        return false;
                    }
                }
            }
        }
        
        // save our listener
        _listener = listener;

        // start recognizing
        int status = voconStartRecognizing(voconInstance, nativeContexts, audioType.frequency, audioType.sse, gspecEnabled);

        // test status
        if (status != Status.OK) {
            return false;
        }

        return true;
    }

    @Override
    public boolean startEndpointing(Map<VoconParam, Integer> params, AudioType audioType, boolean gspecEnabled, RecognitionListener listener) {

        // validate our state
        if (voconInstance == 0) {
            Logger.error(this, "Error starting vocon recognition: native Vocon does not exist.");
            return false;
        }

        // configure front-end parameters
        if (params != null && params.size() > 0) {
            for (Entry<VoconParam, Integer> param : params.entrySet()) {
                final VoconParam key = param.getKey();
                final Integer value = params.get(key);
                // if param is a Feature Extraction param
                if (key.type == 0) {
                    // Parameters are applied in map iteration order. The first one that fails
                    // stops the loop, and any parameters already set stay set.
                    int status = voconSetFxParam(voconInstance, key.id, value, key.name);
                    if (status != Status.OK) {
                        Logger.error(this, "Error starting vocon recognition: unable to set parameter ("
                                + Integer.toHexString(key.id) + ", " + value + ") ");
                        return false;
                    }
                }
            }
        }
        
        // save our listener
        _listener = listener;

        // start Endpointing
        int status = voconStartEndpointing(voconInstance, audioType.frequency, audioType.sse, gspecEnabled);

        // test status
        if (status != Status.OK) {
            return false;
        }

        return true;
    }
    
    @Override
    public void cancelAsr() {
        // Has no effect when there is no native instance.
        if (voconInstance != 0) {
            voconCancelAsr(voconInstance);
        }
    }

    @Override
    public void resetCancelAsr() {
        if (voconInstance != 0) {
            voconResetCancelAsr(voconInstance);
        }
    }

    @Override
    public ContextError createAsrContext(VoconContext context) {
        
        // test input
        if ((context == null) || (voconInstance == 0)) {
            Logger.error(this, "Create ASR context: Invalid state.");
            return ContextError.FATAL;
        }
        
        // create native context from the context's id
        String contextId = context.getId();
        // The context id is used as the name of the native context to create. Zero means creation
        // failed.
        long handle = voconCreateAsrContext(voconInstance, contextId);
        if (handle == 0) {
            Logger.error(this, "Create ASR context: Unable to create native context.");
            return ContextError.FATAL;
        }
        
        // The handle is stored before anything is attached, so destroyContext can clean up a
        // half-built context on any later failure.
        context.setJniHandle(handle);
        
        // get grammar from context's id
        String grammarName = voconGetGrammarName(handle);
        if (grammarName != null) {
            contextId = grammarName;
        }
        context.setGrammarName(contextId);

        boolean error = false;
            
        // attach slots
        final List<String> slotIds = context.getSlotIds();
        if ((slotIds != null) && (slotIds.size() > 0)) {
            for (String id : slotIds) {
                // make sure we are using the correct slot name
                String slotName = getFullSlotName(contextId, id);
                
                // Every slot id must have a word class from createWordClass or loadVocon. The map
                // lookup is unboxed to a long, so a missing entry throws NullPointerException.
                int status = voconAttachWordClass(handle, slotName, _wordClasses.get(id));
                
                if (status != Status.OK) {
                    Logger.error(this, "Create ASR context: Unable to attach slot " + id);
                    error = true;
                    break;
                }
                
                // A slot compiled by compileWordsToContext also has a word context, which is
                // attached under the same slot name as the word class.
                final Long dynamicContext = _wordContexts.get(id);
                if (dynamicContext != null) {
                    status = voconAttachSubContext(context.getJniHandle(), slotName, dynamicContext);
                    if (status != Status.OK) {
                        Logger.error(this, "Create ASR context: Unable to attach word context to" + id);
                        error = true;
                        break;
                    }
                }
            }
        }

        if (error) {
            // destroyContext detaches all of this context's slots and subcontexts, including any
            // that were never attached, and logs failures only as warnings.
            destroyContext(context);
            return ContextError.FATAL;
        }
        
        // Subcontexts are created recursively and attached only after this context's own slots are
        // attached.
        if (!addSubContext(context)) {
            destroyContext(context);
            return ContextError.FATAL;
        }
        
        // activate rules
        List<String> rules = context.getRules();
        if ((rules != null) && (rules.size() > 0)) {
            // first, we deactivate all rules...
            int status = voconDeactivateRules(handle);
            if (status == Status.OK) {
                // ... then we activate just the one we need
                for (String id : rules) {
                    // make sure we are using the correct rule name
                    String ruleName = getFullSlotName(contextId, id);
                    status = voconActivateRule(handle, ruleName);
                    if (status != Status.OK) {
                        Logger.error(this, "Create ASR context: Unable to activate rule " + id);
                        error = true;
                        break;
                    }
                }
            } else {
                Logger.error(this, "Create ASR context: Unable to deactivate rules");
                error = true;
            }
        }
        
        if (error) {
            destroyContext(context);
            return ContextError.FATAL;
        }

        // attach dynamic word lists
        final List<VoconTableQuery> tableQueries = context.getTableQueries();
        if ((tableQueries != null) && (tableQueries.size() > 0)) {
            for (VoconTableQuery query : tableQueries) {
                // Each query's activation value is passed to native code as the comparison type.
                int status = voconSetTableQuery(handle, query.query, query.activationValue);
                if (status != Status.OK) {
                    Logger.error(this, "Create ASR context: Unable to set table query " + query);
                    error = true;
                    break;
                }
            }
        }

        if (error) {
            destroyContext(context);
            return ContextError.FATAL;
        }

        // set recognition params
        Map<VoconParam, Integer> params = context.getParams();
        if (params != null && params.size() > 0) {
            final Iterator<Entry<VoconParam, Integer>> iterator = params.entrySet().iterator();
            while (iterator.hasNext()) {
                final Entry<VoconParam, Integer> param = iterator.next();
                final VoconParam key = param.getKey();
                final Integer value = params.get(key);
                // if param is an ASR context param
                if (key.type == 1) {
                    int status = voconSetCtxParam(handle, key.id, value, key.name);
                    if (status != Status.OK) {
                        Logger.error(this, "Create ASR context: Unable to set parameter " + param);
                        error = true;
                        break;
                    }
                }
            }
        }

        if (error) {
            destroyContext(context);
            return ContextError.FATAL;
        }
        
        // Each failure path above destroys the native context and resets its handle to 0 before
        // returning FATAL.
        return ContextError.OK;
    }
    
    /**
     * @param context
     * @param statusOut [OUT] in, size of the array must be 1, out, statusOut[0] == 1 if the wakeup context was created
     * without problems.
     * @return OK or WARNING depending on statusOut[0], FATAL on failure
     */
    @Override
    public ContextError createWuwContext(VoconContext context, long[] statusOut) {
        // test input
        if ((voconInstance == 0) || (context == null)) {
            return ContextError.FATAL;
        }
        
        // Native code fills statusOut[0], which must have room for at least one element.
        final long handle = voconCreateWuwContext(voconInstance, context.getWakeupMode(), context.getId(), context.getWakeupPhrase(), statusOut);
        if (handle == 0) {
            return ContextError.FATAL;
        }
        
        context.setJniHandle(handle);
        boolean error = false;
        
        final Map<VoconParam, Integer> params = context.getParams();
        if (params != null && params.size() > 0) {
            final Iterator<Entry<VoconParam, Integer>> iterator = params.entrySet().iterator();
            while (iterator.hasNext()) {
                final Entry<VoconParam, Integer> param = iterator.next();
                final VoconParam key = param.getKey();
                final Integer value = params.get(key);
                // if param is an ASR context param
                if (key.type == 1) {
                    int status = voconSetCtxParam(handle, key.id, value, key.name);
                    if (status != Status.OK) {
                        Logger.error(this, "Create ASR context: Unable to set parameter " + param);
                        error = true;
                        break;
                    }
                }
            }
        }

        if (error) {
            destroyContext(context);
            return ContextError.FATAL;
        }
        
        // A live handle whose native status is not 1 is still returned, but as WARNING rather than
        // OK.
        return statusOut[0] == 1 ? ContextError.OK : ContextError.WARNING;
    }
    
    @Override
    public void destroyContext(VoconContext context) {
        
        // test input
        if ((voconInstance == 0) || (context == null)) {
            return;
        }
        
        // detach slots
        final List<String> slotIds = context.getSlotIds();
        if ((slotIds != null) && (slotIds.size() > 0)) {
            for (String id : slotIds) {
                // Unboxing a missing entry throws NullPointerException, so every slot id of the
                // context must still have a word class at this point.
                long wordClass = _wordClasses.get(id);
                
                // make sure we are using the correct slot name
                String name = getFullSlotName(context.getGrammarName(), id);
                voconDetachWordClass(context.getJniHandle(), name, wordClass);
                
                final Long dynamicContext = _wordContexts.get(id);
                if (dynamicContext != null) {
                    int status = voconDetachSubContext(context.getJniHandle(), name);
                    if (status != Status.OK) {
                        Logger.warn(this, "Destroy ASR context: Unable to detach word context from" + id);
                    }                    
                }
            }
        }
        // Subcontexts are detached and destroyed recursively before this context is destroyed.
        removeSubContext(context);
        
        // destroy the context
        voconDestroyContext(voconInstance, context.getJniHandle());
        // Resetting the handle to 0 marks the context as destroyed for anyone who reads it later.
        context.setJniHandle(0L);
    }
    
    @Override
    public boolean createWordClass(final String id) {
        // test native Vocon state
        if (voconInstance != 0) {
            long wordClass = voconCreateWordClass(voconInstance);
            if (wordClass != 0) {
                // An existing entry for the same id is replaced, and its earlier native word class
                // is no longer tracked by this map.
                _wordClasses.put(id, wordClass);
                return true;
            }
        }
        
        return false;
    }
    
    @Override
    public void destroyWordClass(String id) {
        final Long wordClass = _wordClasses.get(id);
        if (wordClass != null) {
            // The entry is removed from the map before the native word class is destroyed, so the
            // map never holds a freed handle.
            _wordClasses.remove(id);
            voconDestroyWordClass(wordClass);
        }
    }
    
    @Override
    public void destroyDynamicWordContext(String id) {
        final Long context = _wordContexts.get(id);
        if (context != null) {
            // The entry is removed from the map before the native context is destroyed.
            _wordContexts.remove(id);
            voconDestroyContext(voconInstance, context);
        }
    }
    
    @Override
    public boolean hasWordClass(String id) {
        // test native Vocon state
        if (voconInstance != 0) {
            // Returns false whenever there is no native instance, even if the map still has
            // entries.
            return _wordClasses.containsKey(id);
        }
        return false;
    }
    
    @Override
    public boolean addWordClassMember(String id, int flags, String word, String pronuciation) {
        // test native Vocon state
        if (voconInstance != 0) {
            Long wordClass = _wordClasses.get(id);
            if (wordClass != null) {
                
                // flags is passed as the native word id, and the pronunciation as the word UI
                // string.
                int status = voconAddWord(voconInstance, wordClass, flags, word, pronuciation);
                return (status == Status.OK);
                
            }
        }
        return false;
    }
    
    @Override
    public boolean removeWordClassMember(String id, int flags, String word, int negative) {
        // Does not check for a native instance; it needs only the word class handle.
        Long wordClass = _wordClasses.get(id);
        if (wordClass != null) {
            int status = voconRemoveWord(wordClass, flags, word, negative);
            if (status != Status.OK) {
                Logger.error(this, "removeWordClassMember: voconAttachWordClass error!");
                return false;
            }
            return true;
        }
        return false;
    }
    
    @Override
    public boolean addWordClassBatchMembers(String id, int[] userIds, String[] words, String domain, String delimiters) {
        // test native Vocon state
        if (voconInstance != 0) {
            Long wordClass = _wordClasses.get(id);
            if (wordClass != null) {
                
                // The words are passed to native code as UTF-8 byte arrays, one row per word.
                byte [][]byteArr = new byte[words.length][];
                for (int i = 0; i< words.length; i++) {
                    try {
                        // Every Java platform supports UTF-8, so this catch is not expected to
                        // run.
                        byteArr[i] = words[i].getBytes("UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        Logger.error(this, "addWordClassBatchMembers: ", e);
                        return false;
                    }
                }
                
                int status = voconAddWords(voconInstance, wordClass, userIds, byteArr, domain, delimiters);
                return (status == Status.OK);
                
            }
        }
        return false;
    }
    
    @Override
    public boolean removeWordClassMemeberInUTF8(String id, int userId, String word, int negative, String delimiters) {
        if (voconInstance != 0) {
            Long wordClass = _wordClasses.get(id);
            if (wordClass != null) {
                byte [] byteArr;
                try {
                    byteArr = word.getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    Logger.error(this, "removeWordClassMemeberInUTF8: ", e);
                    return false;
                }
                
                int status = voconRemoveWordInUTF8(wordClass, userId, byteArr, negative, delimiters);
                if (status != Status.OK) {
                    Logger.error(this, "removeWordClassMemeberInUTF8: voconAttachWordClass error!");
                    return false;
                }
                return true;
            }
        }
        return false;
    }
    
    @Override
    public boolean commitWordClass(String id) {
        Long wordClass = _wordClasses.get(id);
        if (wordClass != null) {
            // The word class is committed as it is; this method adds and removes no words.
            int status = voconCommitWordClass(wordClass);
            return (status == Status.OK);
        }
        
        return false;
    }
    

    @Override
    public boolean compileWordsToContext(List<String> words, String dynamicSlot) {
        // test native Vocon state
        if (voconInstance == 0) {
            Logger.error(this, "Error online compiling dyanmic words: native Vocon does not exist.");
            return false;
        }
        
        // The file name gets a timestamp suffix, so each compile writes files whose names differ
        // from earlier runs.
        String dynamicFileName = getWordGrammarFileName(dynamicSlot);
        if (dynamicFileName == null) {
            return false;
        }
        
        // Any earlier word context for this slot is destroyed first, so a failed compile leaves
        // the slot with no word context.
        final Long context = _wordContexts.get(dynamicSlot);
        if (context != null) {
            _wordContexts.remove(dynamicSlot);
            voconDestroyContext(voconInstance, context);
        }
        
        // write to .bnf file
        int err = Status.OK;
        Logger.debug(this, "Writing to file " + dynamicFileName + ".bnf");
        final FileWriter fileWriter = _fileManager.openFileForWritingChar(dynamicFileName + ".bnf");
        BufferedWriter writer = null;
        if (fileWriter != null) {
            writer = new BufferedWriter(fileWriter);
        }
        
        if (writer != null) {
            try {
                // The grammar written here has the file name as its grammar name and the slot as
                // both the start rule and the only rule.
                writer.write("#BNF+EMV2.1;");
                writer.newLine();
                writer.write("!grammar " + dynamicFileName + ";");
                writer.newLine();
                writer.write("!start <" + dynamicSlot + ">;");
                writer.newLine();
                writer.newLine();
                writer.write("<" + dynamicSlot + ">:");
                writer.newLine();
                int i = 0;
                for (String word : words) {
                    i++;
                    // Words are joined with '|', and the last one ends with ';'. For example [a,
                    // b] is written as "a|", then "b;".
                    writer.write(word + (i == words.size()? ";" : "|"));
                    writer.newLine();
                }
                writer.newLine();
            } catch (IOException e) {
                Logger.error(this, "Error writing to file " + dynamicFileName + ".bnf", e);
                err = Status.OTHER_ERROR;
            } finally {
                try {
                    // Closing the BufferedWriter also flushes it. Any close failure marks the
                    // whole compile as failed.
                    writer.close();
                } catch (IOException e) {
                    err = Status.OTHER_ERROR;
                }
            }
            
            try {
                fileWriter.close();
            } catch (IOException e) {
                err = Status.OTHER_ERROR;
            }
        } else {
            err = Status.OTHER_ERROR;
        }
        
        if (err == Status.OK) {
            // Compiles in two steps: the .bnf file to .xlf, then the .xlf file to .fcf, which is
            // then loaded as a context.
            err = voconGram2CompileToXlf(voconInstance, dynamicFileName);
            
            if (err == Status.OK) {
                err = voconGram2CompileXlfToCtx(voconInstance, dynamicFileName);
                if (err == Status.OK) {
                    // create a word context
                    long wordContext = voconCreateAsrContext(voconInstance, dynamicFileName + ".fcf");
                    if (wordContext != 0) {
                        _wordContexts.put(dynamicSlot, wordContext);
                    } else {
                        err = Status.OTHER_ERROR;
                    }
                }
            }
        }
        
        // clean up
        _fileManager.delete(dynamicFileName + ".bnf");
        _fileManager.delete(dynamicFileName + ".xlf");
        _fileManager.delete(dynamicFileName + ".fcf");
        
        return (err == Status.OK);
    }

    @Override
    public boolean compileFileToContext(String grammarFile) {
        // test native Vocon state
        if (voconInstance == 0) {
            Logger.error(this, "Error online compiling file: native Vocon does not exist.");
            return false;
        }
        
        // grammarFile is passed to both compile steps. No context is created or tracked here.
        int err = voconGram2CompileToXlf(voconInstance, grammarFile);
        if (err == Status.OK) {
            err = voconGram2CompileXlfToCtx(voconInstance, grammarFile);
        }
        return (err == Status.OK);
    }
    
    @Override
    public boolean createFuzzyMatchTable(String tableId, String logId) {
        // test native Vocon state
        if (voconInstance != 0) {
            long table = voconCreateFuzzyMatchTable(voconInstance, tableId);
            if (table != 0) {
                // Stored under logId rather than tableId, so every other fuzzy-match method must
                // be given the log id.
                _fuzzyMatchTables.put(logId, table);
                return true;
            }
        }
        
        return false;
    }

    @Override
    public int createFuzzyMatchColumn(String tableId, String columnId, int columnType) {
        final Long table = _fuzzyMatchTables.get(tableId);
        if (table != null) {
            return voconCreateFuzzyMatchColumn(table, columnId, columnType);
        }
        
        // -1 is this method's failure value, which the add methods below reject.
        return -1;
    }

    @Override
    public boolean addIntegerToColumn(String tableId, int columnNum, int value) {        
        final Long table = _fuzzyMatchTables.get(tableId);
        if (table != null) {
            // A column number of -1 comes from a failed createFuzzyMatchColumn.
            if (columnNum != -1) {
                return (voconAddIntegerToColumn(table, columnNum, value) == Status.OK);
            }
        }

        return false;
    }

    @Override
    public boolean addStringToColumn(String tableId, int columnNum, String value) {        
        final Long table = _fuzzyMatchTables.get(tableId);
        if (table != null) {
            if (columnNum != -1) {
                // One string can hold several values separated by ';', for example "a;b" adds two
                // values.
                return (voconAddStringsToColumn(table, columnNum, value.split(FUZZY_MATCH_SPLIT_REGEX)) == Status.OK);
            }
        }
        
        return false;
    }

    @Override
    public boolean addSpeakableToColumn(String tableId, int columnNum, String value) {
        final Long table = _fuzzyMatchTables.get(tableId);
        if ((voconInstance != 0) && (table != null)) {
            if (columnNum != -1) {
                // Unlike the string and integer variants, this one also needs a live native
                // instance.
                return (voconAddSpeakablesToColumn(voconInstance, table, columnNum, value.split(FUZZY_MATCH_SPLIT_REGEX)) == Status.OK);
            }
        }
        
        return false;
    }

    @Override
    public boolean commitFuzzyMatchRow(String tableId) {
        final Long table = _fuzzyMatchTables.get(tableId);
        if (table != null) {
            return (voconCommitFuzzyMatchRow(table) == Status.OK);
        }
        
        return false;
    }
    
    @Override
    public boolean destroyFuzzyMatchTable(String tableId) {
        final Long table = _fuzzyMatchTables.get(tableId);
        
        boolean res = false;
        if (table != null) {
            final int status = voconDestroyFuzzyMatchTable(table);
            if (status == Status.OK) {
                res = true;
            }
        }
        // The entry is removed even when native destruction fails, so a failed table cannot be
        // destroyed again through this class.
        _fuzzyMatchTables.remove(tableId);

        return res;
    }
    
    @Override
    public void deleteCompiledContext(String contextFileName) {
        if (contextFileName != null) {
            _fileManager.delete(contextFileName);
        }
    }
    
    @Override
    public String getMatchedFileName(String fileRegex) {
        Pattern pattern = Pattern.compile(fileRegex);
        String[] files = _fileManager.findFiles(pattern);
        if (files != null && files.length > 0) {
            // When several files match, only the first one that findFiles returns is used.
            return files[0];
        }
        return null;
    }

    @Override
    public /* nullable */Grammar loadVocon(String fileName) {
        // build name for status file
        String statusFileName = fileName + "_status.grm";
        
        // test native Vocon state
        if (voconInstance != 0) {
            Grammar grammar = null;
            
            // open status file
            final FileInputStream stream = _fileManager.openFileForReading(statusFileName);
            if (stream != null) {
                // read status file as json
                try {
                    JSONObject json = JSONUtils.readFromStream(stream);
                    stream.close();
                    
                    // parse json
                    grammar = Grammar.createFromJSON(json);
                    
                } catch (Exception e) {
                    Logger.error(this, "loadVocon: reading Vocon from file error", e);
                }            
            }
 
            // any error?
            if (grammar == null) {
                // A missing or unreadable status file makes the whole load fail.
                return null;
            }
            
            // loop through word classes and load them from their file
            for (Iterator<VoconContext> iterator = grammar.getContexts().iterator(); iterator.hasNext();) {
                VoconContext context = iterator.next();
                final List<String> slotIds = context.getSlotIds();
                for (String slotId : slotIds) {
                    // Word classes already in memory are kept, and their files are not reloaded.
                    if (!hasWordClass(slotId)) {
                        String slotName = getWordClassFileName(fileName, slotId);
                        Long wordClass = voconLoadWordClass(voconInstance, slotName);
                        // A zero handle means the native load failed. Word classes loaded before
                        // the failure stay in the map.
                        if (wordClass == 0) {
                            Logger.error(this, "loadVocon (" + slotName + ") native loading vocon error");
                            return null;                            
                        }
                        _wordClasses.put(slotId, wordClass);
                    }
                }
            }
            
            return grammar;
        }

        return null;
    }

    @Override
    public boolean saveVocon(String fileName, Grammar grammar) {
        if ((fileName == null) || (grammar == null)) {
            return false;
        }

        // build name for status file
        String statusFileName = fileName + "_status.grm";
        
        // test native Vocon state
        if (voconInstance != 0) {
            // open status file
            final FileOutputStream stream = _fileManager.openFileForWriting(statusFileName);
            // If the status file cannot be opened, no error is reported here and the word classes
            // are still saved.
            if(stream != null) {
                // convert vocon into a json
                try {
                    JSONUtils.saveToStream(grammar.toJSON(), stream);
                    stream.close();
                } catch (Exception e) {
                    Logger.error(this, "Error saving Vocon grammar", e);
                    return false;
                }
            }
            
            // loop through word classes and save them
            for (Entry<String,Long> entry : _wordClasses.entrySet()) {
                final String id = entry.getKey();
                final Long wordClass = entry.getValue();
                if (wordClass != null) {
                    String slotName = getWordClassFileName(fileName, id);
                    int status = voconSaveWordClass(voconInstance, wordClass, slotName);
                    if (status != Status.OK) {
                        Logger.error(this, "saveVocon (" + slotName + ") native saving vocon error:" + status + "with word slot: " + id);
                        return false;
                    }
                }
            }
            return true;
        }
        
        return false;
    }
    
    @Override
    public boolean loadResource(String resourceName) {
        // A duplicate load returns false and keeps the existing handle.
        if (_resources.containsKey(resourceName)) {
            Logger.warn(this, "This resource is already loaded.");
            return false;
        }

        boolean res = false;
        if (voconInstance != 0) {

            long[] out = new long[1];

            int status = voconLoadResource(voconInstance, resourceName, out);

            // As in createVocon, success needs both an OK status and a non-zero handle.
            if ((status == Status.OK) && (out[0] != 0)) {
                _resources.put(resourceName, out[0]);
                res = true;
            } else {
                Logger.warn(this, "Unable to load resource (error status = " + status + ").");
            }
        }

        return res;
    }
    
    @Override
    public void releaseResource(String resourceName) {

        if (voconInstance != 0) {
            // The map entry is removed before the native release, so a second call only logs a
            // warning.
            Long resource = _resources.remove(resourceName);
            if (resource == null) {
                Logger.warn(this, "The vocon resource was never loaded or has already been released: " + resourceName);
                return;
            }

            voconReleaseResource(voconInstance, resource);
        }

    }

    @Override
    public void enableVoconVerboseLogging(boolean enable) {
        // Does not depend on a native instance.
        voconEnableVerboseLogging(enable);
    }
    
    @Override
    public boolean updateComputedParam(VoconContext context, long activationValue) {
        int status = voconUpdateComputedParam(context.getJniHandle(), activationValue);
        return (status == Status.OK);
    }

    @Override
    public boolean stopRecognitionResults() {
        // This and the adapt-data and profile methods below pass voconInstance to native code
        // without checking it, so they must be called only after a successful createVocon.
        int status = voconStopRecognitionResults(voconInstance);
        return (status == Status.OK);
    }

    @Override
    public boolean loadAcModAdaptData(String fileName) {
        int status = voconLoadAcModAdaptData(voconInstance, fileName);
        return (status == Status.OK);
    }

    @Override
    public boolean saveAcModAdaptData(String fileName) {
        int status = voconSaveAcModAdaptData(voconInstance, fileName);
        return (status == Status.OK);
    }

    @Override
    public boolean loadFxAdaptData(String fileName) {
        int status = voconLoadFxAdaptData(voconInstance, fileName);
        return (status == Status.OK);
    }

    @Override
    public boolean saveFxAdaptData(String fileName) {
        int status = voconSaveFxAdaptData(voconInstance, fileName);
        return (status == Status.OK);
    }

    @Override
    public boolean loadSpeakerProfile(String fileName) {
        int status = voconLoadSpeakerProfile(voconInstance, fileName);
        return (status == Status.OK);
    }

    @Override
    public boolean saveSpeakerProfile(String fileName) {
        int status = voconSaveSpeakerProfile(voconInstance, fileName);
        return (status == Status.OK);
    }

    /**
     * Each subcontext is created fully through createAsrContext before it is attached to its
     * parent under its map key.
     */
    private boolean addSubContext(VoconContext context) {
        // recursively attach subcontexts
        Map<String, VoconContext> subContexts = context.getSubContexts();
        if (subContexts != null && subContexts.size() > 0) {
            for (Entry<String, VoconContext> entry : subContexts.entrySet()) {
                // create the subcontext
                if (NativeVocon.ContextError.OK != createAsrContext(entry.getValue())) {
                    Logger.error(this, "Failure while creating subcontext");
                    return false;
                }
                String slotName = entry.getKey();
                // Keys containing ':' are slot assignments and are attached exactly as given.
                // Other keys get the parent's grammar prefix.
                if (!isSlotAssignments(slotName)) {
                    slotName = getFullSlotName(context.getGrammarName(), entry.getKey());
                }
                // nested attach
                int status = voconAttachSubContext(context.getJniHandle(), slotName, entry.getValue().getJniHandle());
                if (status != Status.OK) {
                    Logger.error(this, "Create ASR context: Unable to attach context to" + entry.getKey());
                    return false;
                }
            }
        }

        return true;
    }

    private void removeSubContext(VoconContext context) {
        // recursively detach subcontexts
        Map<String, VoconContext> subContexts = context.getSubContexts();
        if ((subContexts != null) && (subContexts.size() > 0)) {
            for (Entry<String, VoconContext> entry : subContexts.entrySet()) {
                String slotName = entry.getKey();
                if (isSlotAssignments(slotName)) {
                    // Slot assignment subcontexts are detached with an empty name instead of the
                    // key used to attach them.
                    slotName = "";
                } else {
                    slotName = getFullSlotName(context.getGrammarName(), entry.getKey());
                }
                // nested detach
                int status = voconDetachSubContext(context.getJniHandle(), slotName);
                if (status != Status.OK) {
                    Logger.warn(this, "Destroy ASR context: Unable to detach context from" + entry.getKey());
                }
                // destroy the subcontext
                destroyContext(entry.getValue());
            }
        }
    }
    
    /**
     * Returns "<contextName>_" followed by a 14-digit yyyyMMddHHmmss timestamp in the default
     * locale. Two calls within the same second give the same name.
     */
    private static String getWordGrammarFileName(String contextName) {
        if (contextName == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        String date = simpleDateFormat.format(calendar.getTime());
        return new String(contextName + "_" + date);
    }
    
    /**
     * Builds the word class file name: the vsl name up to its first '.' (or "slot" if none is given),
     * followed by the slot id without its grammar prefix.
     * @param vslName
     * @param slotId
     * @return the file name, or null if slotId is null
     */
    private static String getWordClassFileName(String vslName, String slotId) {
        
        // For example vslName "grammar.vsl" and slotId "main#city" give "grammarcity". A null
        // vslName gives "slotcity".
        if (slotId == null){
            return null;
        } else if (vslName == null) {
            vslName = "slot";
        } else {
            int idx = vslName.indexOf('.');
            if (idx != -1) {
                vslName = vslName.substring(0, idx);
            }
        }
        
        String slotName = null;
        int idx = slotId.indexOf('#');
        if (idx == -1) {
            slotName = vslName + slotId;
        } else {
            slotName = vslName + slotId.substring(idx+1);
        }
        
        return slotName;
    }
    
    /**
     * A key counts as a slot assignment whenever it contains ':'.
     */
    private static boolean isSlotAssignments(String slotId) {
        return (slotId.indexOf(':') != -1);
    }
    
    /**
     * A name that already contains '#' is used as it is. Otherwise it is prefixed with
     * "<contextId>#".
     */
    private static String getFullSlotName(String contextId, String slotName) {
        String id = null;
        if (slotName.contains("#")) {
            id = slotName;
        } else {
            id = contextId + "#" + slotName;
        }
        return id;
    }
    
        /**
         * Numeric status codes returned by the native methods. OK is the only success value.
         */
        public class Status {
        static final public int OK        = 0;
        static final public int OOM                    = 1;
        static final public int STATE_ERROR            = 2;
        static final public int ARGUMENT_ERROR         = 3;
        static final public int INVALID_DATA           = 4;
        static final public int VERSION_ERROR          = 5;
        static final public int CALLBACK_ERROR         = 6;
        static final public int UNSUPPORTED_OPERATION  = 7;
        static final public int OTHER_ERROR            = 8;
    };

    /**
     * Callbacks that native code invokes during audio input and recognition.
     */
    public interface InputDeviceListener {
        public void onStartAudio();
        public void onStopAudio();
        public void onProcessedAudio(int energy, int snr);
        public void onAbnormalAudio(int errorCode);
        public boolean onHasAudio();
        public int onGetAudio(short[] buffer);
        public void onCanceled();
        public void onStartOfSpeech();
        public void onEndOfSpeech();
        public void onRecognitionResult(String message);
    }

    // used to split any fuzzy match string array in a semicolon one
    private static final String FUZZY_MATCH_SPLIT_REGEX = ";";

    private RecognitionListener _listener;

    private FileManager _fileManager;
    private long voconInstance;
    
    /**
     * key = slot Id
     * value = native word class
     */
    private final HashMap<String, Long> _wordClasses;
    
    /**
     * key = resourceName/data file path
     * value = vocon native resource handle
     */
    private final HashMap<String, Long> _resources;
    
    /**
     * key = table log id
     * value = native fuzzy match table
     */
    private final HashMap<String, Long> _fuzzyMatchTables;
    
    /**
     * key = slot id
     * value = native context
     */
    private final HashMap<String, Long> _wordContexts;
    
    // JNI wrappers functions
    
    /**
     * Wraps around new Vocon(inputDevice, resourceManager)
     * @param ptr an array of one long which is filled with the native Vocon handle
     * @param resourceManager FileManager
     * @param acousticModel
     * @param clc
     * @param input
     * @return native status code
     */
    private native int voconCreate(long[] ptr, FileManager resourceManager, String acousticModel, String clc, InputDeviceListener input);

    
    /**
     * wraps around Vocon .destroy()
     * @param voconPtr
     */
    private native void voconDestroy(long voconPtr);
    
    /**
     * sets a front-end (feature extraction) parameter
     * @param voconPtr
     * @param key
     * @param value
     * @param param
     * @return native status code
     */
    private native int voconSetFxParam(long voconPtr, int key, int value, String param);

     /**
     * wraps around Vocon .startRecognizing() with param checking
     * @param voconPtr
     * @return native status code
     */
    private native int voconStartRecognizing(long voconPtr, long[] voconCtxs, int samplingFreq, byte[] locale, boolean gspecEnabled);

     /**
     * wraps around Vocon .startPullRecognizing() with param checking
     * @param voconPtr
     * @return native status code
     */
    private native int voconStartEndpointing(long voconPtr, int samplingFreq, byte[] locale, boolean gspecEnabled);
    
    /** 
     * wraps around Vocon .cancel()
     * @param voconPtr
     */
    private native void voconCancelAsr(long voconPtr);
    
    /** 
     * wraps around Vocon .resetCancel()
     * @param voconPtr
     */
    private native void voconResetCancelAsr(long voconPtr);
    
    /**
     * wraps around Vocon .createCtx(contextName)
     * @param voconPtr
     * @param contextName
     * @return a native handle to the context 
     */
    private native long voconCreateAsrContext(long voconPtr, String contextName);
    
    /** 
     * wraps around Vocon .create wake up context
     * @param voconPtr
     * @param wakeupMode
     * @param contextName
     * @param wakeupPhrase
     * @param statusOut
     * @return a native handle to the context 
     */
    private native long voconCreateWuwContext(long voconPtr, int wakeupMode, String contextName, String wakeupPhrase, long[] statusOut);

    /**
     * wraps around Vocon VoconContextHandle.destroy()
     * @param voconCtxPtr
     * @return native status code 
     */
    private native int voconDestroyContext(long voconPtr, long voconCtxPtr);
    
    /**
     * wraps aroun Vocon WordClass_new
     * @param voconPtr
     * @return native Word class
     */
    private native long voconCreateWordClass(long voconPtr);
    
    /**
     * wraps around Vocon Wordclass_delete
     * @param word
     * @return native status code
     */
    private native int voconDestroyWordClass(long word);
    
    /**
     * wraps around Vocon Wordclass_loadCachedBinary
     * @param voconPtr
     * @param fileName
     * @return native word class
     */
    private native long voconLoadWordClass(long voconPtr, String fileName);
    
    /**
     * wraps around Vocon Wordclass_saveCachedBinary
     * @param voconPtr
     * @param word
     * @param fileName
     * @return native status code
     */
    private native int voconSaveWordClass(long voconPtr, long word, String fileName);
    
    /**
     * wraps around Vocon Wordclass_addWord
     * @param voconPtr
     * @param word
     * @param wordId
     * @param wordForm
     * @param wordUi 
     * @return native status code
     */
    private native int voconAddWord(long voconPtr, long word, int wordId, String wordForm, String wordUi);
    
    /**
     * wraps around Vocon Wordclass_addWords
     * @param voconPtr
     * @param wordClass
     * @param wordIds an array of int
     * @param wordforms an array of UTF-8 encoded words
     * @param domain
     * @param delimiters
     * @return native status code
     */
    private native int voconAddWords(long voconPtr, long wordClass, int[] wordIds, byte [][] wordforms, String domain, String delimiters);
    
    /**
     * wraps aroun Vocon WordClass_commit
     * @param word
     * @return native status code
     */
    private native int voconCommitWordClass(long word);
    
    /** 
     * wraps around Vocon VoconContextHandle.attachWordClass(name, wordclass)
     * @param voconCtxPtr
     * @return native status code
     */
    private native int voconAttachWordClass(long voconCtxPtr, String slotName, long wordclass);
    
    /** 
     * wraps around Vocon VoconContextHandle.detachWordClass(name)
     * @param voconCtxPtr
     * @return native status code
     */
    private native int voconDetachWordClass(long voconCtxPtr, String slotName, long wordclass);
    
    /**
     * wraps around Vocon VoconContextHandle.activateRule(name)
     * @param voconCtxPtr
     * @param ruleName
     * @return native status code
     */
    private native int voconActivateRule(long voconCtxPtr, String ruleName);

    /**
     * sets an ASR context parameter
     * @param voconCtxPtr
     * @param key
     * @param value
     * @param param
     * @return native status code
     */
    private native int voconSetCtxParam(long voconCtxPtr, int key, int value, String param);

    /**
     * wraps around Vocon VoconContextHandle::setTableQuery
     * @param voconCtxPtr
     * @param queryString
     * @param comparisonType
     * @return native status code
     */
    private native int voconSetTableQuery(long voconCtxPtr, String queryString, int comparisonType);
    
    /**
     * wraps around Vocon VoconContextHandle::getGrammarName
     * @return the grammar name, or null
     */
    private native String voconGetGrammarName(long voconCtxPtr);
    
    /**
     * wraps around Vocon VoconContextHandle.deactivateRules()
     * @return native status code
     */
    private native int voconDeactivateRules(long voconCtxPtr);
    
    /**
     * wraps around Vocon VoconContextHandle.attachSubContext(ruleName, context)
     * @return native status code
     * @param voconCtxPtr
     * @param contextName
     * @param ctx
     */
    private native int voconAttachSubContext(long voconCtxPtr, String contextName, long ctx);
    
    /**
     * wraps around Vocon VoconContextHandle.detachSubContext(ruleName)
     * @return native status code
     * @param voconCtxPtr
     * @param contextName
     */
    private native int voconDetachSubContext(long voconCtxPtr, String contextName);
    
    /**
     * compiles the grammar file to .xlf
     * @param voconCtxPtr
     * @param contextName
     * @return native status code
     */
    private native int voconGram2CompileToXlf(long voconCtxPtr, String contextName);
    
    /**
     * compiles the .xlf file to a context
     * @param voconCtxPtr
     * @param contextName
     * @return native status code
     */
    private native int voconGram2CompileXlfToCtx(long voconCtxPtr, String contextName); 

    /**
     * wraps around Vocon voconManager.loadFmTables(String tableId, String path);
     * @param voconPtr
     * @param tableId filename of the compiled fuzzy macth table
     * @return native fuzzy match table handle
     */
    private native long voconCreateFuzzyMatchTable(long voconPtr, String tableId);

    /**
     * wraps around Vocon table.createColumn(String columnId, int columnType);
     * @param tablePtr native fuzzy match table handle
     * @param columnId Unique column name
     * @param columnType the column type
     * @return the column number
     */
    private native int voconCreateFuzzyMatchColumn(long tablePtr, String columnId, int columnType);

    /**
     * wraps around Vocon table.addIntegerToColumn(int columnNum, int value);
     * @param tablePtr native fuzzy match table handle
     * @param columnNum column number
     * @param value value to add
     * @return native status code
     */
    private native int voconAddIntegerToColumn(long tablePtr, int columnNum, int value);

    /**
     * wraps around Vocon table.addStringToColumn
     * @param tablePtr native fuzzy match table handle
     * @param columnNum column number
     * @param values values we want to add
     * @return native status code
     */
    private native int voconAddStringsToColumn(long tablePtr, int columnNum, String[] values);

    /**
     * wraps around Vocon table.addSpeakableToColumn
     * @param voconPtr
     * @param tablePtr native fuzzy match table handle
     * @param columnNum column number
     * @param values values we want to add
     * @return native status code
     */
    private native int voconAddSpeakablesToColumn(long voconPtr, long tablePtr, int columnNum, String[] values);

    /**
     * wraps around Vocon table.commitRow();
     * @param tablePtr native fuzzy match table handle
     * @return native status code
     */
    private native int voconCommitFuzzyMatchRow(long tablePtr);

    /**
     * wraps around Vocon table.destroy()
     * @param tablePtr native fuzzy match table handle
     * @return native status code
     */
    private native int voconDestroyFuzzyMatchTable(long tablePtr);

    /**
     * wraps around Vocon VoconManager::loadResource(resourceName)
     * @param voconPtr
     * @param resourceName
     * @param out an array of one long that will contain the resource handle
     * @return native status code
     */
    private native int voconLoadResource(long voconPtr, String resourceName, long[] out);

    /**
     * wraps around Vocon VoconManager::releaseResource(resource)
     * @param voconPtr
     * @param resource resource handle
     */
    private native void voconReleaseResource(long voconPtr, long resource);    

    /**
     * wraps around Vocon VoconRecognitionResult.release()
     * @param voconPtr
     * @return native status code
     */
    private native int voconStopRecognitionResults(long voconPtr);

    /**
     * wraps around Vocon Recognizer.updateComputedParam()
     * @param voconCtxPtr
     * @return native status code
     */
    private native int voconUpdateComputedParam(long voconCtxPtr, long timeInSec);

    /**
     * wraps around Vocon loadAcModAdaptData(const std::wstring& fileName) 
     * @param voconPtr
     * @param fileName full filename+path of the file to open
     * @return native status code
     */
    private native int voconLoadAcModAdaptData(long voconPtr, String fileName);

    /**
     * wraps around saveAcModAdaptData(const std::wstring& fileName)
     * @param voconPtr
     * @param fileName full filename+path of the file to open
     * @return native status code
     */
    private native int voconSaveAcModAdaptData(long voconPtr, String fileName);

    /**
     * wraps around loadFxAdaptData(const std::wstring& fileName)
     * @param voconPtr
     * @param fileName full filename+path of the file to open
     * @return native status code
     */
    private native int voconLoadFxAdaptData(long voconPtr, String fileName);

    /**
     * wraps around saveFxAdaptData(const std::wstring& fileName)
     * @param voconPtr
     * @param fileName full filename+path of the file to open
     * @return native status code
     */
    private native int voconSaveFxAdaptData(long voconPtr, String fileName);

    /**
     * wraps around loadSpeakerProfile(const std::wstring& fileName)
     * @param voconPtr
     * @param fileName full filename+path of the file to open
     * @return native status code
     */
    private native int voconLoadSpeakerProfile(long voconPtr, String fileName);

    /**
     * wraps around saveSpeakerProfile(const std::wstring& fileName)
     * @param voconPtr
     * @param fileName full filename+path of the file to open
     * @return native status code
     */
    private native int voconSaveSpeakerProfile(long voconPtr, String fileName);
    
    private native int voconRemoveWord(long word, int flags, String wordToUtf8, int num_entries);
    
    private native int voconRemoveWordInUTF8(long word, int flags, byte []wordToUtf8, int num_entries, String extra);
    
    private native void voconEnableVerboseLogging(boolean enable);
    
}
