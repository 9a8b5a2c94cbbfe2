// Stand-in for the NMSP client library's common OEM logging API (LogFactory and its Log).
package com.ixnotec.nmsp.client.sdk.common.oem.api;

import com.ixnotec.nmsp.client.sdk.oem.LogFactoryOEM;

/**
 * Hands out the platform's logs; the platform plug-in (LogFactoryOEM) decides how they write.
 */
public abstract class LogFactory {

    /**
     * A log for one class.
     */
    public interface Log {
        public void debug(String message);

        public void error(String message);
    }

    public static Log getLog(Class forClass) {
        return LogFactoryOEM.getLog(forClass);
    }
}
