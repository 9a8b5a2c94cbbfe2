/*
 * Stands in for a cloud connection by running a fake state machine on a HandlerOem: a Runnable
 * reposts itself every 200 ms and, while a CONNECT action is pending, switches the state to
 * CONNECTED and calls connectionStateChanged(). The constructor sets the pending action to
 * CONNECT, so the first tick, about 200 ms after construction, reports CONNECTED without any
 * connect() call. release() sets a stop flag, and the next tick turns it into a DISCONNECTED
 * notice and ends the loop. Each command context only logs its parameters, and it completes its
 * transaction once the command has ended and every audio parameter has received its last chunk.
 */
package com.ixnotec.dragon.toolkit.cloudservices;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.core.calllog.CalllogManager;
import com.ixnotec.dragon.toolkit.core.calllog.CalllogSender;
import com.ixnotec.dragon.toolkit.core.calllog.SessionEventBuilder;
import com.ixnotec.dragon.toolkit.core.calllog.internal.Calllog;
import com.ixnotec.dragon.toolkit.core.data.Data;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.NMTContext;
import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;
import com.ixnotec.dragon.toolkit.oem.impl.HandlerOem;

/**
 * The sole purpose of this class is emulation.
 * There is no connection made to cloud; connection state changes are faked
 * and every transaction completes with an empty result.
 */
public class CloudServicesImpersonator extends CloudServicesBase implements Calllog {

    private static enum Action {
        IDLE,
        CONNECT,
        DISCONNECT
    }

    /**
     * The tick runs on this handler and reposts itself through it.
     */
    private final NMTHandler _messageHandler;
    private final Runnable _fakeNetworkThread;
    /**
     * Set by release() and read by the tick, which clears it again after reporting the disconnect.
     */
    private boolean _stopping;
    /**
     * Tells the next tick what to do. It returns to IDLE after each transition, so each state
     * change is announced once.
     */
    private Action _pendingAction;
    private CloudServices.ConnectionState _state;

    public CloudServicesImpersonator() {
        super(null);
        _stopping = false;
        // Starting with CONNECT is what makes the first tick announce CONNECTED.
        _pendingAction = Action.CONNECT;
        _state = CloudServices.ConnectionState.DISCONNECTED;
        _messageHandler = new HandlerOem();
        _fakeNetworkThread = new Runnable() {
            @Override
            public void run() {
                // check for finishing network thread
                if (_stopping) {
                    // Stopping takes priority over any pending action: the state is forced to
                    // DISCONNECTED, and returning here skips the repost, which ends the loop.
                    _stopping = false;
                    _pendingAction = Action.IDLE;
                    _state = CloudServices.ConnectionState.DISCONNECTED;
                    connectionStateChanged();
                    return;
                }

                // A CONNECT that is pending while the state is already CONNECTED does nothing and
                // stays pending.
                if (_pendingAction == Action.CONNECT && _state != CloudServices.ConnectionState.CONNECTED) {
                    Logger.debug(this, "Connected!");
                    _state = CloudServices.ConnectionState.CONNECTED;
                    _pendingAction = Action.IDLE;
                    connectionStateChanged();
                } else if (_pendingAction == Action.DISCONNECT && _state != CloudServices.ConnectionState.DISCONNECTED) {
                    Logger.debug(this, "Disconnected!");
                    _state = CloudServices.ConnectionState.DISCONNECTED;
                    _pendingAction = Action.IDLE;
                    connectionStateChanged();
                }

                // call myself every 200 ms
                _messageHandler.postDelayed(_fakeNetworkThread, 200);
            }
        };
        // Starts the loop; the first tick runs after 200 ms, not immediately.
        _messageHandler.postDelayed(_fakeNetworkThread, 200);
    }

    @Override
    public void release() {
        super.release();
        // Only the flag is set here; the DISCONNECTED notice arrives on the next tick, up to 200
        // ms later.
        _stopping = true;
    }

    @Override
    public void warmUp() {

    }

    @Override
    public void connect() {

    }

    @Override
    protected boolean canStartTransaction() {
        // Always allows a transaction whatever _state holds, so commands run even before the fake
        // connect has happened.
        return true;
    }

