/*
 * Wraps the Facebook LoginManager: init registers a callback that maps success, cancel and error
 * onto the listener, startLogin begins the login, and handleActivityResult passes the activity
 * result through. setListener must be called before any callback fires, because the callbacks use
 * the listener without a null check.
 */
package com.torrora.android.sdk.thirdparty;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginManager;

/**
 * Facebook登录：成功时extra里也是Facebook用户id
 */
public class ThirdPartyLoginHelper {

    public final static String PLATFORM_FACEBOOK = "facebook";

    private ThirdPartyLoginListener listener;

    public void setListener(ThirdPartyLoginListener listener) {
        this.listener = listener;
    }

    public void init() {
        LoginManager.getInstance().registerCallback(new LoginManager.LoginCallback() {
            @Override
            public void onSuccess(String userId, String accessToken) {
                listener.onSuccess(PLATFORM_FACEBOOK, userId, accessToken, userId);
            }

            @Override
            public void onCancel() {
                listener.onCancel();
            }

            @Override
            public void onError(String message) {
                // Errors arrive only as a message through onMessage; the listener has no separate
                // failure callback.
                listener.onMessage(message);
            }
        });
    }

    public void startLogin(Activity activity) {
        LoginManager.getInstance().logIn(activity);
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        LoginManager.getInstance().onActivityResult(requestCode, resultCode, data);
    }
}
