/*
 * Static wrappers over android.util.Log at debug, info, verbose and error levels; logTrace and the
 * one-argument logVerbose use the fixed "firesdklib" tag, and the others take the caller's tag.
 */
package com.inter.firesdklib.util;

import android.util.Log;

/**
 * SDK logging onto android.util.Log. Calls without a tag use "firesdklib".
 */
public class StatLog {

    private static final String TAG = "firesdklib";

    public static void logTrace(String msg) {
        Log.d(TAG, msg);
    }

    public static void logInfo(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void logVerbose(String msg) {
        Log.v(TAG, msg);
    }

    public static void logVerbose(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void logError(String tag, String msg) {
        Log.e(tag, msg);
    }
}
