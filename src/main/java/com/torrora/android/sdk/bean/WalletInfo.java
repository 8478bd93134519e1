/*
 * Immutable wallet target read from the JSON keys package and activity. WalletPayHelper uses the
 * pair as the explicit class name of its payment Intent.
 */
package com.torrora.android.sdk.bean;

import org.json.JSONObject;

/**
 * 小钱包：钱包应用的包名和支付界面
 */
public class WalletInfo {

    private final String packageName;
    private final String activity;

    public WalletInfo(JSONObject json) {
        packageName = json.optString("package");
        activity = json.optString("activity");
    }

    public String getPackageName() {
        return packageName;
    }

    public String getActivity() {
        return activity;
    }
}
