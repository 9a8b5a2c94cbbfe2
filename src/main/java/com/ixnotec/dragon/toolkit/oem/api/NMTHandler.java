package com.ixnotec.dragon.toolkit.oem.api;

/**
 * A handler that runs Runnables on the thread it belongs to.
 */
public interface NMTHandler {

    /**
     * Queues r; returns false if it could not be queued.
     */
    public boolean post(Runnable r);

    /**
     * Queues r to run no sooner than delayMillis milliseconds from now.
     */
    public boolean postDelayed(Runnable r, long delayMillis);

    /**
     * Drops every queued post of r that has not run yet.
     */
    public void removeCallbacks(Runnable r);

    /**
     * Runs the Runnable on the handler's looper without queueing behind other work where the
     * implementation allows it.
     */
    public boolean postToLooper(Runnable r);

    /**
     * Returns the platform handler behind this one.
     */
    public Object getNativeHandler();
}
