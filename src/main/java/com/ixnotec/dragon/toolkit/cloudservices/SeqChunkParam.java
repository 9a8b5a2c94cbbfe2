package com.ixnotec.dragon.toolkit.cloudservices;

import com.ixnotec.dragon.toolkit.core.data.Data;

/**
 * A middle dictionary of a sequence sent under one name.
 */
public class SeqChunkParam extends DictionaryParam {

    public SeqChunkParam(String key, Data.Dictionary dict) {
        super(key, dict);
    }

    @Override
    void send(CommandContext ctx) throws Exception {
        // Params go out in the order they are added, so add this after the start and before the
        // end of its key.
        ctx.sendSeqChunkParam(key, _dict);
    }
}
