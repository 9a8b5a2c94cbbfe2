/*
 * Implements TimerSystem with empty bodies: schedule and stop do nothing, cancel always returns
 * false, and the static terminate takes no action.
 */
package com.ixnotec.nmsp.client.sdk.oem;

import com.ixnotec.nmsp.client.sdk.common.oem.api.LogFactory;
import com.ixnotec.nmsp.client.sdk.common.oem.api.TimerSystem;

public class TimerSystemOEM implements TimerSystem
{
  private static final LogFactory.Log log = LogFactory.getLog(TimerSystemOEM.class);

  public TimerSystemOEM()
  {
  }
  public static void terminate()
  {
  }

  public void schedule(TimerSystemTask td, long delay)
  {
  }

  public boolean cancel(TimerSystemTask td)
  {
    return false;
  }

  @Override
  public void stop()
  {
  }

}
