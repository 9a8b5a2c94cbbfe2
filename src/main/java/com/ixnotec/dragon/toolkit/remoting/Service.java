/*
 * A named message endpoint attached to a Connection. It receives messages through handleMessage
 * and sends them with its own name stamped as the sender.
 */
package com.ixnotec.dragon.toolkit.remoting;

import com.ixnotec.dragon.toolkit.oem.api.json.JSONObject;

public abstract class Service {

    private final String _name;
    protected final Connection _messageConnection;

    public Service(String name, Connection messageConnection) {
        _name = name;
        _messageConnection = messageConnection;
    }

    public abstract void handleMessage(String from, String id, JSONObject msg);

    public final String getName() {
        return _name;
    }

    protected boolean sendMessage(String to, String id, JSONObject msg) {
        return _messageConnection.sendMessage(to, _name, id, msg);
    }

}
