/*
 * Wraps an SDK call-log session event behind the toolkit SessionEvent interface. The event is kept
 * in one of two fields chosen by the newCop flag, and every call reads that same flag. Child
 * builders are returned as CalllogSessionEventBuilderImpl with the same flag, and equality and
 * hashing are delegated to the wrapped event.
 */
package com.ixnotec.dragon.toolkit.cloudservices;

import com.ixnotec.dragon.toolkit.core.calllog.SessionEvent;
import com.ixnotec.dragon.toolkit.core.calllog.SessionEventBuilder;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

import java.util.Map;

public class CalllogSessionEventImpl implements SessionEvent {

    private final boolean _newCop;

    private final com.ixnotec.nmsp.client.sdk.components.core.calllog.SessionEvent _sessionEvent1;

    private final com.ixnotec.nmsp.client.sdk.components.core.calllog.SessionEvent _sessionEvent2;

    /**
     * The cast fails with ClassCastException for an object that is not an SDK session event; null
     * is accepted.
     */
    public CalllogSessionEventImpl(final Object sessionEvent, final boolean newCop) {
        _newCop = newCop;
        if (!_newCop) {
            _sessionEvent1 = (com.ixnotec.nmsp.client.sdk.components.core.calllog.SessionEvent) sessionEvent;
            _sessionEvent2 = null;
        } else {
            _sessionEvent2 = (com.ixnotec.nmsp.client.sdk.components.core.calllog.SessionEvent) sessionEvent;
            _sessionEvent1 = null;
        }
    }

    /**
     * Returns whichever field the flag selects, which is null when the event was built around
     * null.
     */
    protected Object getSessionEvent() {
        return (_newCop ? _sessionEvent2 : _sessionEvent1);
    }

    @Override
    public SessionEventBuilder createChildEventBuilder(final String eventName) {
        Checker.checkArgForNull("eventName", eventName);

        // Without a wrapped event, no builder is made and null is returned.
        if ((_newCop ? _sessionEvent2 : _sessionEvent1) != null) {
            return new CalllogSessionEventBuilderImpl(
                    !_newCop ? _sessionEvent1.createChildEventBuilder(eventName)
                            : _sessionEvent2.createChildEventBuilder(eventName),
                    _newCop);
        } else {
            return null;
        }
    }

    @Override
    public SessionEventBuilder createChildEventBuilder(final String eventName, final String refErn) {
        Checker.checkArgForNull("eventName", eventName);

        if ((_newCop ? _sessionEvent2 : _sessionEvent1) != null) {
            return new CalllogSessionEventBuilderImpl(
                    !_newCop ? _sessionEvent1.createChildEventBuilder(eventName, refErn)
                            : _sessionEvent2.createChildEventBuilder(eventName, refErn),
                    _newCop);
        } else {
            return null;
        }
    }

    /**
     * Unlike the builder methods, the getters have no null guard and need a non-null wrapped
     * event.
     */
    @Override
    public String getId() {
        return (!_newCop ? _sessionEvent1.getId() : _sessionEvent2.getId());
    }

    @Override
    public String getName() {
        return (!_newCop ? _sessionEvent1.getName() : _sessionEvent2.getName());
    }

    @Override
    public Map<String, String> getRefIds() {
        return (!_newCop ? _sessionEvent1.getRefIds() : _sessionEvent2.getRefIds());
    }

    @Override
    public int hashCode() {
        final Object mySessionEvent = (_newCop ? _sessionEvent2 : _sessionEvent1);
        return (mySessionEvent == null) ? 0 : mySessionEvent.hashCode();
    }

    /**
     * equals and hashCode both depend only on the wrapped event.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof CalllogSessionEventImpl))
            return false;

        CalllogSessionEventImpl other = (CalllogSessionEventImpl) obj;

        // Each side picks its field by its own flag, but the comparison below reads the other
        // object's field for this object's flag. When the flags differ, that field is null, so the
        // result is false unless both wrapped events are null.
        final Object mySessionEvent = (_newCop ? _sessionEvent2 : _sessionEvent1);
        final Object otherSessionEvent = (other._newCop ? other._sessionEvent2 : other._sessionEvent1);

        if (mySessionEvent == null) {
            if (otherSessionEvent != null)
                return false;
        } else {
            if (!_newCop) {
                if (!_sessionEvent1.equals(other._sessionEvent1))
                    return false;
            } else {
                if (!_sessionEvent2.equals(other._sessionEvent2))
                    return false;
            }
        }

        return true;
    }
}
