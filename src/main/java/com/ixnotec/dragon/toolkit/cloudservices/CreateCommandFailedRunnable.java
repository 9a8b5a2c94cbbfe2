package com.ixnotec.dragon.toolkit.cloudservices;

import com.ixnotec.dragon.toolkit.oem.api.Logger;

/**
 * Run when command creation fails.
 * Running this object passes the reason code to the transaction's current state.
 */
class CreateCommandFailedRunnable implements Runnable {
    private final short _reasonCode;
    final CommandContextImpl owner;
   
    CreateCommandFailedRunnable(CommandContextImpl owner, short reasonCode) {
        this.owner = owner;
        _reasonCode = reasonCode;
    }

    public void run() {
        Logger.error(owner, "Command Creation Failed [" + owner._cmdName + "]");
        owner._tran.currentState().createCommandFailed(_reasonCode);
    }

}
