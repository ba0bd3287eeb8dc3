/*
 * Writes messages to the Android log under one fixed tag, at info level through log or debug level
 * through debug.
 */
package com.lantavan.common.util;

import android.util.Log;

public class LogUtil {
    private static final String TAG = "lantavan";

    public static void log(String msg) {
        Log.i(TAG, msg);
    }

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }
}
