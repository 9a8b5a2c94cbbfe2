package com.ixnotec.dragon.toolkit.cloudservices;

import com.ixnotec.dragon.toolkit.core.data.Data;

/**
 * The first dictionary of a sequence sent under one name.
 */
public class SeqStartParam extends DictionaryParam {

    public SeqStartParam(String key, Data.Dictionary dict) {
        super(key, dict);
    }

    @Override
    void send(CommandContext ctx) throws Exception {
        // Add this before any chunk or end param of the same key, since params are sent in the
        // order added.
        ctx.sendSeqStartParam(key, _dict);
    }
}
