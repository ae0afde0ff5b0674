/*
 * Sends messages to Android's log under the caller's tag. Two public switches, both false by
 * default and changeable at run time, gate log (enabled) and debug (debug). info and error always
 * print.
 */
package common.core.util;

import android.util.Log;

/**
 * The EPUB engine's log: debug output only when debug is on, errors always.
 */
public class Logger {
    public static final boolean DEBUG = false;
    public static boolean debug = DEBUG;
    public static boolean enabled = DEBUG;

    public static void log(String tag, String message) {
        // String.valueOf turns a null message into "null" so Log.d is never handed null.
        if (enabled) Log.d(tag, String.valueOf(message));
    }

    public static void debug(String tag, String message) {
        if (debug) Log.d(tag, String.valueOf(message));
    }

    public static void info(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void error(String tag, Throwable t) {
        // The throwable itself must not be null; only its message may be.
        Log.e(tag, String.valueOf(t.getMessage()), t);
    }

    public static void error(Throwable t) {
        error("epub", t);
    }
}
