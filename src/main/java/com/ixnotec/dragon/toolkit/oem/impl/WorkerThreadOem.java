/*
 * Runs a dedicated thread with its own Looper and hands out handlers that post work to it. The
 * constructor only creates the thread. start launches it and blocks until the thread has prepared
 * its looper and attached _handler. stop posts a task that quits that looper, so messages still
 * queued behind it are dropped. The handler is usable only after start returns.
 */
package com.ixnotec.dragon.toolkit.oem.impl;

import android.os.Looper;

import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;
import com.ixnotec.dragon.toolkit.oem.api.WorkerThread;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;
import com.ixnotec.dragon.toolkit.util.internal.AttachableHandler;

import java.util.concurrent.CountDownLatch;

public class WorkerThreadOem implements WorkerThread {

    private final AttachableHandler _handler;
    private final Thread _thread;
    /**
     * Counted down once by the worker thread after it attaches the handler; start waits on it.
     */
    private final CountDownLatch _attached = new CountDownLatch(1);

    public WorkerThreadOem() {
        this("com.ixnotec.dragon.toolkit.util.WorkerThread");
    }

    public WorkerThreadOem(String name) {
        Checker.checkStringArgForNullOrEmpty("threadName", name);
        _handler = new AttachableHandler();
        _thread = new Thread(new Runnable() {

            @Override
            public void run() {
                // Looper.prepare() gives this thread a message queue before the handler attaches to it.
                Looper.prepare();
                _handler.attachToCurrentThread();
                _attached.countDown();
                Looper.loop();
            }
        }, name);
    }

    @Override
    public void addRunnable(Runnable r) {

    }

    @Override
    public void removeRunnable(Runnable r) {

    }

    @Override
    public void start() {
        _thread.start();
        // Returns once the handler is attached, so that later posts and removals reach the looper.
        try {
            _attached.await();
        } catch (InterruptedException e) {
            // If interrupted, start returns early with the flag restored, possibly before the
            // handler is attached.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void stop() {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                // Quit the looper of the worker thread.
                Looper.myLooper().quit();
            }
        });
    }

    @Override
    public NMTHandler getHandler() {
        // Each call wraps the same attached handler in a new HandlerOem.
        return new HandlerOem(_handler);
    }

    @Override
    public Thread getThread() {
        return _thread;
    }
}
