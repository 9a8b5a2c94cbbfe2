package com.ixnotec.dragon.toolkit.core.calllog;

/**
 * Collects the values of a call-log event until it is committed. Each put returns this builder,
 * or null when the event is already committed.
 */
public interface SessionEventBuilder {

    SessionEventBuilder putBinary(String key, byte[] value);

    SessionEventBuilder putBoolean(String key, boolean value);

    SessionEventBuilder putFloat(String key, double value);

    SessionEventBuilder putInteger(String key, int value);

    SessionEventBuilder putLong(String key, long value);

    SessionEventBuilder putString(String key, String value);

    /** Asks the server to log an event of this name as part of this one. */
    SessionEventBuilder createRemoteEvent(String name);

    /**
     * After commit, every put returns null, so a call chained onto a put on a committed builder
     * throws NullPointerException.
     */
    SessionEvent commit();
}
