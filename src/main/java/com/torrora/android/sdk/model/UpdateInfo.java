/*
 * Immutable details of a newer version read from JSON; missing keys give versionCode 0, empty
 * strings and forceUpdate false instead of throwing.
 */
package com.torrora.android.sdk.model;

import org.json.JSONObject;

/**
 * 服务器上的新版本：版本号、版本名、是否强制更新和下载地址
 */
public class UpdateInfo {

    private final int versionCode;
    private final String name;
    private final boolean forceUpdate;
    private final String downloadUrl;

    UpdateInfo(JSONObject json) {
        versionCode = json.optInt("versionCode");
        name = json.optString("versionName");
        forceUpdate = json.optBoolean("forceUpdate");
        downloadUrl = json.optString("downloadUrl");
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getName() {
        return name;
    }

    public boolean isForceUpdate() {
        return forceUpdate;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }
}
