/*
 * Runs one NMAS command for a transaction against one of two parallel sets of SDK objects, chosen
 * by the config's newCop() flag: fields ending in 1 serve the false case and fields ending in 2
 * the true case. getSession stores the session and reports to the transaction's current state.
 * initializeCommand then acquires a resource with that session and creates the command. The send
 * methods build parameters from that resource and push them through sendParam, and endCommand and
 * freeResource close things down. The listeners turn server callbacks into runnables that reach
 * the transaction's current state.
 */
package com.ixnotec.dragon.toolkit.cloudservices;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.cloudservices.util.PdxConverter;
import com.ixnotec.dragon.toolkit.core.data.Data;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;
import com.ixnotec.dragon.toolkit.oem.api.internal.SystemClock;
import com.ixnotec.dragon.toolkit.oem.impl.HandlerOem;
import com.ixnotec.nmsp.client.sdk.components.core.pdx.Dictionary;
import com.ixnotec.nmsp.client.sdk.components.general.NMSPAudioSink;
import com.ixnotec.nmsp.client.sdk.components.resource.common.ResourceException;
import com.ixnotec.nmsp.client.sdk.components.resource.nmas.AudioParam;
import com.ixnotec.nmsp.client.sdk.components.resource.nmas.Command;
import com.ixnotec.nmsp.client.sdk.components.resource.nmas.NMASResource;
import com.ixnotec.nmsp.client.sdk.components.resource.nmas.NMASResourceListener;
import com.ixnotec.nmsp.client.sdk.components.resource.nmas.PDXCommandListener;
import com.ixnotec.nmsp.client.sdk.components.resource.nmas.Parameter;
import com.ixnotec.nmsp.client.sdk.components.resource.nmas.QueryError;
import com.ixnotec.nmsp.client.sdk.components.resource.nmas.QueryResult;
import com.ixnotec.nmsp.client.sdk.components.resource.nmas.QueryRetry;
import com.ixnotec.nmsp.client.sdk.components.core.internal.pdx.PDXDictionary;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

/**
 * Manages NMAS commands for a transaction.
 * Keeps track of NMAS resources, commands, and parameter objects, for either
 * the old or the new NMSP code path.
 */
class CommandContextImpl implements CommandContext {
    //Session obtained from the account manager for this transaction
    private ASSession _sess;

    /**
     * Source of sessions, read once in the constructor and used by getSession.
     */
    private final AccountManager _accManager;
	/**
	 * Package-visible so the callback runnables can reach the transaction's current state through
	 * their owner.
	 */
	final Transaction _tran;
	private final CloudServices _cs;
	/**
	 * Package-visible because the query runnables read newCop() to decide which SDK type to cast
	 * their payload to.
	 */
	final CloudServicesConfig _config;
	
	// STATE VARIABLES
    //The main thread handler for posting expected events to the queue
	final NMTHandler _mainThreadHandler;

	// NMAS VARIABLES
	String _cmdName;
	/**
	 * Stays null until createNmasCommand runs with a resource; every send method checks the active
	 * command and does nothing while it is null.
	 */
	private Command _cmd1;
	private NMASResource _rsc1;
	private final NMASResourceListener _rscListener1;
	private final PDXCommandListener _cmdListener1;
	/**
	 * Audio parameters already created and sent, keyed by parameter name, so each name is created
	 * and sent once per context; the map for the unused path is null.
	 */
	private final Map<String, AudioParam> _audioParams1;
    private com.ixnotec.nmsp.client.sdk.components.resource.nmas.Command _cmd2;
    private com.ixnotec.nmsp.client.sdk.components.resource.nmas.NMASResource _rsc2;
    private final com.ixnotec.nmsp.client.sdk.components.resource.nmas.NMASResourceListener _rscListener2;
    private final com.ixnotec.nmsp.client.sdk.components.resource.nmas.PDXCommandListener _cmdListener2;
    private final Map<String, com.ixnotec.nmsp.client.sdk.components.resource.nmas.AudioParam> _audioParams2;

