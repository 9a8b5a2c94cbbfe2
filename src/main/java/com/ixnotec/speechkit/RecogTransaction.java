/*
 * Runs one cloud speech recognition request, from audio capture to result delivery. The
 * constructor opens the microphone or the supplied audio, builds the request spec, and starts
 * recording either at once or after the start earcon finishes. startRecording then chains the
 * energy, Speex encoder and optional end-pointer pipes into the CloudRecognizer. Results are
 * parsed into Recognition, Interpretation and service response objects for the
 * Transaction.Listener. A recognizer error that arrives while still recording is held until
 * onStopped, so the listener sees onFinishedRecording before onError.
 */
package com.ixnotec.speechkit;

import android.util.Log;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioEnergyListener;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.SpeechDetectionListener;
import com.ixnotec.dragon.toolkit.audio.pipes.AudioEnergyCalculatorPipe;
import com.ixnotec.dragon.toolkit.audio.pipes.EndPointerPipe;
import com.ixnotec.dragon.toolkit.audio.pipes.SpeexEncoderPipe;
import com.ixnotec.dragon.toolkit.audio.sources.MicrophoneRecorderSource;
import com.ixnotec.dragon.toolkit.audio.sources.RecorderSource;
import com.ixnotec.dragon.toolkit.cloudservices.DictionaryParam;
import com.ixnotec.dragon.toolkit.cloudservices.TransactionError;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.CloudRecognitionError;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.CloudRecognitionResult;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.CloudRecognizer;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.RecogSpec;
import com.ixnotec.dragon.toolkit.core.data.Data;
import com.ixnotec.dragon.toolkit.recognition.dictation.DictationResult;
import com.ixnotec.dragon.toolkit.recognition.dictation.DictationResultManager;
import com.ixnotec.dragon.toolkit.recognition.dictation.Sentence;
import com.ixnotec.dragon.toolkit.recognition.dictation.Token;
import com.ixnotec.speechkit.internal.exception.InterpretationFailureException;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the listener for the recorder, the end-pointer, the energy pipe, the audio
 * player and the cloud recognizer, so all callbacks land in this one object and share its fields.
 */
