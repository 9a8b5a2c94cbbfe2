// Stand-in for the NMSP client library's Android log (LogOEM), writing to android.util.Log.
package com.ixnotec.nmsp.client.sdk.oem;

import android.util.Log;

import com.ixnotec.nmsp.client.sdk.common.oem.api.LogFactory;

/**
 * A log that writes to the Android log, tagged "NMSP" and prefixed with the class name.
 */
public class LogOEM implements LogFactory.Log {

    private static final String TAG = "NMSP";

    private final String _prefix;

    public LogOEM(Class forClass) {
        _prefix = (forClass == null) ? "" : forClass.getSimpleName() + ": ";
    }

    @Override
    public void debug(String message) {
        Log.d(TAG, _prefix + message);
    }

    @Override
    public void error(String message) {
        Log.e(TAG, _prefix + message);
    }
}