	/**
	 * The listener factories return Object, so each result is cast to the listener type of the
	 * chosen path; the constructor fills only that path's listeners and map.
	 */
	CommandContextImpl(CloudServices cs, Object audioManager, CloudServicesConfig config, Transaction tran) {
        _cs = cs;
        _config = config;
        _tran = tran;
        _accManager = _cs.getAccountManager();
        // Placeholder name so the log lines in the runnables show something before
        // initializeCommand sets the real name.
        _cmdName = "no_cmd_yet";
        _mainThreadHandler = new HandlerOem();
        // Java requires every final field to be assigned on each branch, so the unused path's
        // listeners and map are set to null.
        if(!_config.newCop()) {
            _rscListener1 = (NMASResourceListener) createNmasResourceListener();
            _cmdListener1 = (PDXCommandListener) createCommandListener();
            _audioParams1 = new HashMap<>();
            _rscListener2 = null;
            _cmdListener2 = null;
            _audioParams2 = null;
        }
        else {
            _rscListener1 = null;
            _cmdListener1 = null;
            _audioParams1 = null;
            _rscListener2 = (com.ixnotec.nmsp.client.sdk.components.resource.nmas.NMASResourceListener)createNmasResourceListener();
            _cmdListener2 = (com.ixnotec.nmsp.client.sdk.components.resource.nmas.PDXCommandListener)createCommandListener();
            _audioParams2 = new HashMap<>();
        }
        // The session stays null until getSession succeeds, and createNmasResource passes it on as
        // it is.
        _sess = null;
	}
	
    public boolean newCop() {
        return _config.newCop();
    }
    
	/**
	 * Asynchronous: the session is stored before the state is told, so a state that goes on to
	 * initializeCommand already finds _sess set; on failure _sess keeps its previous value.
	 */
	public void getSession() {
		_accManager.getSession(new ASSession.SessionListener() {
            @Override
            public void onGetSessionSucceeded(ASSession session) {
                _sess = session;
                _tran.currentState().getSessionSucceeded(session);
            }
            @Override
            public void onGetSessionFailed(ASError error) {
                _tran.currentState().getSessionFailed(error);
            }
        });
	}

	/**
	 * The order matters: createNmasCommand reads the resource and creates nothing if it is null,
	 * so the resource is acquired first. On the new path getSession must have succeeded, because
	 * command creation reads the user id and access token from the session.
	 */
	public void initializeCommand(String cmdName, Data.Dictionary params, int timeout) throws Exception {
		_cmdName = cmdName;
		
		createNmasResource();
		createNmasCommand(_cmdName, params, timeout);
	}
	
