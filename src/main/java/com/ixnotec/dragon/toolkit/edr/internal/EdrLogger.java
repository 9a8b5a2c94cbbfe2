/*
 * Forwards native log messages to the toolkit Logger. registerCallback installs this instance as
 * the native log listener and unregisterCallback passes null to clear it. Each message's integer
 * level is mapped onto the Logger method of the matching severity.
 */
package com.ixnotec.dragon.toolkit.edr.internal;

import com.ixnotec.dragon.toolkit.edr.internal.jni.EDRLogLevel;
import com.ixnotec.dragon.toolkit.edr.internal.jni.ILogListener;
import com.ixnotec.dragon.toolkit.edr.internal.jni.edr;
import com.ixnotec.dragon.toolkit.oem.api.Logger;

public class EdrLogger implements ILogListener {

    public void registerCallback() {
        edr.EDRRegisterLogCallback(this);
    }


    public void unregisterCallback() {
        edr.EDRRegisterLogCallback(null);
    }


    @Override
    public void log(String tag, int level, String message) {
        EDRLogLevel lvl = EDRLogLevel.intToEnum(level);
        // Messages tagged "S2" are forwarded with a null tag.
        if(tag.equals("S2"))
            tag = null;
        switch(lvl) {
            case EDRLOGLEVEL_TRACE:
                Logger.verbose(tag, message);
                break;
            case EDRLOGLEVEL_DEBUG:
                Logger.debug(tag, message);
                break;
            case EDRLOGLEVEL_INFO:
                Logger.info(tag, message);
                break;
            case EDRLOGLEVEL_WARNING:
                Logger.warn(tag, message);
                break;
            case EDRLOGLEVEL_ERROR:
                Logger.error(tag, message);
                break;
            // Logger has no separate fatal level here, so fatal messages go to error. Levels not
            // matched by any case fall into default and are dropped.
            case EDRLOGLEVEL_FATAL:
                Logger.error(tag, message);
                break;
            default:
                break;
        }
    }
}
