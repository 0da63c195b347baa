/*
 * Writes the library's log lines through android.util.Log. One static level decides what is
 * written: 0, the default, writes everything, and a higher level drops the lower kinds.
 */
package com.pellalix.device;

import android.util.Log;

public class Logger {
    private static int level = 0;

    public static int getLevel() {
        return level;
    }

    public static void debug(String tag, String msg) {
        if (level <= 0) Log.d(tag, msg);
    }

    public static void track(String tag, String msg) {
        if (level <= 0) Log.v(tag, msg);
    }

    public static void info(String tag, String msg) {
        if (level <= 1) Log.i(tag, msg);
    }

    public static void error(String tag, String msg) {
        if (level <= 2) Log.e(tag, msg);
    }
}
