package com.ixnotec.dragon.toolkit.cloudservices;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.core.data.Data;

/**
 * What a running transaction drives: the session, the one command it creates, the params sent with
 * it, and the resource it frees at the end.
 */
interface CommandContext {

    /**
     * True for the password login through the authentication server, false for the app-key login.
     */
    boolean newCop();

    void getSession();

    void initializeCommand(String cmdName, Data.Dictionary params, int timeout) throws Exception;

    void endCommand() throws Exception;

    void sendTextParam(String paramName, String text) throws Exception;

    void sendDictParam(String paramName, Data.Dictionary dict) throws Exception;

    void sendDataParam(String paramName, byte[] data) throws Exception;

    void sendChoiceParam(String paramName, String text) throws Exception;

    /**
     * Only announces an audio param; its audio follows through sendAudioForParam().
     */
    void sendAudioParam(String paramName) throws Exception;

    void sendSeqStartParam(String paramName, Data.Dictionary dict) throws Exception;

    void sendSeqChunkParam(String paramName, Data.Dictionary dict) throws Exception;

    void sendSeqEndParam(String paramName, Data.Dictionary dict) throws Exception;

    void sendTTSParam(String paramName, Data.Dictionary dict, NMTAudioSink audioSink) throws Exception;

    /**
     * A null chunk with lastBuffer set to true ends the param's audio, which is how AudioParam
     * closes its stream.
     */
    void sendAudioForParam(String paramName, AudioChunk audio, boolean lastBuffer) throws Exception;

    void freeResource();
}
