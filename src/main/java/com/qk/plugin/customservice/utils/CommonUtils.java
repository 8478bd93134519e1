/*
 * Reports the device model and the Android release string from Build.
 */
package com.qk.plugin.customservice.utils;

import android.os.Build;

public class CommonUtils {

    public static String getDeviceName() {
        return Build.MODEL;
    }

    public static String getDeviceOS() {
        return Build.VERSION.RELEASE;
    }
}
