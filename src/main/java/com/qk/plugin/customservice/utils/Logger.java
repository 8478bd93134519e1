/*
 * Passes error messages straight to Android's error log.
 */
package com.qk.plugin.customservice.utils;

import android.util.Log;

public class Logger {

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
