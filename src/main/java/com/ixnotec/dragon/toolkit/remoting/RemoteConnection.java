/*
 * A Connection whose link to its peer is a string transport supplied by subclasses. Outgoing
 * messages are wrapped in a JSON envelope with to, from, id and msg and handed to
 * sendMessage(String). Incoming text passed to onMessageAvailable is parsed and routed locally.
 * Subclasses implement start, stop and the string send, and call onMessageAvailable when text
 * arrives.
 */
package com.ixnotec.dragon.toolkit.remoting;

import android.os.Handler;

import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.json.JSONObject;

import org.json.JSONException;

public abstract class RemoteConnection extends Connection {

    private static final String JSON_KEY_TO = "to";
    private static final String JSON_KEY_FROM = "from";
    private static final String JSON_KEY_ID = "id";
    private static final String JSON_KEY_MSG = "msg";

    private final Handler _mainThreadHandler;

    public RemoteConnection(String name) {
        super(name);
        // An Android Handler built with no arguments binds to the Looper of the current thread.
        // This object must therefore be constructed on a thread with a Looper, and received
        // messages are processed on that thread.
        _mainThreadHandler = new Handler();
    }

    public abstract void start();

    public abstract void stop();

    @Override
    public boolean sendMessage(String to, String from, String id, JSONObject msg) {
        JSONObject envelope = new JSONObject();
        envelope.tryPut(JSON_KEY_TO, to);
        envelope.tryPut(JSON_KEY_FROM, from);
        envelope.tryPut(JSON_KEY_ID, id);
        envelope.tryPut(JSON_KEY_MSG, msg);
        sendMessage(envelope.toString());
        // Reports success as soon as the envelope is handed to the transport; delivery on the far
        // side is not checked.
        return true;
    }

    private void onMessageReceived(JSONObject envelope) {
        // super is used so the message goes through the base routing to local services and
        // neighbours. The overridden method would instead wrap it again and send it back out over
        // this link.
        super.sendMessage(envelope.optString(JSON_KEY_TO),
                envelope.optString(JSON_KEY_FROM),
                envelope.optString(JSON_KEY_ID),
                new JSONObject(envelope.optJSONObject(JSON_KEY_MSG)));
    }

    protected abstract void sendMessage(String message);

    protected final void onMessageAvailable(final String message) {
        _mainThreadHandler.post(new Runnable() {

            @Override
            public void run() {
                try {
                    // Text that is not valid JSON is logged and dropped, and nothing is reported
                    // back to the sender.
                    onMessageReceived(new JSONObject(message));
                } catch (JSONException e) {
                    Logger.error(RemoteConnection.this, "Error parsing JSON", e);
                }
            }
        });
    }

}