class RecogTransaction implements Transaction, CloudRecognizer.Listener, 
                                  RecorderSource.Listener<AudioChunk>, 
                                  SpeechDetectionListener, AudioEnergyListener, AudioPlayer.Listener {
   
	private static String TAG = "RecogTransaction";
	/**
	 * Passed to SpeexEncoderPipe for Short detection, and LONG_DETECTION is passed for Long. The
	 * None path passes the literal 50 in the same position.
	 */
	private final int SHORT_DETECTION = 25;
	private final int LONG_DETECTION = 50;

    /**
     * Timeout for transaction in ms.
     */
     private final int TRANSACTION_TIMEOUT_MS = 1*60*1000;
    
    private SessionImpl _session;
    private Transaction.Listener _transactionListener;
    private RecorderSource<AudioChunk> _recorderSource;
    private RecogSpec _recogSpec;
    private AudioPlayer _audioPlayer;
    private SpeexEncoderPipe _speexEncoderPipe;
    private EndPointerPipe _endPointerPipe;
    private AudioEnergyCalculatorPipe _audioEnergyPipe;
    /**
     * Set true by startRecording and onStarted, and false by onStopped and the recorder onError.
     * onResult and onError use it to decide whether stopRecording is still needed.
     */
    private boolean _isRecording;
    /**
     * Set only when the recognizer reports TYPE_CANCEL. It swaps the error earcon for the cancel
     * earcon and suppresses the stop earcon in onStopped.
     */
    private boolean _isCancelled;
    /**
     * True after onStopped has delivered onFinishedRecording with no pending error, so a later
     * recognizer error is reported at once. It is reset after that error or after a final
     * onSuccess.
     */
    private boolean _calledOnFinishedRecording;
    private CloudRecognizer _cloudRecognizer;
    private ResultParser _resultParser;
    private Transaction.Options _options;
    private String _serviceId;
    private JSONObject _appServerData;
    private float _energyLevel;
    /* An error reported before recording has stopped is held here and delivered from onStopped() */
    private TransactionException _transactionException;
    private String _transactionSuggestion;
    /**
     * Optional second listener set through setAudioPlayerListener. Player events are forwarded to
     * it before this class reacts to them.
     */
    private AudioPlayer.Listener _audioPlayerListener;

        
    /**
     * Throws RecognitionException when createRecogSpec rejects the options, for example a regular
     * service with no RecognitionType. A missing audio file is instead reported to the listener,
     * and no exception is thrown.
     */
    RecogTransaction(final SessionImpl session,
                     final Transaction.Options options,
                     final Transaction.Listener listener,
                     final String serviceId,
                     final JSONObject appServerData,
                     final Audio audio) throws com.ixnotec.speechkit.RecognitionException {
       
        _cloudRecognizer = new CloudRecognizer(session.getCloudServices());
        _session = session;
        _transactionListener = listener;
        _serviceId = serviceId;
        _appServerData = appServerData;
        _energyLevel = 0;
        _isRecording = false;
        _isCancelled = false;
        _calledOnFinishedRecording = false;
        _resultParser = new ResultParser();
        _options = options;

        if (audio == null) {
            // If no audio specified, record from device microphone.
            _recorderSource = new MicrophoneRecorderSource(AudioType.PCM_16k);
        }
        else {
            try {
                _recorderSource = audio.getBurstFileRecorderSource();
            } catch (FileNotFoundException e) {
                // The input audio might be deleted or masked before speechkit starts reading the file to do recognition
                com.ixnotec.dragon.toolkit.oem.api.Logger.error(this, "Could not load Audio file for recognition");
                playErrorEarcon();
                if (_transactionListener != null) {                 
                    _transactionListener.onError(this, "Could not load Audio file for recognition", new com.ixnotec.speechkit.ServerException(e.getMessage()));
                }
                // Returning here leaves _recorderSource, _audioEnergyPipe, _recogSpec and the
                // pipes null, with no recording started. onFinishedPlaying checks _recorderSource
                // so that a later earcon cannot start recording in this state.
                return;
            } 
        }
        
        // The energy pipe is the first stage on the recorder source, so every path feeds audio
        // levels to onEnergyLevelAvailable before encoding.
        _audioEnergyPipe = new AudioEnergyCalculatorPipe(this);
        _audioEnergyPipe.connectAudioSource(_recorderSource);
        
        // Must follow the assignments of _serviceId and _appServerData above, since the spec and
        // its request info are built from them.
        _recogSpec = createRecogSpec(options);  // might throw exception if Options bad.
        
        if(options.getStartEarcon() != null) {  // Use StartEarcon if specified. 
            // start recording after the startEarcon is finished playing
            _audioPlayer = AudioPlayerFactory.instance().buildAudioPlayer();
            // Registering this object is what routes the start earcon's completion to
            // onFinishedPlaying.
            _audioPlayer.setListener(this);
            _audioPlayer.play();
            playStartEarcon();
        } else {
            // start recording right away
            startRecording();
        }
    }


    /**
     * Must run once per transaction: it builds fresh pipes and starts recognition.
     * onFinishedPlaying uses a null _speexEncoderPipe to tell that it has not run yet.
     */
    private void startRecording() {
        _isRecording = true;
        _recorderSource.startRecording(this);
        DetectionType detType = _options.getDetection();
        if (detType != DetectionType.None) {
            int numDet = detType == DetectionType.Short ? SHORT_DETECTION : LONG_DETECTION;
            
            // Chain with detection: recorder, energy pipe, Speex encoder, end-pointer, recognizer.
            // The end-pointer calls onEndOfSpeech, which stops recording.
            _speexEncoderPipe = new SpeexEncoderPipe(1, 0, 50, 15, 7, 0,numDet, 5, 35);
            _endPointerPipe = new EndPointerPipe(this);
            _speexEncoderPipe.connectAudioSource(_audioEnergyPipe);
            _endPointerPipe.connectAudioSource(_speexEncoderPipe);    
            _cloudRecognizer.startRecognition(_recogSpec, _endPointerPipe, this);
        } else {
            
            // Without detection there is no end-pointer, so recording ends only through
            // stopRecording, cancel, a final result or a recognizer error.
            _speexEncoderPipe = new SpeexEncoderPipe(0, 0, 50, 15, 7, 0, 50, 5, 35);
            
            _speexEncoderPipe.connectAudioSource(_audioEnergyPipe);        
            _cloudRecognizer.startRecognition(_recogSpec, _speexEncoderPipe, this);
        }
        _cloudRecognizer.processResult();
    }
    
    
    @Override
    public void cancel() {
        // The recognizer is cancelled before the recorder is stopped. The recorder stop is skipped
        // when no source was opened.
        _cloudRecognizer.cancel();
        if (_recorderSource != null) {
            _recorderSource.stopRecording();
        }
    }

    @Override
    public Session getSession() {
        return _session;
    }
    
    @Override
    public String getSessionID() {
    	return _session.getCloudServices().getSessionID();
    }

    @Override
    public float getAudioLevel() {
        return _energyLevel;
    }
    
    @Override
    public void stopRecording() {
        if (_recorderSource != null) {
            _recorderSource.stopRecording();
        }
        // Each call drops one Bluetooth reference in DeviceManager. It is reached from the app,
        // from onEndOfSpeech, and from onResult and onError while _isRecording is set.
        DeviceManager.getInstance().releaseBluetoothSupport();
    }


    /**
     * Handles each partial or final result in a fixed order: onRecognition, onInterpretation,
     * onServiceResponse, and for a final result onSuccess. Any of the first three is skipped when
     * its parser returns null.
     */
    @Override
    public void onResult(CloudRecognitionResult result) {
        
        final Data.Dictionary resultDict = result.getDictionary();
        
        Recognition recogRes = createRecognitionFromResult(result);
        if( recogRes != null) {
            if (_transactionListener != null) {
                _transactionListener.onRecognition(this, recogRes);
            }
        }

        Interpretation interpRes = null;
        // On InterpretationFailureException the error earcon plays, onError is sent and the method
        // returns, so neither the service response nor onSuccess follows for that result.
        try {
            interpRes = _resultParser.createInterpretationFromResult(resultDict);
        } catch (InterpretationFailureException e) {
            if (!result.isFinal()) {
                // this should not ever happen
                com.ixnotec.dragon.toolkit.oem.api.Logger.error(this, "Intepretation error on a response which is not the final response.");
            }
            // notify the app about the error
            playErrorEarcon();
            if (_transactionListener != null) {
                _transactionListener.onError(this, "Check your request parameters", new com.ixnotec.speechkit.ServerException(e.getMessage()));
            }
            return;
        }
        
        if(interpRes != null) {
            if (_transactionListener != null) {
                _transactionListener.onInterpretation(this, interpRes);
            }
        }

        JSONObject servResp = _resultParser.createServiceResponse(resultDict);
        if(servResp != null){
            if (_transactionListener != null) {
                _transactionListener.onServiceResponse(this, servResp);
            }
        }

        // A final result stops recording if the recorder is still running, which also releases
        // Bluetooth support, before onSuccess is sent.
        if (result.isFinal()) {
            if (_isRecording) {
                stopRecording();
            }
            // NOTE: call success even when recording has already been cancelled (onError)
            if (_transactionListener != null) {
                _transactionListener.onSuccess(this, null);
                // Reset so that a recognizer error arriving after success is stored until the next
                // onStopped instead of being reported straight away.
                _calledOnFinishedRecording = false;
            }
        }
    }


    @Override
    public void onError(final CloudRecognitionError e) {
        // All handling, including stopping the recorder and playing earcons, runs only when a
        // listener is set.
        if (_transactionListener != null) {
            // These defaults cover errors that are not TYPE_TRANSACTION_ERROR: the message stays
            // empty, te stays null and the generic suggestion is kept.
            String error = "";
            String suggestion = "Verify network connection and that your parameters are set properly";
            TransactionError te = null;
            if (e.getType() == CloudRecognitionError.TYPE_TRANSACTION_ERROR) {
                te = e.getTransactionError();
                Log.e ("JSON", e.toJSON().toString());
                switch (te.getType()) {
                    case TransactionError.TYPE_CANCEL:
                        error = "The transaction was cancelled";
                        suggestion = "";
                        _isCancelled = true;
                        break;
                    case TransactionError.TYPE_CONNECTION:
                        error = "A 'connection' error occurred during the transaction";
                        break;
                    case TransactionError.TYPE_RETRY:
                        error = "A 'retry' error occurred during the transaction";
                        break;
                    case TransactionError.TYPE_QUERY:
                        error = "A 'query' error occurred during the transaction";
                        break;
                    case TransactionError.TYPE_UNKNOWN:
                        error = "An 'unknown' error occurred during the transaction";
                        break;
                    case TransactionError.TYPE_SECURITY:
                        error = "A 'security' error occurred during the transaction";
                        break;
                    }
                
                    // if details are available, retrieve better error message, and prompt
                    String transErrStr = te.getErrorText();
                    // Error text and prompt from the server replace the fixed message and
                    // suggestion whenever they are non-null.
                    if (transErrStr != null) {
                        error = transErrStr;
                    }
                    String prompt = te.getPrompt();
                    if (prompt != null) {
                        suggestion = prompt;
                    }
                }

                if (_isRecording) {
                    stopRecording();
                }
                
                // The cancel and error earcons are exclusive, and onStopped also skips the stop
                // earcon once _isCancelled is set.
                if (_isCancelled) {
                    playCancelEarcon();
                }
                else {
                    playErrorEarcon();
                }
                
                // Report now if recording already finished, otherwise defer to onStopped()
                final RecognitionException ex = new RecognitionException(error, te);
                // Example: if the recorder has already stopped, onStopped has set this flag, so
                // onError goes out now. If the microphone is still running, the exception waits,
                // and onStopped sends onFinishedRecording first and then this error.
                if(_calledOnFinishedRecording) {
                    _transactionListener.onError(this, suggestion, ex);
                    _calledOnFinishedRecording = false;
                }
                else {
                    _transactionSuggestion = suggestion;
                    _transactionException = ex;
                }
            }
        }

            
    @Override
    public void onStarted(final RecorderSource<AudioChunk> rs) {
            _isRecording = true;
            if (_transactionListener != null) {
                _transactionListener.onStartedRecording(this);
            }
    }

    @Override
    public void onStopped(final RecorderSource<AudioChunk> rs) {
        // Clears _isRecording before any listener call, so onResult and onError skip stopRecording
        // afterwards.
        _isRecording = false;
        
        playStopEarcon();
        
        if (_transactionListener != null) {
            _transactionListener.onFinishedRecording(this);
            // A stored recognizer error is delivered right after onFinishedRecording and then
            // cleared. Otherwise the flag lets a later error be reported without waiting.
            if(_transactionException != null) {
                _transactionListener.onError(this, _transactionSuggestion, _transactionException);
                _transactionSuggestion = null;
                _transactionException = null;
            }
            else {
                _calledOnFinishedRecording = true;
            }
        }
    }

    @Override
    public void onError(final RecorderSource<AudioChunk> rs) {
        // A recorder failure is reported at once with an AudioException, without going through the
        // deferred path used by recognizer errors.
        _isRecording = false;
        playErrorEarcon();
        if (_transactionListener != null) {
            _transactionListener.onError(this, "Try restarting the recorder", new AudioException("Recorder failed to start!"));
        }
    }

    @Override
    public void onStartOfSpeech() {
        // nothing to do
    }

    /**
     * Builds the spec for one of two services. With no _serviceId it is a regular request typed by
     * the RecognitionType option; otherwise it is an application command request tagged with the
     * service id.
     */
    private RecogSpec createRecogSpec(final Transaction.Options options) throws RecognitionException {
        Data.Dictionary arguments = new Data.Dictionary();

        String recogType = null;
        
        if (_serviceId == null) {
            // Regular service.
            recogType = "NMDP_ASR_CMD";
            final RecognitionType rt = options.getRecognitionType();
            if (rt == null) {
                throw new RecognitionException ("Missing RecognitionType option");
            }
            arguments.put("dictation_type", rt.toString());
        } else {
            // Application command service.
            recogType = "NDSP_ASR_APP_CMD";
            if (_appServerData == null) {
                // An empty object ensures getRequestInfo always adds an appserver_data entry for
                // application command requests.
                _appServerData = new JSONObject();  // Empty dictionary.
            }
            arguments.put("context_tag", _serviceId);
        }
        
        if (options.getSubscriberID() != null) {
        	arguments.put("subscriber_id", options.getSubscriberID());
        }
        
        
        // The language option must be set, and its toString gives the identifier that was passed
        // to Language.
        arguments.put("dictation_language", options.getLanguage().toString());
        arguments.put("nmt_version_build", "SpeechKit 2.2.1");
        
        // Make new recog spec with arguments.
        final RecogSpec rcs = new RecogSpec(recogType, arguments, "AUDIO_INFO", TRANSACTION_TIMEOUT_MS);

        final DictionaryParam dp = new DictionaryParam ("REQUEST_INFO", getRequestInfo(options));
        rcs.addParam(dp);

        return rcs;
    }

    /**
     * Assembles the REQUEST_INFO dictionary from fixed fields plus optional app server data,
     * result delivery mode and grammars.
     */
    protected Data.Dictionary getRequestInfo(final Transaction.Options options) {

        Data.Dictionary dict = new Data.Dictionary();  
        
        // Create request info.

        dict.put("start", 0); 
        dict.put("end", 0); 
        dict.put("text", ""); 
                
    	if (_serviceId == null) {
            //regular
            dict.put("binary_results", 1); 
        }

        if (_appServerData != null) {
        	Data.Dictionary tempDict = new Data.Dictionary();
            // Each app server value must be a JSON string, because it is cast to String and
            // wrapped as Data.String. A JSONException only prints a trace and skips that key.
            Iterator<String> e = _appServerData.keys();
 			while( e.hasNext() ) {
 				String key = e.next();
				try {
					tempDict.put(key, new Data.String((String) _appServerData.get(key))); 
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
            dict.put("appserver_data", tempDict); 
        }
        
        
        ResultDeliveryType rdt = options.getResultDeliveryType();
        // Example: null or FINAL adds nothing, and any other delivery type asks the server for
        // partial recognition responses.
        if (rdt != null && rdt != ResultDeliveryType.FINAL) {
            dict.put("intermediate_response_mode", "NoUtteranceDetectionWithPartialRecognition"); 
        }

        List<GrammarDefinition> grammars = options.getGrammars();
        if (grammars != null) {
            // Each grammar contributes its dictionary, kept in list order, and an empty list still
            // adds an empty grammar_list.
            Data.Sequence grammarSeq = new Data.Sequence();
            for(GrammarDefinition grammar : grammars) {
                grammarSeq.add( grammar.getDictionary());
            }
            dict.put("grammar_list", grammarSeq); 
         }
        
        // fixed contacts checksum entry
        Data.Sequence cheksumSeq = new Data.Sequence();
        // The checksum list always holds this one contacts entry with checksum "0".
        Data.Dictionary d = new Data.Dictionary();
        d.put("id", "name"); 
        d.put("type", "contacts"); 
        d.put("checksum", "0"); 
        cheksumSeq.add(d);
        dict.put("checksum_list", cheksumSeq); 
        return dict;
    }


    /**
     * Chooses a parser by the result's format. A format other than the two handled, or a result
     * with no transcription bytes, yields null, and onResult then skips onRecognition.
     */
    private Recognition createRecognitionFromResult(final CloudRecognitionResult result) {
        if (result == null) {
            return null;
        }

        final Data.Dictionary resultDict = result.getDictionary();

        Recognition resultObj = null;
        final String format = result.getFormat();
        if(format.equals("rec_binary_results")) {
            Data.Bytes transRes = (Data.Bytes)resultDict.get("transcription");
            
            if (transRes == null) {
                return null;
            }            
            
            byte[] asrBytes = transRes.value;
            resultObj = parseRecognitionResultFromBinary(asrBytes);            
        }
        else if(format.equals("rec_text_results")) {
            resultObj = parseRecognitionResultFromSource(resultDict);
        }
        
        return resultObj;
    }

    /**
     * Maps each Sentence to a phrase and each Token to a word, copying timing, spacing directives
     * and confidence. Returns null when DictationResultManager returns no result.
     */
    private Recognition parseRecognitionResultFromBinary(final byte[] asrBytes) {
        DictationResult dictRes = DictationResultManager.createDictationResult(asrBytes);

        if (dictRes == null) {
            return null;
        }

        RecognitionImpl recObj = new RecognitionImpl();

        for (int i = 0 ; i < dictRes.size() ; i++) {
            Sentence sentence = dictRes.sentenceAt(i);
            RecognizedPhraseImpl rp = new RecognizedPhraseImpl();
            
            for (int j = 0 ; j < sentence.size() ; j++) {
                Token token = sentence.tokenAt(j);
                RecognizedWordImpl rw = new RecognizedWordImpl();
                rw.text = token.getWrittenForm();
                rw.start = token.getStartTime();
                rw.end = token.getEndTime();
                rw.noSpaceBefore = token.hasNoSpaceBeforeDirective();
                rw.noSpaceAfter = token.hasNoSpaceAfterDirective();
                rw.confidence = token.getConfidenceScore();
                rp.add(rw);
            }
            rp.text = sentence.toString();
            rp.confidence = sentence.getConfidenceScore();
            recObj.details.add(rp);
        }
        return recObj;
    }

    /**
     * Reads three parallel sequences indexed by phrase: transcriptions, words and confidences. If
     * any one of them is missing, it logs and returns null.
     */
    private Recognition parseRecognitionResultFromSource(final Data.Dictionary resultDict) {
        RecognitionImpl recObj = new RecognitionImpl();
        
        final Data.Sequence iTrans = resultDict.getSequence("transcriptions");
        if(iTrans == null) {
            Log.e(TAG, "Missing transcriptions from recognition result.");
            return null;
        }
        
        final Data.Sequence iWords = resultDict.getSequence("words");
        if(iWords == null) {
            Log.e(TAG, "Missing words from recognition result.");
            return null;
        }
        final Data.Sequence iConf = resultDict.getSequence("confidences");
        if(iConf == null) {
            Log.e(TAG, "Missing confidences from recognition result.");
            return null;
        }
               
        // The phrase count comes from transcriptions, so words and confidences need at least as
        // many entries.
        final int numPhrases = iTrans.size();
        List<RecognizedPhrase> rpList = new ArrayList<RecognizedPhrase>();        
        for(int i=0; i<numPhrases; ++i) {
            Data.Sequence tempSeq = iWords.getSequence(i);
            List<RecognizedWord> rwList = new ArrayList<RecognizedWord>();
            int numWords = tempSeq.size();
            for(int j=0; j<numWords; ++j) {
                Data.Dictionary tempDict = tempSeq.getDictionary(j);
                RecognizedWordImpl rw = new RecognizedWordImpl();
                // a word may carry a spacing directive after a "\*" separator
                String[] parts = tempDict.getString("word").value.split("\\\\\\*");
                rw.text = parts[0];
                if(parts.length > 1)
                {
                    String swi = parts[1];
                    if(swi.equals("no-space-before")) 
                    {
                        rw.noSpaceBefore = true;
                    }
                    else if(swi.equals("no-space-after")) 
                    {
                        rw.noSpaceAfter = true;
                    }
                }
                // Word confidence arrives as a string fraction and is scaled by 100, so "0.87"
                // becomes 87.0. A value that is not a number throws NumberFormatException.
                rw.confidence = 100*Float.parseFloat(tempDict.getString("confidence").value);
                rwList.add(rw);
            }
            RecognizedPhraseImpl rp = new RecognizedPhraseImpl();
            rp.text = iTrans.getString(i).value;
            // Phrase confidence is read as an integer and stored without scaling, unlike word
            // confidence.
            rp.confidence = iConf.getInt(i).value;
            rp.addAll(rwList);
            rpList.add(rp);        	
        }        
        recObj.details = rpList;
        return recObj;
    }


    @Override
    public void onEnergyLevelAvailable(float next, boolean new_frame) {
        _energyLevel = next;
    }
    
    @Override
    public void onEndOfSpeech() {
    	// Reached only through the end-pointer, which exists only when detection is not None.
    	stopRecording();
    }
    
    private void playStartEarcon() {
        playEarcon(_options.getStartEarcon());
    }
    
    private void playStopEarcon() {
        if(!_isCancelled) {
            playEarcon(_options.getStopEarcon());
        }
    }
    
    private void playErrorEarcon() {
        playEarcon(_options.getErrorEarcon());
    }

    private void playCancelEarcon() {
        playEarcon(_options.getCancelEarcon());
    }
    
    /**
     * A null earcon is ignored. Otherwise it is queued on the shared player, which is built on
     * first use when no start earcon has created it.
     */
    private void playEarcon(Audio earcon) {
        if(earcon != null) {
            // the player is only built up front when a start earcon is set
            if (_audioPlayer == null) {
                _audioPlayer = AudioPlayerFactory.instance().buildAudioPlayer();
                _audioPlayer.setListener(this);
                _audioPlayer.play();
            }
            final AudioPlayer audioPlayer = _audioPlayer;
            audioPlayer.enqueue(earcon);
        }
    }

    @Override
    public void onBeginPlaying(AudioPlayer player, Audio item) {
        if (_audioPlayerListener != null) {
            _audioPlayerListener.onBeginPlaying(player, item);
        }
    }


    @Override
    public void onFinishedPlaying(AudioPlayer player, Audio item) {
        if (_audioPlayerListener != null) {
            _audioPlayerListener.onFinishedPlaying(player, item);
        }
        // Matched by reference: when an item that is the same object as the start earcon
        // finishes playing and recording has not yet been started, startRecording runs; not
        // when the audio to recognize could not be opened.
        if(item == _options.getStartEarcon() && _speexEncoderPipe == null && _recorderSource != null) {
            startRecording();
        }
    }    

    @Override
    public void onTransactionIdGenerated(String scTransactionID) {
        // nothing to do
    }
    
    /**
     * Stores a second AudioPlayer.Listener that receives the same begin and finish events as this
     * object. Passing null removes it.
     */
    void setAudioPlayerListener(AudioPlayer.Listener listener) {
        _audioPlayerListener = listener;
    }
}
