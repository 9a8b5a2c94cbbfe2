/*
 * Adapts an SDK call-log session event builder to the toolkit SessionEventBuilder interface. The
 * newCop flag given at construction picks which of two fields holds the wrapped builder. Every
 * method tests that same flag to choose the field, so the other field stays null for the object's
 * life. Put and createRemoteEvent calls forward to the wrapped builder and return this for
 * chaining. commit hands the SDK event back wrapped in CalllogSessionEventImpl with the same flag,
 * so child builders made from it follow the same path.
 */
package com.ixnotec.dragon.toolkit.cloudservices;

import com.ixnotec.dragon.toolkit.core.calllog.SessionEvent;
import com.ixnotec.dragon.toolkit.core.calllog.SessionEventBuilder;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;
import com.ixnotec.nmsp.client.sdk.components.core.calllog.SessionEventAlreadyCommittedException;

public class CalllogSessionEventBuilderImpl implements SessionEventBuilder {

    /**
     * Fixed at construction; true routes all calls through _builder2, false through _builder1.
     */
    private final boolean _newCop;

    private final com.ixnotec.nmsp.client.sdk.components.core.calllog.SessionEventBuilder _builder1;

    private final com.ixnotec.nmsp.client.sdk.components.core.calllog.SessionEventBuilder _builder2;

    /**
     * The argument is cast to the SDK builder type, so an object of another type fails here with
     * ClassCastException. A null argument is accepted; it makes every put a no-op and commit
     * return null.
     */
    public CalllogSessionEventBuilderImpl(final Object sessionEvent_builder, final boolean newCop) {
        _newCop = newCop;
        if (!_newCop) {
            _builder1 = (com.ixnotec.nmsp.client.sdk.components.core.calllog.SessionEventBuilder) sessionEvent_builder;
            _builder2 = null;
        } else {
            _builder2 = (com.ixnotec.nmsp.client.sdk.components.core.calllog.SessionEventBuilder) sessionEvent_builder;
            _builder1 = null;
        }
    }

    /**
     * Both the key and the byte array are checked before the wrapped builder is touched.
     */
    @Override
    public SessionEventBuilder putBinary(final String key, final byte[] value) {
        Checker.checkArgForNull("key", key);
        Checker.checkArgForNull("value", value);

        // With no wrapped builder, the arguments are still checked, nothing is stored, and this is
        // returned.
        if ((_newCop ? _builder2 : _builder1) != null) {
            try {
                if (!_newCop) {
                    _builder1.putBinary(key, value);
                } else {
                    _builder2.putBinary(key, value);
                }
            } catch (SessionEventAlreadyCommittedException e) {
                Logger.warn(this, "Cannot add value into committed event!");
                return null;
            }
        }
        return this;
    }

    @Override
    public SessionEventBuilder putBoolean(final String key, final boolean value) {
        // Only the key is checked here and in the other primitive puts, since a primitive value
        // cannot be null.
        Checker.checkArgForNull("key", key);

        if ((_newCop ? _builder2 : _builder1) != null) {
            try {
                if (!_newCop) {
                    _builder1.putBoolean(key, value);
                } else {
                    _builder2.putBoolean(key, value);
                }
            } catch (SessionEventAlreadyCommittedException e) {
                Logger.warn(this, "Cannot add value into committed event!");
                return null;
            }
        }

        return this;
    }

    @Override
    public SessionEventBuilder putFloat(final String key, final double value) {
        Checker.checkArgForNull("key", key);

        if ((_newCop ? _builder2 : _builder1) != null) {
            try {
                if (!_newCop) {
                    _builder1.putFloat(key, value);
                } else {
                    _builder2.putFloat(key, value);
                }
            } catch (SessionEventAlreadyCommittedException e) {
                Logger.warn(this, "Cannot add value into committed event!");
                return null;
            }
        }

        return this;
    }

    @Override
    public SessionEventBuilder putInteger(final String key, final int value) {
        Checker.checkArgForNull("key", key);

        if ((_newCop ? _builder2 : _builder1) != null) {
            try {
                if (!_newCop) {
                    _builder1.putInteger(key, value);
                } else {
                    _builder2.putInteger(key, value);
                }
            } catch (SessionEventAlreadyCommittedException e) {
                Logger.warn(this, "Cannot add value into committed event!");
                return null;
            }
        }

        return this;
    }

    @Override
    public SessionEventBuilder putLong(final String key, final long value) {
        Checker.checkArgForNull("key", key);

        if ((_newCop ? _builder2 : _builder1) != null) {
            try {
                if (!_newCop) {
                    _builder1.putLong(key, value);
                } else {
                    _builder2.putLong(key, value);
                }
            } catch (SessionEventAlreadyCommittedException e) {
                Logger.warn(this, "Cannot add value into committed event!");
                return null;
            }
        }

        return this;
    }

    @Override
    public SessionEventBuilder putString(final String key, final String value) {
        Checker.checkArgForNull("key", key);
        Checker.checkArgForNull("value", value);

        if ((_newCop ? _builder2 : _builder1) != null) {
            try {
                if (!_newCop) {
                    _builder1.putString(key, value);
                } else {
                    _builder2.putString(key, value);
                }
            } catch (SessionEventAlreadyCommittedException e) {
                Logger.warn(this, "Cannot add value into committed event!");
                return null;
            }
        }

        return this;
    }

    @Override
    public SessionEventBuilder createRemoteEvent(final String name) {
        // A null name is reported under the argument name eventName.
        Checker.checkArgForNull("eventName", name);

        if ((_newCop ? _builder2 : _builder1) != null) {
            try {
                if (!_newCop) {
                    _builder1.createRemoteEvent(name);
                } else {
                    _builder2.createRemoteEvent(name);
                }
            } catch (SessionEventAlreadyCommittedException e) {
                Logger.warn(this, "Cannot create remote event, event is already committed!");
                return null;
            }
        }

        return this;
    }

    @Override
    public SessionEvent commit() {

        // Stays null when there is no wrapped builder or the SDK commit returns null.
        SessionEvent event = null;

        if ((_newCop ? _builder2 : _builder1) != null) {
            Object _event = null;
            if (!_newCop) {
                _event = _builder1.commit();
            } else {
                _event = _builder2.commit();
            }
            if (_event != null) {
                // Passing _newCop keeps the wrapped event in the field that matches this builder's
                // path.
                event = new CalllogSessionEventImpl(_event, _newCop);
            }
        }

        return event;
    }
}
