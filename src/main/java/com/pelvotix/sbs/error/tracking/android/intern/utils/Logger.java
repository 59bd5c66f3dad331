/*
 * A thin wrapper over android.util.Log that puts every message under one tag, so all library
 * output can be filtered together; only the verbose, warning and error levels exist.
 */
package com.pelvotix.sbs.error.tracking.android.intern.utils;

import android.util.Log;

public final class Logger {

    private static final String TAG = "SBSErrorTracking";

    private Logger() {
        throw new IllegalAccessError();
    }

    public static void v(String message) {
        Log.v(TAG, message);
    }

    public static void w(String message) {
        Log.w(TAG, message);
    }

    public static void e(String message, Throwable throwable) {
        Log.e(TAG, message, throwable);
    }
}
