/*
 * Hands its byte array, under its key, to the command context's sendDataParam when the transaction
 * sends its params.
 */
package com.ixnotec.dragon.toolkit.cloudservices;

/**
 * A parameter of raw bytes.
 */
public class DataParam extends Param {

    final byte[] _data;

    public DataParam(String key, byte[] data) {
        super(key);
        _data = data;
    }

    @Override
    void send(CommandContext ctx) throws Exception {
        ctx.sendDataParam(key, _data);
    }
}
