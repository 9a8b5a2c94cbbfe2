package com.ixnotec.dragon.toolkit.cloudservices;

/**
 * A named parameter of a cloud command, sent in the order it was added to its transaction.
 */
public abstract class Param {

    final String key;

    Param(String key) {
        this.key = key;
    }

    /**
     * Each subclass sends through the CommandContext method for its kind, and any failure is
     * thrown to the caller.
     */
    abstract void send(CommandContext ctx) throws Exception;

    /** Called when the transaction ends, whether it succeeded or not. */
    void release() {
    }
}
