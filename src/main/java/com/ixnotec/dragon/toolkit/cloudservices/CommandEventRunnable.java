package com.ixnotec.dragon.toolkit.cloudservices;

import com.ixnotec.dragon.toolkit.oem.api.Logger;

/**
 * Run when the server sends a command event.
 * Running this object passes the event to the transaction's current state.
 */
class CommandEventRunnable implements Runnable {
    private final short _event;
    final CommandContextImpl owner;
    
    CommandEventRunnable(CommandContextImpl owner, short event) {
        this.owner = owner;
        _event = event;
    }

    public void run() {
        Logger.debug(owner, "[LATCHK] Command Event: " + _event);
        owner._tran.currentState().commandEvent(_event);
    }

}
