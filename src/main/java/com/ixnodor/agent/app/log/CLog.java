package com.ixnodor.agent.app.log;

import android.util.Log;

/**
 * SDK log output. Debug and info lines are written only in debug mode; warnings and errors always.
 */
public class CLog {
    /**
     * Off until setDebug(true) is called; ConfManager.debug is a separate flag.
     */
    private static boolean debug = false;

    public static void setDebug(boolean isDebug) {
        debug = isDebug;
    }

    public static void d(String tag, String msg) {
        if (debug) {
            Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (debug) {
            Log.i(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
