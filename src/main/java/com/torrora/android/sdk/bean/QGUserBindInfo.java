/*
 * Holds the email and Facebook id bound to a user, read from JSON. The uid is never read from JSON
 * and stays null until setUid is called.
 */
package com.torrora.android.sdk.bean;

import org.json.JSONObject;

public class QGUserBindInfo {

    private String uid;
    private String email = "";
    private String facebookId = "";

    public QGUserBindInfo() {
    }

    /**
     * Overwrites the empty defaults; optString gives an empty string for a missing key instead of
     * throwing.
     */
    public QGUserBindInfo(JSONObject json) {
        email = json.optString("email");
        facebookId = json.optString("facebookId");
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public String getFacebookId() {
        return facebookId;
    }
}
