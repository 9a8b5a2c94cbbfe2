// Stand-in for the NMSP client library's command parameter: a named value of one kind.
package com.ixnotec.nmsp.client.sdk.components.resource.nmas;

import com.ixnotec.nmsp.client.sdk.components.core.pdx.Dictionary;
import com.ixnotec.nmsp.client.sdk.components.general.NMSPAudioSink;

public class Parameter {
    enum Kind { TEXT, CHOICE, DATA, DICT, SEQ_START, SEQ_CHUNK, SEQ_END, AUDIO, TTS }

    final String name;
    final Kind kind;
    final Object value;
    final NMSPAudioSink sink;

    Parameter(String name, Kind kind, Object value, NMSPAudioSink sink) {
        this.name = name;
        this.kind = kind;
        this.value = value;
        this.sink = sink;
    }

    Dictionary dict() {
        return (Dictionary) value;
    }
}