    @Override
    protected CommandContext createCommandContext(final Transaction transaction) {
        return new CommandContext() {

            // _isEnded records that endCommand() was called; _expectingAudio counts audio params
            // still waiting for their final chunk.
            private boolean _isEnded = false;
            private int _expectingAudio = 0;

            @Override
            public boolean newCop() {
                return false;
            }

            @Override
            public void getSession() {

            }

            @Override
            public void initializeCommand(String commandName, Data.Dictionary commandParams, int timeout) throws Exception {
                Logger.debug(CloudServicesImpersonator.this, "Initializing command " + commandName);
            }

            @Override
            public void endCommand() throws Exception {
                Logger.debug(CloudServicesImpersonator.this, "Ending command");
                _isEnded = true;
                // Completes here only when no audio is outstanding; otherwise sendAudioForParam()
                // completes it on the last final chunk. For example, with one audio param the
                // count is 1, endCommand() waits, and the final chunk brings the count to 0 and
                // completes the transaction.
                if (_expectingAudio == 0)
                    completeTransaction();
            }

            @Override
            public void sendTextParam(String name, String value) throws Exception {
                Logger.debug(CloudServicesImpersonator.this, "Sending text param " + name);
            }

            @Override
            public void sendDictParam(String name, Data.Dictionary value) throws Exception {
                Logger.debug(CloudServicesImpersonator.this, "Sending dict param " + name);
            }

            @Override
            public void sendDataParam(String name, byte[] data) throws Exception {
                Logger.debug(CloudServicesImpersonator.this, "Sending data param " + name);
            }

            @Override
            public void sendChoiceParam(String name, String value) throws Exception {
                Logger.debug(CloudServicesImpersonator.this, "Sending choice param " + name);
            }

            @Override
            public void sendAudioParam(String name) throws Exception {
                Logger.debug(CloudServicesImpersonator.this, "Sending audio param " + name);
                // Each audio param adds one expected final chunk.
                _expectingAudio++;
            }

            @Override
            public void sendSeqStartParam(String name, Data.Dictionary value) throws Exception {
                Logger.debug(CloudServicesImpersonator.this, "Sending seq start param " + name);
            }

            @Override
            public void sendSeqChunkParam(String name, Data.Dictionary value) throws Exception {
                Logger.debug(CloudServicesImpersonator.this, "Sending seq chunk param " + name);
            }

            @Override
            public void sendSeqEndParam(String name, Data.Dictionary value) throws Exception {
                Logger.debug(CloudServicesImpersonator.this, "Sending seq end param " + name);
            }

            @Override
            public void sendTTSParam(String nmtParam, Data.Dictionary nmtSeqStartWrapper, NMTAudioSink audioSink) throws Exception {
                Logger.debug(CloudServicesImpersonator.this, "Sending tts param " + nmtParam);
            }

            @Override
            public void sendAudioForParam(String name, AudioChunk audio, boolean lastAudio) throws Exception {
                Logger.debug(CloudServicesImpersonator.this, "Sending" + (lastAudio ? " final" : "") + " audio for param " + name);

                if (lastAudio) {
                    _expectingAudio--;
                }

                // Both conditions are required, so when all final chunks arrive before
                // endCommand(), completion is left to endCommand().
                if (_expectingAudio == 0 && _isEnded) {
                    completeTransaction();
                }
            }

            private void completeTransaction() {
                // Every fake transaction ends this way, with a null result flagged true.
                transaction.handleResult(null, true);
            }

            @Override
            public void freeResource() {
                Logger.debug(CloudServicesImpersonator.this, "free resource");
            }
        };
    }

    @Override
    public CloudServices.ConnectionState getConnectionState() {
        return _state;
    }

    @Override
    Object acquireNmspResource(ASSession session, Object object) {
        return null;
    }

    @Override
    void releaseNmspResource() {

    }

    @Override
    public CalllogSender createCalllogSender(CalllogSender.SenderListener listener) {
        return null;
    }

    @Override
    public void setCloudServicesListener(CloudServices.CloudServicesListener listener) {

    }

    @Override
    public String getClientID() {
        return null;
    }

    @Override
    public NMTContext getContext() {
        return null;
    }

    @Override
    public String getCalllogRootParentId() {
        return null;
    }

    @Override
    public String getSessionID() {
        // Fixed ids, the same for every instance.
        return "SESSIONID";
    }

    @Override
    public String getUniqueID() {
        return "UNIQUEID";
    }

    @Override
    public String getUserID() {
        return null;
    }

    @Override
    public void activateCalllogManager(CalllogManager manager) {
        // Registers this object as the calllog implementation; the calllog methods of this class
        // do nothing or return null.
        manager.attachCalllogImpl(this);
    }

    @Override
    public SessionEventBuilder logAppEvent(String s, String s1) {
        return null;
    }

    @Override
    public void flushCallLogData() {

    }

    @Override
    public void registerCalllogDataListener(CalllogManager.CalllogDataListener calllogDataListener) {

    }

    @Override
    protected AccountManager getAccountManager() {
        return null;
    }

    @Override
    public void releaseAndWait() {

    }
}
