// Stand-in for the NMSP client library's NMAS resource: creates commands and PDX values, in-process.
package com.ixnotec.nmsp.client.sdk.components.resource.nmas;

import android.os.Handler;
import android.os.Looper;

import com.ixnotec.nmsp.client.sdk.common.defines.NMSPDefines;
import com.ixnotec.nmsp.client.sdk.components.core.internal.pdx.PDXDictionary;
import com.ixnotec.nmsp.client.sdk.components.core.internal.pdx.PDXSequence;
import com.ixnotec.nmsp.client.sdk.components.core.pdx.Dictionary;
import com.ixnotec.nmsp.client.sdk.components.core.pdx.Sequence;
import com.ixnotec.nmsp.client.sdk.components.general.NMSPAudioSink;
import com.ixnotec.nmsp.client.sdk.components.resource.common.ResourceException;

import java.util.UUID;

/**
 * One client's resource on a {@link Manager}'s connection to the speech server stand-in
 * ({@link SpeechServer}), which runs in this process. Every answer is posted to the looper of the
 * thread that created the resource; on a refused connection command creation fails with the
 * manager's reason.
 */
public class NMASResource {

    private final Manager _manager;
    final String userId;
    final NMSPDefines.Codec recorderCodec;
    final NMSPDefines.Codec playerCodec;
    final Handler handler;
    private final NMASResourceListener _listener;
    private boolean _freed;

    public NMASResource(Manager manager, String userId, Object recorderCodec, Object playerCodec,
            NMASResourceListener listener) {
        _manager = manager;
        this.userId = userId;
        this.recorderCodec = (NMSPDefines.Codec) recorderCodec;
        this.playerCodec = (NMSPDefines.Codec) playerCodec;
        _listener = listener;
        Looper looper = Looper.myLooper();
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    public Command createCommand(PDXCommandListener listener, String name, String softwareVersion, String language,
            String carrier, String model, Dictionary params, int timeoutSec) throws ResourceException {
        return createCommand(listener, name, softwareVersion, language, carrier, model, params, timeoutSec, null, null);
    }

    public Command createCommand(PDXCommandListener listener, final String name, String softwareVersion,
            String language, String carrier, String model, Dictionary params, int timeoutSec, String nuanceUserId,
            String authorization) throws ResourceException {
        if (_freed) {
            throw new ResourceException("resource already freed");
        }
        final CommandImpl cmd = new CommandImpl(this, listener, name, language, params,
                nuanceUserId != null ? nuanceUserId : userId);
        final String sessionId = UUID.randomUUID().toString();
        handler.post(new Runnable() {
            public void run() {
                if (_manager.refusal != 0) {
                    _listener.PDXCreateCommandFailed(_manager.refusal);
                } else if (name == null || name.length() == 0) {
                    _listener.PDXCreateCommandFailed((short) 1);
                } else {
                    _listener.PDXCommandCreated(sessionId);
                }
            }
        });
        return cmd;
    }

    public void freeResource() {
        _freed = true;
    }

    boolean isFreed() {
        return _freed;
    }

    public Dictionary createPDXDictionary() {
        return new PDXDictionary();
    }

    public Sequence createPDXSequence() {
        return new PDXSequence();
    }

    public AudioParam createPDXAudioParam(String name) {
        return new AudioParam(name);
    }

    public Parameter createPDXDictParam(String name, Dictionary dict) {
        return new Parameter(name, Parameter.Kind.DICT, dict, null);
    }

    public Parameter createPDXTextParam(String name, String text) {
        return new Parameter(name, Parameter.Kind.TEXT, text, null);
    }

    public Parameter createPDXChoiceParam(String name, String choice) {
        return new Parameter(name, Parameter.Kind.CHOICE, choice, null);
    }

    public Parameter createPDXDataParam(String name, byte[] data) {
        return new Parameter(name, Parameter.Kind.DATA, data, null);
    }

    public Parameter createPDXSeqStartParam(String name, Dictionary dict) {
        return new Parameter(name, Parameter.Kind.SEQ_START, dict, null);
    }

    public Parameter createPDXSeqChunkParam(String name, Dictionary dict) {
        return new Parameter(name, Parameter.Kind.SEQ_CHUNK, dict, null);
    }

    public Parameter createPDXSeqEndParam(String name, Dictionary dict) {
        return new Parameter(name, Parameter.Kind.SEQ_END, dict, null);
    }

    public Parameter createPDXTTSParam(String name, Dictionary dict, NMSPAudioSink sink) {
        return new Parameter(name, Parameter.Kind.TTS, dict, sink);
    }
}
