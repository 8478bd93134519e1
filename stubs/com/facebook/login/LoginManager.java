// Stand-in for Facebook Login (a sign-in service that cannot be had here): logIn opens the stand-in's
// sign-in screen for a result, and onActivityResult hands its outcome to the registered callback.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.facebook.FacebookActivity;

public class LoginManager {
    public static final int REQUEST_CODE = 64206;

    private static final LoginManager instance = new LoginManager();

    private LoginCallback callback;

    public interface LoginCallback {
        void onSuccess(String userId, String accessToken);

        void onCancel();

        void onError(String message);
    }

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(LoginCallback callback) {
        this.callback = callback;
    }

    public void logIn(Activity activity) {
        activity.startActivityForResult(new Intent(activity, FacebookActivity.class), REQUEST_CODE);
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE || callback == null) {
            return false;
        }
        if (resultCode != Activity.RESULT_OK) {
            callback.onCancel();
        } else if (data == null || TextUtils.isEmpty(data.getStringExtra(FacebookActivity.EXTRA_TOKEN))) {
            callback.onError("Facebook login failed");
        } else {
            callback.onSuccess(data.getStringExtra(FacebookActivity.EXTRA_USER_ID), data.getStringExtra(FacebookActivity.EXTRA_TOKEN));
        }
        return true;
    }
}
