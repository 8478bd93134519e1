/*
 * Wraps android.util.Log: a null message is logged as "null", and exceptions are logged with their
 * stack trace.
 */
package com.torrora.android.sdk.utils.log;

import android.util.Log;

public class QGLog {

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void LogException(Exception e) {
        Log.e("qg.exception", Log.getStackTraceString(e));
    }
}
