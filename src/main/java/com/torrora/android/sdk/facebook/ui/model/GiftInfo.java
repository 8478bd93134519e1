/*
 * Read-only view over one gift activity JSON object; each getter reads the JSON at call time.
 * Missing strings come back empty, and a missing status counts as 0.
 */
package com.torrora.android.sdk.facebook.ui.model;

import org.json.JSONObject;

/**
 * 服务器返回的一个Facebook礼包活动；status 0 未完成，1 可领取，2 已领取
 */
public class GiftInfo {

    private final JSONObject json;

    public GiftInfo(JSONObject json) {
        this.json = json;
    }

    public String getActId() {
        return json.optString("actId");
    }

    public String getType() {
        return json.optString("type");
    }

    public String getUrl() {
        return json.optString("url");
    }

    public String getTitle() {
        return json.optString("title");
    }

    public String getContent() {
        return json.optString("content");
    }

    public String getInviteCurrent() {
        return json.optString("inviteCurrent");
    }

    public String getInviteTotal() {
        return json.optString("inviteTotal");
    }

    /**
     * Example: title "Invite", current 2, total 5, status 1 gives "Invite 2/5 status 1".
     */
    public String getInviteInfo() {
        return getTitle() + " " + getInviteCurrent() + "/" + getInviteTotal() + " status " + json.optInt("status");
    }

    public String getLikeInfo() {
        return getTitle() + " status " + json.optInt("status");
    }

    /**
     * Both claim checks test the same status value 1; the gift type is not looked at.
     */
    public boolean canClaimInviteGift() {
        return json.optInt("status") == 1;
    }

    public boolean canClaimLikeGift() {
        return json.optInt("status") == 1;
    }
}
