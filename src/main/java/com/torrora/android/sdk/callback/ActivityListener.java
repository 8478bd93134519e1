/*
 * Reports a request code as granted or denied, and supplies the host object.
 */
package com.torrora.android.sdk.callback;

public interface ActivityListener {

    /**
     * 申请权限所在的Activity
     */
    Object getPermissionHost();

    void onPermissionGranted(int requestCode);

    void onPermissionDenied(int requestCode);
}
