package com.ixnotec.dragon.toolkit.oem.api;

/**
 * A thread with its own message loop; work is posted to it through its handler.
 */
public interface WorkerThread {

    public void start();

    public void stop();

    /**
     * Runnables posted to this handler run on this worker's thread.
     */
    public NMTHandler getHandler();

    public Thread getThread();

    public void addRunnable(Runnable r);

    public void removeRunnable(Runnable r);
}
