// Stand-in for the NMSP client library's audio parameter: audio streamed to the server in buffers.
package com.ixnotec.nmsp.client.sdk.components.resource.nmas;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class AudioParam extends Parameter {

    /** Each non-empty buffer as it was sent (a Speex buffer is one packet). */
    final List<byte[]> buffers = new ArrayList<byte[]>();
    boolean last;
    private CommandImpl _command;

    AudioParam(String name) {
        super(name, Kind.AUDIO, null, null);
    }

    void attach(CommandImpl command) {
        _command = command;
    }

    public void addAudioBuf(byte[] buffer, int offset, int size, boolean lastBuffer) {
        if (last) {
            throw new IllegalStateException("audio param " + name + " already got its last buffer");
        }
        if (buffer != null && size > 0) {
            byte[] b = new byte[size];
            System.arraycopy(buffer, offset, b, 0, size);
            buffers.add(b);
        }
        if (lastBuffer) {
            last = true;
            if (_command != null) {
                _command.audioEnded();
            }
        }
    }

    byte[] allBytes() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] b : buffers) {
            out.write(b, 0, b.length);
        }
        return out.toByteArray();
    }
}