	/**
	 * Does nothing if no command was created; the resource is not released here, that is
	 * freeResource's job.
	 */
	public void endCommand() throws Exception {
	    if(!_config.newCop()) {
    		if (_cmd1 != null) {
    			Logger.debug(this, "Ending command");
    			_cmd1.end();
    		}
		}
		else {
		  if (_cmd2 != null) {
                Logger.debug(this, "Ending command");
                _cmd2.end();
            }
		}
	}

	
	/**
	 * Streams one audio chunk into the named audio parameter, creating and sending that parameter
	 * on first use; does nothing while no command exists.
	 */
	public void sendAudioForParam(String paramName, AudioChunk audio, boolean lastBuffer) throws Exception {
	    Object nmasCommand = (!_config.newCop() ? _cmd1 : _cmd2);
		if (nmasCommand != null) {	    		
		    if(!_config.newCop()) {
	            // The first chunk for a name sends the audio parameter itself, so later chunks
	            // find it in the map.
	            if (!_audioParams1.containsKey(paramName)) {
	                sendAudioParam(paramName);
	            }
		    } else {
		        if (!_audioParams2.containsKey(paramName)) {
		            sendAudioParam(paramName);
		        }
		    }
		    
		    // Only the variable for the active path is filled; the branches below test the same
		    // flag, so the null one is not touched.
		    AudioParam ap1 = (!_config.newCop() ? _audioParams1.get(paramName) : null);
		    com.ixnotec.nmsp.client.sdk.components.resource.nmas.AudioParam ap2 = (!_config.newCop() ? null : _audioParams2.get(paramName));
		    
			// A null chunk sends an empty buffer carrying lastBuffer; a chunk whose byte and short
			// arrays are both null sends nothing.
			if (audio != null) {
			    // Byte (vocoded) audio is passed through whole; PCM shorts are converted below.
			    if (audio.audioBytes != null) {
			        Logger.verbose(this, "[LATCHK] calling addAudioBuf() vocoded audio:" + audio);
			        if(!_config.newCop()) {
			            ap1.addAudioBuf(audio.audioBytes, 0, audio.audioBytes.length, lastBuffer);
			        } else {
			            ap2.addAudioBuf(audio.audioBytes, 0, audio.audioBytes.length, lastBuffer);
			        }
	            }
	            else if (audio.audioShorts != null) {
	                // convert the pcm samples to little-endian bytes & send data
	                byte[] audioData = new byte[audio.audioShorts.length*2];
	                
	                // copy pcm data to a byte array
	                for(int counter = 0; counter < audio.audioShorts.length; counter++) {
	                    // Low byte first: sample 0x1234 gives 0x34 then 0x12, and sample -2
	                    // (0xFFFE) gives 0xFE then 0xFF, so n samples always fill 2n bytes.
	                    audioData[counter * 2] = (byte)(audio.audioShorts[counter]);
	                    audioData[counter * 2 + 1] = (byte)(audio.audioShorts[counter] >> 8);
	                }
	                
			        Logger.verbose(this, "[LATCHK] calling addAudioBuf() pcm audio:" + audio);
			        if(!_config.newCop()) {
			            ap1.addAudioBuf(audioData, 0, audioData.length, lastBuffer);
			        } else {
			            ap2.addAudioBuf(audioData, 0, audioData.length, lastBuffer);
			        }
	            }
	        }
			else {
			    // Null audio is how callers close the stream without data.
			    Logger.debug(this, "[LATCHK] calling addAudioBuf() final");
			    if(!_config.newCop()) {
			        ap1.addAudioBuf(null, 0, 0, lastBuffer);
			    } else {
			        ap2.addAudioBuf(null, 0, 0, lastBuffer);
			    }
			    Logger.debug(this, "stream audio last buffer" + " [" + lastBuffer + "]");
			}
		}
	}
	
	/**
	 * Creates the audio parameter from the active resource, records it in the map, then sends it;
	 * a repeated name only logs a warning, and nothing happens while no command exists.
	 */
	public void sendAudioParam(String paramName) throws Exception {
	    Object nmasCommand = (!_config.newCop() ? _cmd1 : _cmd2);

	    if (nmasCommand != null) {
			if (!(!_config.newCop() ? _audioParams1 : _audioParams2).containsKey(paramName)) {
			    if(!_config.newCop()) {
    				AudioParam audioParam = _rsc1.createPDXAudioParam(paramName);
    				// Recorded before sending so the map already holds the name when sendParam
    				// runs.
    				_audioParams1.put(paramName, audioParam);
    				sendParam(audioParam, paramName);
			    }
			    else {
			        com.ixnotec.nmsp.client.sdk.components.resource.nmas.AudioParam audioParam = _rsc2.createPDXAudioParam(paramName);
                    _audioParams2.put(paramName, audioParam);
                    sendParam(audioParam, paramName);
			    }
			}
			else {
				Logger.warn(this, "This Audio Param [" + paramName + "] has already been sent, it will ignored");
			}
		}
	}
	
