package com.ixnotec.dragon.toolkit.core.calllog.internal;

import com.ixnotec.dragon.toolkit.core.calllog.CalllogManager;
import com.ixnotec.dragon.toolkit.core.calllog.CalllogSender;
import com.ixnotec.dragon.toolkit.core.calllog.SessionEventBuilder;

/**
 * What a {@link CalllogManager} is attached to: the cloud services that log the events.
 */
public interface Calllog {

    /**
     * The listener hears, per call to send, whether that data was sent.
     */
    CalllogSender createCalllogSender(CalllogSender.SenderListener listener);

    /** The id of the session every application event is logged under. */
    String getCalllogRootParentId();

    /**
     * May return null while call logging is off. CalllogManager passes this result through
     * unchanged.
     */
    SessionEventBuilder logAppEvent(String eventName, String refErn);

    /** Hands the events committed since the last flush to the data listeners. */
    void flushCallLogData();

    void registerCalllogDataListener(CalllogManager.CalllogDataListener listener);
}
