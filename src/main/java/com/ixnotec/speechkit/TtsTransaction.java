/*
 * Starts a cloud text-to-speech request inside the constructor and routes the returned audio
 * source into a TtsSink, which fills the Audio that getAudio returns. The vocalizer's onSuccess
 * and onError callbacks are re-posted to a main-thread handler before they reach the caller's
 * listener, and they are dropped when no listener was given. cancel forwards to the vocalizer,
 * while stopRecording and onProcessingStarted do nothing.
 */
package com.ixnotec.speechkit;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSink;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.cloudservices.TransactionError;
import com.ixnotec.dragon.toolkit.cloudservices.vocalizer.CloudVocalizer;
import com.ixnotec.dragon.toolkit.cloudservices.vocalizer.TtsSpec;
import com.ixnotec.dragon.toolkit.core.data.Data;
import com.ixnotec.dragon.toolkit.oem.api.Factory;
import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;

class TtsTransaction implements Transaction, CloudVocalizer.Listener {

	/**
	 * Timeout handed to the TtsSpec: 60000 ms, which is 60 seconds.
	 */
	private final int TRANSACTION_TIMEOUT_MS = 60000;

	private CloudVocalizer _cloudVocalizer;
	private Transaction.Listener _transactionListener;
	private TtsSink _ttsSink;
	private Audio _audio;
	private NMTHandler _mainThread;
	private SessionImpl _session;
	private boolean _autoplay;

	TtsTransaction(SessionImpl session, String string, boolean isSsml, Transaction.Options options, Transaction.Listener listener) {
		_cloudVocalizer = new CloudVocalizer(session.getCloudServices());
		_audio = new Audio();
		_session = session;
		_transactionListener = listener;
		// The sink calls getAudio() in its constructor, so _audio must be assigned above this line
		// or the sink would hold null.
		_ttsSink = new TtsSink(this, listener);
		_mainThread = Factory.createNMTHandler();
		_autoplay = options.getAutoplay();

		Data.Dictionary dict_text = new Data.Dictionary();
		dict_text.put("tts_input", string);
		dict_text.put("tts_type", (isSsml ? "ssml" : "text"));

		Data.Dictionary dict_params = new Data.Dictionary();
		// Language and voice are optional, and a null option leaves its key out. Otherwise its
		// toString() is sent; for example, a Voice built with a name sends that name unchanged.
		if (options.getLanguage() != null) {
			dict_params.put("tts_language", options.getLanguage().toString());
		}
		if (options.getVoice() != null) {
			dict_params.put("tts_voice", options.getVoice().toString());
		}
		dict_params.put("nmt_version_build", VersionInfo.VERSION_BUILD);
		// The request starts here, before the constructor returns, with this object as the
		// vocalizer listener. The returned source is connected to the sink, so chunks reach
		// TtsSink.chunksAvailable. The spec asks for PCM_16k audio.
		_ttsSink.connectAudioSource(_cloudVocalizer.generateTts(new TtsSpec("NMDP_TTS_CMD", dict_params, "TEXT_TO_READ", dict_text, AudioType.PCM_16k, TRANSACTION_TIMEOUT_MS), this));
	}

	public AudioSink<AudioChunk> getTtsSink() {
		return _ttsSink;
	}

	Audio getAudio() {
		return _audio;
	}

	boolean isAutoplay() {
		return _autoplay;
	}

	@Override
	public void cancel() {
		_cloudVocalizer.cancel();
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
	public void stopRecording() {
	}

	@Override
	public void onProcessingStarted() {
	}

	@Override
	public void onSuccess() {
		// Without a listener, success is not reported at all. With one, it is posted to the main
		// thread with a null second argument.
		if (_transactionListener != null) {
			_mainThread.post(new Runnable() {
				@Override
				public void run() {
					_transactionListener.onSuccess(TtsTransaction.this, null);
				}
			});

		}
	}

	@Override
	public void onError(final TransactionError error) {
		if (_transactionListener != null) {
			_mainThread.post(new Runnable() {
				@Override
				public void run() {
					// errorString starts from the error type, or empty for an unlisted type, and
					// errorDetailString starts from a fixed hint. Either is replaced when the
					// error carries its own text or prompt. For example, a connection error with
					// text "x" and no prompt reports "x" together with the network hint.
					String errorString = "";
					String errorDetailString = "Verify network connection and that your parameters are set properly";

					switch (error.getType()) {
						case TransactionError.TYPE_CANCEL:
							errorString = "The transaction was cancelled";
							break;
						case TransactionError.TYPE_CONNECTION:
							errorString = "A 'connection' error occurred during the transaction";
							break;
						case TransactionError.TYPE_RETRY:
							errorString = "A 'retry' error occurred during the transaction";
							break;
						case TransactionError.TYPE_QUERY:
							errorString = "A 'query' error occurred during the transaction";
							break;
						case TransactionError.TYPE_UNKNOWN:
							errorString = "An 'unknown' error occurred during the transaction";
							break;
						case TransactionError.TYPE_SECURITY:
							errorString = "A 'security' error occurred during the transaction";
							break;
						default:
							errorString = "";
							break;
					}

					if (error.getErrorText() != null) {
						errorString = error.getErrorText();
					}

					if (error.getPrompt() != null) {
						errorDetailString = error.getPrompt();
					}

					// The detail string goes in as the second argument, and the summary travels
					// inside a ServerException that also wraps the original error.
					_transactionListener.onError(TtsTransaction.this,
							errorDetailString,
							new ServerException(errorString, error));
				}
			});
		}
	}

	@Override
	public float getAudioLevel() {
		// Returns a constant 0.0, because no audio level is measured here.
		return 0.0f;
	}
}
