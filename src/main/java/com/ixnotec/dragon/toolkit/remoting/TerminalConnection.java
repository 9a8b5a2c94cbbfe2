/*
 * A leaf connection that hosts services locally. Messages addressed to a hosted service name are
 * handed to that service, and everything else goes through the base Connection routing.
 */
package com.ixnotec.dragon.toolkit.remoting;

import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.json.JSONObject;

import java.util.HashMap;

public class TerminalConnection extends Connection {

    private final HashMap<String, Service> _services;

    public TerminalConnection(String name) {
        super(name);
        _services = new HashMap<String, Service>();
    }

    public void addService(Service service) {
        String serviceName = service.getName();
        // A duplicate, by instance or by name, is only logged. The existing entry is kept and no
        // announcement is made.
        if (_services.containsValue(service) || _services.containsKey(serviceName)) {
            Logger.error(this, "Service '" + serviceName + "' already added");
        } else {
            Logger.debug(this, "Adding service '" + serviceName + "'");
            _services.put(serviceName, service);
            // Passing this as the announcer excludes no neighbour, so every neighbour learns of
            // the service.
            onServiceConnected(serviceName, this);
        }
    }

    public void removeService(Service service) {
        String serviceName = service.getName();
        if (_services.remove(serviceName) == null) {
            Logger.warn(this, "Couldn't find service '" + serviceName + "' to remove");
        }
        // The disconnect is announced even when the service was not found.
        onServiceDisconnected(serviceName, this);
    }

    @Override
    public boolean sendMessage(String to, String from, String id, JSONObject msg) {
        if (_services.containsKey(to)) {
            _services.get(to).handleMessage(from, id, msg);
            return true;
        }

        return super.sendMessage(to, from, id, msg);
    }

}
