/*
 * Implements the timer interface with no behaviour: stop, terminate and schedule do nothing, so a
 * scheduled task never runs.
 */
package com.ixnotec.nmsp.client2.sdk.oem;

import com.ixnotec.nmsp.client2.sdk.common.oem.api.LogFactory;
import com.ixnotec.nmsp.client2.sdk.common.oem.api.TimerSystem;

public class TimerSystemOEM implements TimerSystem {
    private static final LogFactory.Log log = LogFactory.getLog(TimerSystemOEM.class);

    @Override
    public void stop() {
    }

    public static void terminate() {

    }

    @Override
    public void schedule(TimerSystemTask timerTask, long delay) {
    }

    @Override
    public boolean cancel(TimerSystemTask timerTask) {
        // Cancel always reports false, since schedule never registers a task.
        boolean result = false;
        return result;
    }
}
