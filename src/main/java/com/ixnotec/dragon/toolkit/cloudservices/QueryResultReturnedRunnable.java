package com.ixnotec.dragon.toolkit.cloudservices;

import com.ixnotec.dragon.toolkit.oem.api.Logger;

/**
 * Run when the server has a command result to return.
 * Running this object posts the query result to the transaction's current state
 * on the main thread handler.
 */
class QueryResultReturnedRunnable implements Runnable {
    final Object _result;
    final CommandContextImpl owner;
    
    QueryResultReturnedRunnable(CommandContextImpl owner, Object queryResult) {
        this.owner = owner;
        _result = queryResult;
    }

    public void run() {
        Logger.debug(owner, "[LATCHK] PDX Query Result Returned");
        //in case we are not running in the state machine posted thread, we need
        //to post the invocation of the handler inside the NMT Queue
        owner._mainThreadHandler.post(new Runnable() {
            public void run(){
                owner._tran.currentState().queryResult(_result);
            }//end of run
        });
    }
    
}
