/*
 * Builds a small JSON text with the app's own versionName and versionCode from the package
 * manager; a failed lookup is thrown to the caller.
 */
package com.adsdk.core.internal.util;

import android.content.Context;
import android.content.pm.PackageInfo;

import org.json.JSONObject;

final class VersionInfo {
    static String fetch(Context context) throws Exception {
        PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        return new JSONObject().put("versionName", pi.versionName).put("versionCode", pi.versionCode).toString();
    }
}
