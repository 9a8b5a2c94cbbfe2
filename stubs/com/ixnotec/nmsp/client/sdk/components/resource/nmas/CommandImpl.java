// Stand-in for the NMSP client library's command implementation: gathers params, then lets the server answer.
package com.ixnotec.nmsp.client.sdk.components.resource.nmas;

import com.ixnotec.nmsp.client.sdk.components.core.pdx.Dictionary;

import java.util.ArrayList;
import java.util.List;

final class CommandImpl implements Command {

    final NMASResource resource;
    final PDXCommandListener listener;
    final String name;
    final String language;
    final Dictionary settings;
    final String userId;
    final List<Parameter> params = new ArrayList<Parameter>();
    private boolean _ended;
    private boolean _answered;

    CommandImpl(NMASResource resource, PDXCommandListener listener, String name, String language,
            Dictionary settings, String userId) {
        this.resource = resource;
        this.listener = listener;
        this.name = name;
        this.language = language;
        this.settings = settings;
        this.userId = userId;
    }

    public void sendParam(Parameter param) {
        if (_ended) {
            throw new IllegalStateException("command " + name + " already ended");
        }
        if (param instanceof AudioParam) {
            ((AudioParam) param).attach(this);
        }
        params.add(param);
    }

    public void end() {
        _ended = true;
        answerWhenComplete();
    }

    void audioEnded() {
        answerWhenComplete();
    }

    /** The server answers once the command has ended and every audio param has had its last buffer. */
    private void answerWhenComplete() {
        if (!_ended || _answered) {
            return;
        }
        for (Parameter p : params) {
            if (p instanceof AudioParam && !((AudioParam) p).last) {
                return;
            }
        }
        _answered = true;
        resource.handler.post(new Runnable() {
            public void run() {
                if (!resource.isFreed()) {
                    SpeechServer.process(CommandImpl.this);
                }
            }
        });
    }
}
