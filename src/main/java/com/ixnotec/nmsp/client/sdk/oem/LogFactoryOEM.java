/*
 * Returns a new LogOEM bound to the given class on every getLog call.
 */
package com.ixnotec.nmsp.client.sdk.oem;

import com.ixnotec.nmsp.client.sdk.common.oem.api.LogFactory;

public class LogFactoryOEM extends LogFactory{

  
  public static Log getLog(Class forClass) {
    return new LogOEM(forClass);
  }

}
