package com.ixnotec.dragon.toolkit.util.internal;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;

import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * A Handler that can be created before the thread it serves has a looper. Messages sent before
 * attachToCurrentThread() are kept and delivered, in order and with their delays, once the thread
 * attaches.
 */
public class AttachableHandler extends Handler {

    /**
     * Guards _pending and _pendingTimes, and the switch from keeping messages to sending them.
     */
    private final Object _sync = new Object();
    /**
     * Stays non-null until the handler attaches. A null list means the handler is attached. The
     * two lists hold matching entries at each index.
     */
    private ArrayList<Message> _pending = new ArrayList<Message>();
    private ArrayList<Long> _pendingTimes = new ArrayList<Long>();

    public AttachableHandler() {
        // Bound to the main looper until a thread attaches; nothing is queued there meanwhile.
        super(Looper.getMainLooper());
    }

    /**
     * Binds the handler to the looper of the calling thread (prepared with Looper.prepare()) and
     * sends the messages kept so far.
     */
    public void attachToCurrentThread() {
        final Looper looper = Looper.myLooper();
        // This fails before anything changes, so a thread without a looper leaves the handler
        // unattached.
        Checker.checkState(this, looper != null, "The current thread has no looper");
        synchronized (_sync) {
            // A second attach would find the lists already null, so it is refused here.
            Checker.checkState(this, _pending != null, "Already attached");
            // Sets the looper and queue fields of the base Handler by reflection, because Handler
            // has no public way to rebind them.
            setField("mLooper", looper);
            setField("mQueue", looper.getQueue());
            final ArrayList<Message> pending = _pending;
            final ArrayList<Long> times = _pendingTimes;
            _pending = null;
            _pendingTimes = null;
            for (int i = 0; i < pending.size(); i++) {
                // The kept messages go out while _sync is still held. A sender on another thread
                // waits for the lock, so its message reaches the queue only after the earlier
                // ones. Each message keeps its original uptime, so its delay counts from when it
                // was sent.
                super.sendMessageAtTime(pending.get(i), times.get(i));
            }
        }
    }

    @Override
    public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
        synchronized (_sync) {
            // sendMessage and sendMessageDelayed reach this method, so both are covered while the
            // handler is unattached.
            if (_pending != null) {
                _pending.add(msg);
                _pendingTimes.add(uptimeMillis);
                // Reports success for a message that is only kept for now.
                return true;
            }
        }
        return super.sendMessageAtTime(msg, uptimeMillis);
    }

    private void setField(String name, Object value) {
        try {
            Field field = Handler.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(this, value);
        } catch (Exception e) {
            throw new IllegalStateException("Unable to attach handler", e);
        }
    }
}
