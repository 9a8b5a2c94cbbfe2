package com.ixnotec.dragon.toolkit.cloudservices;

import com.ixnotec.dragon.toolkit.core.data.Data;

/**
 * The text-to-speech parameter: the dictionary describing the text, and the sink the synthesized
 * audio is fed to.
 */
public class TtsParam extends Param {

    final Data.Dictionary _dict;
    final NMTAudioSink _sink;

    public TtsParam(String key, Data.Dictionary dict, NMTAudioSink sink) {
        super(key);
        _dict = dict;
        // Dictionary and sink are stored as given and not checked; the synthesized audio goes to
        // the sink once the param is sent.
        _sink = sink;
    }

    @Override
    void send(CommandContext ctx) throws Exception {
        ctx.sendTTSParam(key, _dict, _sink);
    }
}