	/**
	 * Converts the caller's dictionary into a PDX dictionary built by the active resource, then
	 * sends it as a dictionary parameter.
	 */
	public void sendDictParam(String paramName, Data.Dictionary dict) throws Exception {
	    Object nmasCommand = (!_config.newCop() ? _cmd1 : _cmd2); 
		if (nmasCommand != null) {
		    if(!_config.newCop()) {
		        Dictionary pdxDict = PdxConverter.dictionaryToPdx(dict, _rsc1);
		        sendParam(_rsc1.createPDXDictParam(paramName, pdxDict), paramName);
		    }
		    else {
		        com.ixnotec.nmsp.client.sdk.components.core.pdx.Dictionary pdxDict = PdxConverter.dictionaryToPdx(dict, _rsc2);
		        sendParam(_rsc2.createPDXDictParam(paramName, pdxDict), paramName);
		    }			
		}
	}
		
    /**
     * Text, choice and data parameters follow one pattern: the active resource creates the
     * parameter and sendParam sends it; all are skipped while no command exists.
     */
    public void sendTextParam(String paramName, String text) throws Exception {
        Object nmasCommand = (!_config.newCop() ? _cmd1 : _cmd2); 
        if (nmasCommand != null) {
            if(!_config.newCop()) {
                sendParam(_rsc1.createPDXTextParam(paramName, text), paramName);
            } else {
                sendParam(_rsc2.createPDXTextParam(paramName, text), paramName);
            }
        }
    }
    public void sendChoiceParam(String paramName, String text) throws Exception {
        Object nmasCommand = (!_config.newCop() ? _cmd1 : _cmd2); 
        if (nmasCommand != null) {
            if(!_config.newCop()) {
                sendParam(_rsc1.createPDXChoiceParam(paramName, text), paramName);
            } else {
                sendParam(_rsc2.createPDXChoiceParam(paramName, text), paramName);
            }
        }
    }
    public void sendDataParam(String paramName, byte[] data) throws Exception {
        Object nmasCommand = (!_config.newCop() ? _cmd1 : _cmd2); 
        if (nmasCommand != null) {
            if(!_config.newCop()) {
                sendParam(_rsc1.createPDXDataParam(paramName, data), paramName);
            } else {
                sendParam(_rsc2.createPDXDataParam(paramName, data), paramName);
            }
        }
    }
  	/**
  	 * The sequence start, chunk and end methods share the dictionary conversion of sendDictParam
  	 * and differ only in which parameter type the resource creates.
  	 */
  	public void sendSeqStartParam(String paramName, Data.Dictionary dict) throws Exception {
  	    Object nmasCommand = (!_config.newCop() ? _cmd1 : _cmd2); 
        if (nmasCommand != null) {
            if(!_config.newCop()) {
                Dictionary pdxDict = PdxConverter.dictionaryToPdx(dict, _rsc1);
                sendParam(_rsc1.createPDXSeqStartParam(paramName, pdxDict), paramName);
            } else {
                com.ixnotec.nmsp.client.sdk.components.core.pdx.Dictionary pdxDict = PdxConverter.dictionaryToPdx(dict, _rsc2);
                sendParam(_rsc2.createPDXSeqStartParam(paramName, pdxDict), paramName);
            }
        }
	}
	public void sendSeqChunkParam(String paramName, Data.Dictionary dict) throws Exception {
	    Object nmasCommand = (!_config.newCop() ? _cmd1 : _cmd2); 
        if (nmasCommand != null) {
            if(!_config.newCop()) {
                Dictionary pdxDict = PdxConverter.dictionaryToPdx(dict, _rsc1);
                sendParam(_rsc1.createPDXSeqChunkParam(paramName, pdxDict), paramName);
            } else {
                com.ixnotec.nmsp.client.sdk.components.core.pdx.Dictionary pdxDict = PdxConverter.dictionaryToPdx(dict, _rsc2);
                sendParam(_rsc2.createPDXSeqChunkParam(paramName, pdxDict), paramName);
            }
        }
	}
	public void sendSeqEndParam(String paramName, Data.Dictionary dict) throws Exception {
	    Object nmasCommand = (!_config.newCop() ? _cmd1 : _cmd2); 
        if (nmasCommand != null) {
            if(!_config.newCop()) {
                Dictionary pdxDict = PdxConverter.dictionaryToPdx(dict, _rsc1);
                sendParam(_rsc1.createPDXSeqEndParam(paramName, pdxDict), paramName);
            } else {
                com.ixnotec.nmsp.client.sdk.components.core.pdx.Dictionary pdxDict = PdxConverter.dictionaryToPdx(dict, _rsc2);
                sendParam(_rsc2.createPDXSeqEndParam(paramName, pdxDict), paramName);
            }
        }
	}
	
