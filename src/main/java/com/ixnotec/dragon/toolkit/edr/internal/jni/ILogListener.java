/*
 * Receives log lines as a component name, an int level that EDRLogLevel.intToEnum can convert, and
 * a message.
 */
package com.ixnotec.dragon.toolkit.edr.internal.jni;

public interface ILogListener {
    void log(String component, int level, String message);
}
