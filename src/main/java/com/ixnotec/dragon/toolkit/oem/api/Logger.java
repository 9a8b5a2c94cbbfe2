/*
 * Static logging facade: each method forwards its arguments unchanged to the LoggerOem method of
 * the same name and level. Callers pass themselves as the first argument, as FileManager does with
 * this, so the output can name the source.
 */
package com.ixnotec.dragon.toolkit.oem.api;

import com.ixnotec.dragon.toolkit.oem.impl.LoggerOem;

/**
 * This class aggregates methods to log messages in the NMT logging output.
 */
public final class Logger {

    public static void verbose(Object o, String s) {
        LoggerOem.verbose(o, s);
    }

    public static void debug(Object o, String s) {
        LoggerOem.debug(o, s);
    }

    public static void info(Object o, String s) {
        LoggerOem.info(o, s);
    }

    public static void warn(Object o, String s) {
        LoggerOem.warn(o, s);
    }

    public static void error(Object o, String s) {
        LoggerOem.error(o, s);
    }

    /**
     * The Throwable overloads of error and fatal pass the exception along with the message.
     */
    public static void error(Object o, String s, Throwable t) {
        LoggerOem.error(o, s, t);
    }

    public static void fatal(Object o, String s) {
        LoggerOem.fatal(o, s);
    }

    public static void fatal(Object o, String s, Throwable t) {
        LoggerOem.fatal(o, s, t);
    }
}
