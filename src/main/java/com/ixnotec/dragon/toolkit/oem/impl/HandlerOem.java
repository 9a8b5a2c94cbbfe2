/*
 * Adapts an Android Handler to the toolkit's NMTHandler interface. It forwards post, postDelayed
 * and removeCallbacks to that handler and exposes it through getNativeHandler.
 */
package com.ixnotec.dragon.toolkit.oem.impl;

import android.os.Handler;
import android.os.Looper;

import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

public class HandlerOem implements NMTHandler {

    private final Handler _handler;

    /**
     * Binds to the looper of the constructing thread, as new Handler() does.
     */
    public HandlerOem() {
        this(false);
    }

    /**
     * The instanceof test is handed to Checker.checkState before the cast, so a wrong type is
     * reported through the checker instead of failing at the cast.
     */
    public HandlerOem(Object nativeHandler) {
        Checker.checkState(nativeHandler, nativeHandler instanceof Handler,
                "HandlerOem is expecting android.os.Handler in constructor");
        _handler = (Handler) nativeHandler;
    }

    public HandlerOem(boolean mainLooper) {
        if (mainLooper) {
            _handler = new Handler(Looper.getMainLooper());
        }
        else {
            _handler = new Handler();
        }
    }

    @Override
    public boolean post(Runnable r) {
        if (_handler != null) {
            return _handler.post(r);
        }
        return false;
    }

    @Override
    public boolean postDelayed(Runnable r, long delayMillis) {
        if (_handler != null) {
            return _handler.postDelayed(r, delayMillis);
        }
        return false;
    }

    @Override
    public void removeCallbacks(Runnable r) {
        if (_handler != null) {
            _handler.removeCallbacks(r);
        }
    }

    @Override
    public Object getNativeHandler() {
        return _handler;
    }

    @Override
    public boolean postToLooper(Runnable r) {
        r.run();
        return false;
    }
}
