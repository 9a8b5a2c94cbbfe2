package com.ixnotec.dragon.toolkit.core.calllog;

import java.util.Map;

/**
 * A committed call-log event. Child events are logged under it.
 */
public interface SessionEvent {

    /**
     * A child event with no external reference. It is logged under this committed event.
     */
    SessionEventBuilder createChildEventBuilder(String eventName);

    /**
     * @param refErn An external reference the child event carries.
     */
    SessionEventBuilder createChildEventBuilder(String eventName, String refErn);

    String getId();

    String getName();

    /** The ids the event refers to, such as its parent's. */
    Map<String, String> getRefIds();
}
