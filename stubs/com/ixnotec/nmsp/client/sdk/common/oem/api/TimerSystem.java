// Stand-in for the NMSP client library's common OEM TimerSystem API.
package com.ixnotec.nmsp.client.sdk.common.oem.api;

/**
 * Runs tasks after a delay; implemented by the platform plug-in.
 */
public interface TimerSystem {

    /**
     * A task the timer runs.
     */
    public interface TimerSystemTask extends Runnable {
    }

    public void schedule(TimerSystemTask task, long delay);

    /**
     * Returns true if the task was scheduled and will no longer run.
     */
    public boolean cancel(TimerSystemTask task);

    public void stop();
}
