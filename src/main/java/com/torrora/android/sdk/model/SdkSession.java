/*
 * Immutable pairing of a user session with an integer login type; neither value is checked, so a
 * null session can be stored.
 */
package com.torrora.android.sdk.model;

/**
 * 服务端的登录状态：当前用户和登录方式
 */
public class SdkSession {

    private final UserSession userSession;
    private final int loginType;

    public SdkSession(UserSession userSession, int loginType) {
        this.userSession = userSession;
        this.loginType = loginType;
    }

    public UserSession getUserSession() {
        return userSession;
    }

    public int getLoginType() {
        return loginType;
    }
}
