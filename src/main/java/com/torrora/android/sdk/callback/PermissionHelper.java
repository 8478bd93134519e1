/*
 * Requests only the permissions not yet held and reports through the ActivityListener: at once
 * when nothing is missing, otherwise after the system dialog, whose result the caller must pass to
 * onRequestPermissionsResult with the same request code.
 */
package com.torrora.android.sdk.callback;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionHelper {

    public static void requestPermissions(ActivityListener listener, int requestCode, String... permissions) {
        // getPermissionHost must return an Activity, which is needed both for the check and for
        // the request.
        Activity host = (Activity) listener.getPermissionHost();
        List<String> missing = new ArrayList<String>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(host, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // With no permissions passed, or all held, the grant is reported without showing a dialog.
        if (missing.isEmpty()) {
            listener.onPermissionGranted(requestCode);
        } else {
            // Only the missing ones are asked for: with camera held and storage missing, only
            // storage is requested.
            ActivityCompat.requestPermissions(host, missing.toArray(new String[0]), requestCode);
        }
    }

    public static void onRequestPermissionsResult(ActivityListener listener, int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults.length == 0) { //请求被取消
            listener.onPermissionDenied(requestCode);
            return;
        }
        // One denial among the results makes the whole request denied; granted only when every one
        // is granted.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                listener.onPermissionDenied(requestCode);
                return;
            }
        }
        listener.onPermissionGranted(requestCode);
    }
}
