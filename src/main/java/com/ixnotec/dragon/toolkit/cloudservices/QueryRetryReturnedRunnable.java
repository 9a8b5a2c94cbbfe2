/*
 * Carries an NMAS query retry from the command listener to the transaction's current state. run()
 * casts the retry, held as Object, according to the config's newCop() flag, reads its cause,
 * prompt and name, and logs the cause and name. Only the prompt and name are passed to the state,
 * on the calling thread.
 */
package com.ixnotec.dragon.toolkit.cloudservices;

import com.ixnotec.dragon.toolkit.oem.api.Logger;

import com.ixnotec.nmsp.client.sdk.components.resource.nmas.QueryRetry;

/**
 * Run when the server returns a query retry.
 * Running this object passes the retry prompt and name to the transaction's current state.
 */
class QueryRetryReturnedRunnable implements Runnable {
    private final Object _retry;
    final CommandContextImpl owner;
    
    QueryRetryReturnedRunnable(CommandContextImpl owner, Object retry) {
        this.owner = owner;
        _retry = retry;
    }

    public void run() {
        // Each read repeats the flag check; the cause goes only to the log.
        int cause = !owner._config.newCop() ? ((QueryRetry)_retry).getCause() : ((com.ixnotec.nmsp.client.sdk.components.resource.nmas.QueryRetry)_retry).getCause();
        String prompt = !owner._config.newCop() ? ((QueryRetry)_retry).getPrompt() : ((com.ixnotec.nmsp.client.sdk.components.resource.nmas.QueryRetry)_retry).getPrompt();
        String name = !owner._config.newCop() ? ((QueryRetry)_retry).getName() : ((com.ixnotec.nmsp.client.sdk.components.resource.nmas.QueryRetry)_retry).getName();
       
        Logger.debug(owner, "[LATCHK] PDX Query Retry Returned: " + cause + "(" + name + ")");
        owner._tran.currentState().queryRetry(prompt, name);
    }

}