	/**
	 * The wrapper forwards every buffer the SDK delivers, with its offset, size and last-buffer
	 * flag unchanged, to the caller's sink; audioSink is final so the anonymous class can capture
	 * it.
	 */
	public void sendTTSParam(String paramName, Data.Dictionary dict, final NMTAudioSink audioSink) throws Exception {
	    Object nmasCommand = (!_config.newCop() ? _cmd1 : _cmd2); 
        if (nmasCommand != null) {
            if(!_config.newCop()) {
                Dictionary pdxDict = PdxConverter.dictionaryToPdx(dict, _rsc1);
                NMSPAudioSink audioSinkWrapper = new NMSPAudioSink() {
                    public void addAudioBuf(byte[] b, int offset, int size, boolean lastbuf) {
                        audioSink.addAudioBuf(b, offset, size, lastbuf);
                    }
                };
                sendParam(_rsc1.createPDXTTSParam(paramName, pdxDict, audioSinkWrapper), paramName);
            } else {
                com.ixnotec.nmsp.client.sdk.components.core.pdx.Dictionary pdxDict = PdxConverter.dictionaryToPdx(dict, _rsc2);
                com.ixnotec.nmsp.client.sdk.components.general.NMSPAudioSink audioSinkWrapper2 = new com.ixnotec.nmsp.client.sdk.components.general.NMSPAudioSink() {
                    public void addAudioBuf(byte[] b, int offset, int size, boolean lastbuf) {
                        audioSink.addAudioBuf(b, offset, size, lastbuf);
                    }
                };
                sendParam(_rsc2.createPDXTTSParam(paramName, pdxDict, audioSinkWrapper2), paramName);
            }
        }		
    }
	
	/**
	 * Gives access to the configuration this context was built with.
	 */
	protected CloudServicesConfig getConfig() {
		return _config;
	}
	
	/**
	 * Takes Object so parameters from either path fit, and casts to the active path's Parameter
	 * type; callers have already checked that the command is not null.
	 */
	private void sendParam(final Object param, final String paramName) throws Exception {
		Logger.debug(this, "Sending param " + paramName);
		// call send parameter
		if(!_config.newCop()) {
	        _cmd1.sendParam((Parameter) param);
		} else {
		    _cmd2.sendParam((com.ixnotec.nmsp.client.sdk.components.resource.nmas.Parameter)param);
		}
	}
	
	/**
	 * Acquires the NMAS resource for the current session.
	 */
	private void createNmasResource() {
	    // Passes the current session, null if getSession has not succeeded, and casts the returned
	    // resource to the active path's type; a null result makes createNmasCommand skip creation.
	    if(!_config.newCop()) {
	        _rsc1 = (NMASResource)_cs.acquireNmspResource(_sess, _rscListener1);
	    } else {
	        _rsc2 = (com.ixnotec.nmsp.client.sdk.components.resource.nmas.NMASResource)_cs.acquireNmspResource(_sess, _rscListener2);
	    }
	}
	
