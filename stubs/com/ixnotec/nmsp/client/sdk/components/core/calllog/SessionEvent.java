// Stand-in for the NMSP client library's call-log session event: a committed, named event with its values.
package com.ixnotec.nmsp.client.sdk.components.core.calllog;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SessionEvent {

    private final String _id;
    private final String _name;
    private final Map<String, String> _refIds;
    private final Map<String, Object> _values;
    private final List<String> _remoteEvents;
    private final SessionEventBuilder.CommitListener _commitListener;

    SessionEvent(String id, String name, Map<String, String> refIds, Map<String, Object> values,
            List<String> remoteEvents, SessionEventBuilder.CommitListener commitListener) {
        _id = id;
        _name = name;
        _refIds = Collections.unmodifiableMap(new LinkedHashMap<String, String>(refIds));
        _values = Collections.unmodifiableMap(values);
        _remoteEvents = Collections.unmodifiableList(remoteEvents);
        _commitListener = commitListener;
    }

    /** A builder for an event whose parent is this one. */
    public SessionEventBuilder createChildEventBuilder(String eventName) {
        return createChildEventBuilder(eventName, null);
    }

    public SessionEventBuilder createChildEventBuilder(String eventName, String refErn) {
        return new SessionEventBuilder(eventName, _id, refErn, _commitListener);
    }

    public String getId() {
        return _id;
    }

    public String getName() {
        return _name;
    }

    public Map<String, String> getRefIds() {
        return _refIds;
    }

    public Map<String, Object> getValues() {
        return _values;
    }

    public List<String> getRemoteEvents() {
        return _remoteEvents;
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof SessionEvent) && ((SessionEvent) o)._id.equals(_id);
    }

    @Override
    public int hashCode() {
        return _id.hashCode();
    }
}
