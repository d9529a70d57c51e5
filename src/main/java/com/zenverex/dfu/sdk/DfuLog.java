/*
 * Static logging helpers that pass a tag, a message and an optional throwable to the matching
 * android.util.Log level. They do so only while the shared debugEnabled flag is true. With the
 * default false, every call returns without output.
 */
package com.zenverex.dfu.sdk;

import android.util.Log;

/**
 * General log methods; output only while debugEnabled is set.
 *
 */
public class DfuLog {

    /**
     * Public and static, so a single assignment switches logging on or off for every caller in the
     * SDK.
     */
    public static boolean debugEnabled = false;

    public static void logVerbose(String tag, String msg) {
        if (debugEnabled) {
            Log.v(tag, msg);
        }
    }

    public static void logVerbose(String tag, String msg, Throwable tr) {
        if (debugEnabled) {
            Log.v(tag, msg, tr);
        }
    }


    public static void logDebug(String tag, String msg) {
        if (debugEnabled) {
            Log.d(tag, msg);
        }
    }

    public static void logDebug(String tag, String msg, Throwable tr) {
        if (debugEnabled) {

            Log.d(tag, msg, tr);
        }
    }


    public static void logInfo(String tag, String msg) {
        if (debugEnabled) {
            Log.i(tag, msg);
        }
    }

    public static void logInfo(String tag, String msg, Throwable tr) {
        if (debugEnabled) {
            Log.i(tag, msg, tr);
        }
    }


    public static void logWarn(String tag, String msg) {
        if (debugEnabled) {
            Log.w(tag, msg);
        }
    }

    public static void logWarn(String tag, String msg, Throwable tr) {
        if (debugEnabled) {
            Log.w(tag, msg, tr);
        }
    }


    public static void logError(String tag, String msg) {
        if (debugEnabled) {
            Log.e(tag, msg);
        }
    }

    public static void logError(String tag, String msg, Throwable tr) {
        if (debugEnabled) {
            Log.e(tag, msg, tr);
        }
    }
}
