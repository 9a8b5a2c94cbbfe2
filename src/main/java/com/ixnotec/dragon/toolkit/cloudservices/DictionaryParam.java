/*
 * Hands its dictionary, under its key, to the command context's sendDictParam when the transaction
 * sends its params; release keeps Param's default, which does nothing.
 */
package com.ixnotec.dragon.toolkit.cloudservices;

import com.ixnotec.dragon.toolkit.core.data.Data;

/**
 * A dictionary parameter.
 */
public class DictionaryParam extends Param {

    final Data.Dictionary _dict;

    public DictionaryParam(String key, Data.Dictionary dict) {
        super(key);
        _dict = dict;
    }

    @Override
    void send(CommandContext ctx) throws Exception {
        ctx.sendDictParam(key, _dict);
    }
}
