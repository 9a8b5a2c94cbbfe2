package com.ixnotec.dragon.toolkit.cloudservices;

import com.ixnotec.dragon.toolkit.oem.api.Logger;

/**
 * Run when the server returns the session ID for a created command.
 * Running this object notifies the transaction's current state on the main thread handler.
 */
class CommandCreatedRunnable implements Runnable {
    final String _sessionId;
    final CommandContextImpl owner;
    
    CommandCreatedRunnable(CommandContextImpl owner, String sessionId) {
        this.owner = owner;
        _sessionId = sessionId;
    }

    public void run() {
        Logger.debug(owner, "Command Created [" + owner._cmdName + "] session id [" + _sessionId + "]");
        //in case we are not running in the state machine posted thread, we need
        //to post the invocation of the handler inside the NMT Queue
        owner._mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // A null transaction is logged and skipped here, though _tran is set in the
                // constructor.
                if (owner._tran != null) {
                    owner._tran.currentState().commandCreated(_sessionId);
                }
                else{
                    Logger.debug(owner, "Command Creation ignored [" + owner._cmdName + "] session id [" + _sessionId + "] because no listener is set");
                }
            }//end of run
        });
    }

}
