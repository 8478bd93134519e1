/*
 * String constants shared by the utilities: the placeholder written for missing id parts, and the
 * preferences file and keys that cache the device id and IMEI.
 */
package com.qk.plugin.customservice.utils;

public class Constant {
    public static final String NULL_VALUE = "null";
    public static final String SHARED_PREFERENCES_FILE_NAME = "qk_cs_sdk";
    public static final String SHARED_PREFERENCES_KEY_DEVICE_ID = "qk_cs_sdk_device_id";
    public static final String SHARED_PREFERENCES_KEY_IMEI = "qk_cs_sdk_imei";
}
