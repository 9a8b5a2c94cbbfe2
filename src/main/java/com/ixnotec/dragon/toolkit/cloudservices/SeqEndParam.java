package com.ixnotec.dragon.toolkit.cloudservices;

import com.ixnotec.dragon.toolkit.core.data.Data;

/**
 * The last dictionary of a sequence sent under one name.
 */
public class SeqEndParam extends DictionaryParam {

    public SeqEndParam(String key, Data.Dictionary dict) {
        super(key, dict);
    }

    @Override
    void send(CommandContext ctx) throws Exception {
        // Closes the sequence of this key; add it after the start and any chunks of that key.
        ctx.sendSeqEndParam(key, _dict);
    }
}
