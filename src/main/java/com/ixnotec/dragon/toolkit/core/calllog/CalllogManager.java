package com.ixnotec.dragon.toolkit.core.calllog;

import com.ixnotec.dragon.toolkit.core.calllog.internal.Calllog;

/**
 * The application's access to the call log, once a cloud service is attached to it with
 * {@code CloudServices.activateCalllogManager(manager)}. Before that, nothing is logged.
 */
public class CalllogManager {

    /**
     * Receives the call-log data: the committed events, serialized.
     */
    public interface CalllogDataListener {
        void onCalllogDataGenerated(byte[] data);
    }

    /**
     * Null until attachCalllogImpl is called. Until then every method does nothing or returns
     * null.
     */
    private Calllog _calllog;

    /**
     * A later call replaces the call log. Listeners registered with the old one are not moved to
     * the new one.
     */
    public void attachCalllogImpl(Calllog calllog) {
        _calllog = calllog;
    }

    /**
     * @return A builder for an application event, or null while no call log is attached or call
     *         logging is off.
     */
    public SessionEventBuilder logAppEvent(String eventName, String refErn) {
        return _calllog == null ? null : _calllog.logAppEvent(eventName, refErn);
    }

    public void registerCalllogDataListener(CalllogDataListener listener) {
        // A listener registered before a call log is attached is dropped, not kept for later.
        if (_calllog != null) {
            _calllog.registerCalllogDataListener(listener);
        }
    }

    public void flushCallLogData() {
        if (_calllog != null) {
            _calllog.flushCallLogData();
        }
    }
}
