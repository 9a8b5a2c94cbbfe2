/*
 * Carries an NMAS query error from the command listener to the transaction's current state. The
 * error is held as Object because either path's QueryError type can arrive. run() casts it
 * according to the config's newCop() flag, logs the code and description, and calls the state
 * directly on the calling thread.
 */
package com.ixnotec.dragon.toolkit.cloudservices;

import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.nmsp.client.sdk.components.resource.nmas.QueryError;

/**
 * Run when the server returns a query error.
 * Running this object passes the error code and description to the transaction's current state.
 */
class QueryErrorReturnedRunnable implements Runnable {
    private final Object _error;
    final CommandContextImpl owner;
    
    QueryErrorReturnedRunnable(CommandContextImpl owner, Object error) {
        this.owner = owner;
        _error = error;
    }

    public void run() {
        int error;
        String description;
        // The cast works only while newCop() gives the same answer it gave when the listener was
        // built.
        if(!owner._config.newCop()) {
            error = ((QueryError)_error).getError();
            description = ((QueryError)_error).getDescription();
        } else {
            error = ((com.ixnotec.nmsp.client.sdk.components.resource.nmas.QueryError)_error).getError();
            description = ((com.ixnotec.nmsp.client.sdk.components.resource.nmas.QueryError)_error).getDescription();
        }
        Logger.debug(owner, "[LATCHK] PDX Query Error Returned: " + error + "(" + description + ")");
        owner._tran.currentState().queryError(error, description);
    }

}
