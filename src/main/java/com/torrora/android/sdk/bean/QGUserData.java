/*
 * Immutable user record read once from JSON: uid, user name and guest flag. Missing keys give an
 * empty string or false rather than an exception.
 */
package com.torrora.android.sdk.bean;

import org.json.JSONObject;

public class QGUserData {

    private final String uid;
    private final String userName;
    private final boolean guest;

    public QGUserData(JSONObject json) {
        uid = json.optString("uid");
        userName = json.optString("userName");
        guest = json.optBoolean("isGuest");
    }

    public String getUid() {
        return uid;
    }

    public String getUserName() {
        return userName;
    }

    public boolean isGuest() {
        return guest;
    }
}
