/*
 * Implements a speech session on top of one cloud-services connection, which the constructor
 * builds. Each transaction is created with this session and reaches the connection through
 * getCloudServices. Recognition starts by constructing a RecogTransaction and synthesis by
 * constructing a TtsTransaction. The audio player is created on first request and shared by all
 * callers of getAudioPlayer. release stops that player before releasing the cloud connection.
 */
package com.ixnotec.speechkit;

import android.content.Context;
import android.net.Uri;

import com.ixnotec.dragon.toolkit.cloudservices.CloudServices;

import org.json.JSONObject;

class SessionImpl implements Session {

    private final Context _context;
    private final CloudServices _cloudServices;
    private AudioPlayer _audioPlayer;

    /**
     * Only the context is checked for null before it is stored; the Uri and app key go to the
     * factory as given.
     */
    SessionImpl(Context context, Uri uri, String appKey) {
        Checker.instance().checkArgForNull("context", context);
        _context = context;
        _cloudServices = CloudServicesFactory.instance().buildServices(context, uri, appKey);
    }

    CloudServices getCloudServices() {
        return _cloudServices;
    }

    @Override
    public Transaction recognize(Transaction.Options options, Transaction.Listener listener) throws RecognitionException {
        // Both recognize overloads funnel into recognizeWithService with no service id and no
        // app-server data, and a null audio means recording from the microphone.
        return recognizeWithService(null, null, null, options, listener);
    }

    @Override
    public Transaction recognize(Audio audio, Transaction.Options options, Transaction.Listener listener)
            throws RecognitionException {
        return recognizeWithService(null, null, audio, options, listener);
    }

    @Override
    public Transaction recognizeWithService(String serviceId, JSONObject appServerData, Audio audio,
            Transaction.Options options, Transaction.Listener listener) throws RecognitionException {
        // Only options is checked here; listener, service id, server data and audio may all be
        // null.
        Checker.instance().checkArgForNull("options", options);
        if (audio == null) {
            // The microphone may be a Bluetooth headset's; the transaction gives this reference
            // back when it stops recording.
            DeviceManager.getInstance().InitializeBluetoothSupport(_context);
        }
        return new RecogTransaction(this, options, listener, serviceId, appServerData, audio);
    }

    @Override
    public Transaction speakString(String text, Transaction.Options options, Transaction.Listener listener) {
        Checker.instance().checkArgForNull("text", text);
        Checker.instance().checkArgForNull("options", options);
        // The false flag marks plain text, where speakMarkup passes true for SSML.
        return new TtsTransaction(this, text, false, options, listener);
    }

    @Override
    public Transaction speakMarkup(String ssml, Transaction.Options options, Transaction.Listener listener) {
        Checker.instance().checkArgForNull("ssml", ssml);
        Checker.instance().checkArgForNull("options", options);
        return new TtsTransaction(this, ssml, true, options, listener);
    }

    /**
     * Synchronized so that concurrent first calls build a single player; every later call returns
     * that same instance.
     */
    @Override
    public synchronized AudioPlayer getAudioPlayer() {
        if (_audioPlayer == null) {
            _audioPlayer = AudioPlayerFactory.instance().buildAudioPlayer();
        }
        return _audioPlayer;
    }

    @Override
    public String getSessionID() {
        return _cloudServices.getSessionID();
    }

    @Override
    public void release() {
        // Null when getAudioPlayer was never called, so there is nothing to stop.
        if (_audioPlayer != null) {
            _audioPlayer.stop();
        }
        _cloudServices.release();
    }
}
