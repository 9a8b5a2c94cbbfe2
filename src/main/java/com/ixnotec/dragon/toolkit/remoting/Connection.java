/*
 * Routing node in a graph of named connections. Each node keeps its neighbours by name, and a
 * table mapping each service name to the neighbour that announced it. Service announcements flood
 * outward: each node records the sender and passes itself on as the route. sendMessage follows
 * those recorded routes before falling back to asking every neighbour.
 */
package com.ixnotec.dragon.toolkit.remoting;

import com.ixnotec.dragon.toolkit.oem.api.json.JSONObject;

import java.util.HashMap;

public abstract class Connection {

    private final String _name;
    /**
     * Keyed by connection name, so adding a second connection with the same name replaces the
     * first. Removal is also done by name.
     */
    private final HashMap<String, Connection> _connections;
    /**
     * Maps a service name to the neighbour through which that service was announced.
     */
    private final HashMap<String, Connection> _services;

    public Connection(String name) {
        _name = name;
        _connections = new HashMap<String, Connection>();
        _services = new HashMap<String, Connection>();
    }

    public String getName() {
        return _name;
    }

    public void addConnection(Connection connection) {
        _connections.put(connection.getName(), connection);
    }

    public void removeConnection(Connection connection) {
        _connections.remove(connection.getName());
    }

    public void onServiceConnected(String serviceName, Connection connection) {
        _services.put(serviceName, connection);
        for (Connection connectionToNotify : _connections.values()) {
            // The announcer is skipped so the notice is not sent straight back to it. Each other
            // neighbour records this node as its route to the service.
            if (connectionToNotify != connection) {
                connectionToNotify.onServiceConnected(serviceName, this);
            }
        }
    }

    public void onServiceDisconnected(String serviceName, Connection connection) {
        // The entry is removed by name only, whichever connection had been recorded for it.
        _services.remove(serviceName);
        for (Connection connectionToNotify : _connections.values()) {
            if (connectionToNotify != connection) {
                connectionToNotify.onServiceDisconnected(serviceName, this);
            }
        }
    }

    public boolean sendMessage(String to, String from, String id, JSONObject msg) {
        // The neighbour that announced the service gets it first; otherwise neighbours are tried
        // in map order and the first one that accepts wins; false means nobody delivered it.
        Connection serviceConnection = _services.get(to);
        if (serviceConnection != null && serviceConnection.sendMessage(to, from, id, msg)) {
            return true;
        }
        for (Connection connection : _connections.values()) {
            if (connection.sendMessage(to, from, id, msg)) {
                return true;
            }
        }
        return false;
    }

}
