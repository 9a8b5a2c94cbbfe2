// Stand-in for the NMSP client library's call-log event builder: collects values until commit().
package com.ixnotec.nmsp.client.sdk.components.core.calllog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class SessionEventBuilder {

    /** Told of each event when it is committed. */
    public interface CommitListener {
        void onCommitted(SessionEvent event);
    }

    private final String _name;
    private final Map<String, String> _refIds = new LinkedHashMap<String, String>();
    private final Map<String, Object> _values = new LinkedHashMap<String, Object>();
    private final List<String> _remoteEvents = new ArrayList<String>();
    private final CommitListener _commitListener;
    private SessionEvent _committed;

    /**
     * @param parentId The id of the parent event, or of the session root; may be null.
     * @param refErn An external reference of the event; may be null.
     */
    public SessionEventBuilder(String name, String parentId, String refErn, CommitListener commitListener) {
        _name = name;
        if (parentId != null) {
            _refIds.put("parent", parentId);
        }
        if (refErn != null) {
            _refIds.put("ref", refErn);
        }
        _commitListener = commitListener;
    }

    private void put(String key, Object value) throws SessionEventAlreadyCommittedException {
        if (_committed != null) {
            throw new SessionEventAlreadyCommittedException(_name);
        }
        _values.put(key, value);
    }

    public void putBinary(String key, byte[] value) throws SessionEventAlreadyCommittedException { put(key, value.clone()); }
    public void putBoolean(String key, boolean value) throws SessionEventAlreadyCommittedException { put(key, Boolean.valueOf(value)); }
    public void putFloat(String key, double value) throws SessionEventAlreadyCommittedException { put(key, Double.valueOf(value)); }
    public void putInteger(String key, int value) throws SessionEventAlreadyCommittedException { put(key, Integer.valueOf(value)); }
    public void putLong(String key, long value) throws SessionEventAlreadyCommittedException { put(key, Long.valueOf(value)); }
    public void putString(String key, String value) throws SessionEventAlreadyCommittedException { put(key, value); }

    /** Names an event the server is to log as part of this one. */
    public void createRemoteEvent(String name) throws SessionEventAlreadyCommittedException {
        if (_committed != null) {
            throw new SessionEventAlreadyCommittedException(_name);
        }
        _remoteEvents.add(name);
    }

    /** Commits the event; a second commit returns the same event. */
    public SessionEvent commit() {
        if (_committed == null) {
            _committed = new SessionEvent(UUID.randomUUID().toString(), _name, _refIds, _values, _remoteEvents,
                    _commitListener);
            if (_commitListener != null) {
                _commitListener.onCommitted(_committed);
            }
        }
        return _committed;
    }
}
