/*
 * Logo URL read from JSON, empty when absent; only this package constructs it.
 */
package com.torrora.android.sdk.model;

import org.json.JSONObject;

public class LogoInfo {

    private final String logoUrl;

    LogoInfo(JSONObject json) {
        logoUrl = json.optString("logoUrl");
    }

    public String getLogoUrl() {
        return logoUrl;
    }
}
