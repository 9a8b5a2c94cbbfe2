package com.ixnotec.dragon.toolkit.oem.impl;

import android.os.Looper;

import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;
import com.ixnotec.dragon.toolkit.oem.api.WorkerThread;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;
import com.ixnotec.dragon.toolkit.util.internal.AttachableHandler;

public class WorkerThreadOem implements WorkerThread {

    private final AttachableHandler _handler;
    private final Thread _thread;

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
        return new HandlerOem(_handler);
    }

    @Override
    public Thread getThread() {
        return _thread;
    }
}