	/**
	 * Builds the command from config values and the caller's parameters; without a resource no
	 * command is created, and every send method then stays idle.
	 */
	private void createNmasCommand(String cmdName, Data.Dictionary cmdParams, int timeoutSec) throws ResourceException, com.ixnotec.nmsp.client.sdk.components.resource.common.ResourceException {
	    Object nmasResource = (!_config.newCop() ? _rsc1 : _rsc2);

		if (nmasResource != null) {
			Logger.debug(this, "Creating command " + cmdName);
			String carrier = _config.carrier();
			String model = _config.model();
			String softwareVers = _config.clientVersion();
			// Config default, which check_required_params replaces when the dictionary already
			// carries a dictation language.
			String dictLang = _config.defaultLanguage();

			if(!_config.newCop()) {
    			Dictionary params;
    			// A null parameter set becomes an empty dictionary, so the required entries can
    			// still be added.
    			if (cmdParams != null) {
    				params = PdxConverter.dictionaryToPdx(cmdParams, _rsc1);
    			} else {
    				params = _rsc1.createPDXDictionary();
    			}
    			
    			// The returned language is the one passed to createCommand, keeping the dictionary
    			// and the command argument in step.
    			dictLang = check_required_params(params, dictLang);
    			
    			// Create command
    			_cmd1 = _rsc1.createCommand(_cmdListener1, cmdName, softwareVers, dictLang, carrier, model, params, timeoutSec);
			}
			else {
			    com.ixnotec.nmsp.client.sdk.components.core.pdx.Dictionary params;
                if (cmdParams != null) {
                    params = PdxConverter.dictionaryToPdx(cmdParams, _rsc2);
                } else {
                    params = _rsc2.createPDXDictionary();
                }
                
                // The new path adds more required entries; its createCommand also takes the
                // session's user id and an authorization header built from the access token, so
                // _sess must be non-null here.
                dictLang = check_required_params_rev2(params, dictLang);
                
                // Create command
                _cmd2 = _rsc2.createCommand(_cmdListener2, cmdName, softwareVers, dictLang, carrier, model, params, timeoutSec, _sess.NuanceUserId, "Authorization jwt-bearer "+_sess.AccessToken);
                Logger.debug(this, "createNmasCommand with NuanceUserId: "+_sess.NuanceUserId);
			}
		}

	}
	
	/**
	 * Adds missing required entries to the command dictionary and returns the
	 * dictation language to use for the command.
	 */
	private String check_required_params(Dictionary pdxdict, String dictionLang) {
		// first look for value to use for params already on pdxdict
		if (pdxdict.containsKey("dictation_language")) {
			// A dictation language already in the dictionary overrides the config default.
			dictionLang = pdxdict.getUTF8String("dictation_language");
		}		
		
		if (!pdxdict.containsKey("ui_language")) {
			// Derived from the first two characters, e.g. "en-US" gives "en"; the language needs
			// at least two characters or substring throws.
			pdxdict.addUTF8String("ui_language", dictionLang.substring(0,2).toLowerCase(Locale.getDefault()));
		}
		// Each entry is added only when the caller did not supply it, so caller values win.
		if (!pdxdict.containsKey("phone_submodel")) {
			pdxdict.addUTF8String("phone_submodel", _config.model());
		}
		if (!pdxdict.containsKey("phone_OS")) {
			pdxdict.addUTF8String("phone_OS", _config.os());
		}
		if (!pdxdict.containsKey("locale")) {
			pdxdict.addUTF8String("locale", _config.locale());
		}
		if (!pdxdict.containsKey("nmaid")) {
			pdxdict.addUTF8String("nmaid", _config.nmaid());
		}
		if (!pdxdict.containsKey("network_type")) {
			pdxdict.addUTF8String("network_type", _config.networkType());
		}
		if (!pdxdict.containsKey("application_name")) {
			pdxdict.addUTF8String("application_name", _config.applicationName());
		}
		return dictionLang;
	}
	
	/**
	 * Adds missing required entries to the command dictionary of the new code path
	 * and returns the dictation language to use for the command.
	 */
	private String check_required_params_rev2(com.ixnotec.nmsp.client.sdk.components.core.pdx.Dictionary pdxdict, String dictionLang) {
        // first look for value to use for params already on pdxdict
        if (pdxdict.containsKey("dictation_language")) {
            // Same precedence as in check_required_params: the dictionary's language beats the
            // config default.
            dictionLang = pdxdict.getUTF8String("dictation_language");
        }       
        
        if (!pdxdict.containsKey("ui_language")) {
            // As before, "en-US" yields "en", and the language must be at least two characters
            // long.
            pdxdict.addUTF8String("ui_language", dictionLang.substring(0, 2)
                    .toLowerCase(Locale.getDefault()));
        }
        if (!pdxdict.containsKey("phone_submodel")) {
            pdxdict.addUTF8String("phone_submodel", _config.model());
        }
        if (!pdxdict.containsKey("phone_OS")) {
            pdxdict.addUTF8String("phone_OS", _config.os());
        }
        if (!pdxdict.containsKey("locale")) {
            pdxdict.addUTF8String("locale", _config.locale());
        }
        if (!pdxdict.containsKey("nmaid")) {
            pdxdict.addUTF8String("nmaid", _config.nmaid());
        }
        if (!pdxdict.containsKey("network_type")) {
            pdxdict.addUTF8String("network_type", _config.networkType());
        }
        if (!pdxdict.containsKey("application_name")) {
            pdxdict.addUTF8String("application_name", _config.applicationName());
        }
        // The nmt_ entries reuse config values: the connection provider is the carrier, the
        // connection type is the network type, the build is the client version and the device
        // model is the model.
        if (!pdxdict.containsKey("nmt_connection_provider")) {
            pdxdict.addUTF8String("nmt_connection_provider", _config.carrier());
        }
        if (!pdxdict.containsKey("nmt_connection_type")) {
            pdxdict.addUTF8String("nmt_connection_type", _config.networkType());
        }

        if (!pdxdict.containsKey("nmt_version_build")) {
            pdxdict.addUTF8String("nmt_version_build", _config.clientVersion());
        }
        if (!pdxdict.containsKey("nmt_device_model")) {
            pdxdict.addUTF8String("nmt_device_model", _config.model());
        }
        if (!pdxdict.containsKey("nmt_os_type")) {
            pdxdict.addUTF8String("nmt_os_type", _config.osType());
        }
        if (!pdxdict.containsKey("nmt_os_version_build")) {
            pdxdict.addUTF8String("nmt_os_version_build", _config.osVersion());
        }
        // Timestamp taken from SystemClock when the command is created, added only if the caller
        // supplied none.
        if (!pdxdict.containsKey("nmt_time_3339")) {
            pdxdict.addUTF8String("nmt_time_3339", SystemClock.get3339TimeString());
        }
        return dictionLang;
	}
	
	/**
	 * Frees the NMAS resource.
	 */
	public void freeResource() {
	    // releaseNmspResource takes no argument, so CloudServices keeps track of the resource
	    // itself; nulling the field turns repeated calls into no-ops, and the command fields stay
	    // as they are.
	    if ((!_config.newCop() ? _rsc1 : _rsc2) != null) {
            if (!_config.newCop()){
                _cs.releaseNmspResource();
                _rsc1 = null;
            }
	        else {
	            _cs.releaseNmspResource();
	            _rsc2 = null;
	        }
	    }
	}
	
    /**
     * Returns Object because the two listener types share no type here; the constructor casts the
     * result. Creation callbacks run their runnables directly on the calling thread, and the
     * parameter and unload callbacks do nothing.
     */
    private Object createNmasResourceListener() {
        return (!_config.newCop() ? (new NMASResourceListener() {
            @Override
            public void PDXCommandCreated(String sessionId) {
                (new CommandCreatedRunnable(CommandContextImpl.this, sessionId)).run();
            }
            @Override
            public void PDXCreateCommandFailed(short errorCode) {
                (new CreateCommandFailedRunnable(CommandContextImpl.this, errorCode)).run();
            }
            @Override
            public void getParameterCompleted(short arg0, Vector arg1, long arg2) {}
            @Override
            public void getParameterFailed(short arg0, short arg1, long arg2) {}
            @Override
            public void resourceUnloaded(short arg0) {}
            @Override
            public void setParameterCompleted(short param, Vector values, long tag) {}
            @Override
            public void setParameterFailed(short arg0, short arg1, long arg2) {}
        }) : (new com.ixnotec.nmsp.client.sdk.components.resource.nmas.NMASResourceListener() {
            @Override
            public void PDXCommandCreated(String sessionId) {
                (new CommandCreatedRunnable(CommandContextImpl.this, sessionId)).run();
            }
            @Override
            public void PDXCreateCommandFailed(short errorCode) {
                (new CreateCommandFailedRunnable(CommandContextImpl.this, errorCode)).run();
            }
            @Override
            public void getParameterCompleted(short arg0, Vector arg1, long arg2) {}
            @Override
            public void getParameterFailed(short arg0, short arg1, long arg2) {}
            @Override
            public void resourceUnloaded(short arg0) {}
            @Override
            public void setParameterCompleted(short param, Vector values, long tag) {}
            @Override
            public void setParameterFailed(short arg0, short arg1, long arg2) {}
            // These message callbacks pass a false condition to Checker.checkState with a message,
            // marking them as not expected on this listener.
            @Override
            public void sendMdsMessageStatus(int status, int sequence) {
                Checker.checkState(this, false, "NMASResourceListener.sendMdsMessageStatus() should NEVER be triggered here!!!");
            }
            @Override
            public boolean receiveMdsMessageStatus(int status, int sequence, PDXDictionary data) {
                Checker.checkState(this, false, "NMASResourceListener.receiveMdsMessageStatus() should NEVER be triggered here!!!");
                // Returns true once the check call has returned.
                return true;
            }
        }));
    }
    
    /**
     * Each callback wraps its payload in a runnable and runs it at once; query results get there
     * through the main thread handler, while events, errors and retries reach the state on the
     * calling thread.
     */
    private Object createCommandListener(){
        return (!_config.newCop() ? (new PDXCommandListener() {
            @Override
            public void PDXCommandEvent(short event) {
                (new CommandEventRunnable(CommandContextImpl.this, event)).run();
            }
            @Override
            public void PDXQueryErrorReturned(QueryError error) {
                (new QueryErrorReturnedRunnable(CommandContextImpl.this, error)).run();
            }
            @Override
            public void PDXQueryResultReturned(QueryResult result) {
                (new QueryResultReturnedRunnable(CommandContextImpl.this, result)).run();
            }
            @Override
            public void PDXQueryRetryReturned(QueryRetry retry) {
                (new QueryRetryReturnedRunnable(CommandContextImpl.this, retry)).run();
            }
        }) : (new com.ixnotec.nmsp.client.sdk.components.resource.nmas.PDXCommandListener() {
            @Override
            public void PDXCommandEvent(short event) {
                (new CommandEventRunnable(CommandContextImpl.this, event)).run();
            }
            @Override
            public void PDXQueryErrorReturned(com.ixnotec.nmsp.client.sdk.components.resource.nmas.QueryError error) {
                (new QueryErrorReturnedRunnable(CommandContextImpl.this, error)).run();
            }
            @Override
            public void PDXQueryResultReturned(com.ixnotec.nmsp.client.sdk.components.resource.nmas.QueryResult result) {
                (new QueryResultReturnedRunnable(CommandContextImpl.this, result)).run();
            }
            @Override
            public void PDXQueryRetryReturned(com.ixnotec.nmsp.client.sdk.components.resource.nmas.QueryRetry retry) {
                (new QueryRetryReturnedRunnable(CommandContextImpl.this, retry)).run();
            }
        }));
    }
    
}
