/*
 * Parses the login response into token, user data and optional bind info. parse returns null
 * instead of throwing when the text is not JSON or lacks token or the userData object, and bind
 * info is null when absent.
 */
package com.torrora.android.sdk.model;

import com.torrora.android.sdk.bean.QGUserBindInfo;
import com.torrora.android.sdk.bean.QGUserData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录成功后服务器返回的数据：token、用户信息、绑定信息
 */
public class UserSession {

    private String token;
    private QGUserData userData;
    private QGUserBindInfo bindInfo;

    public static UserSession parse(String data) {
        try {
            JSONObject json = new JSONObject(data);
            UserSession session = new UserSession();
            session.token = json.getString("token");
            session.userData = new QGUserData(json.getJSONObject("userData"));
            JSONObject bind = json.optJSONObject("bindInfo");
            // The bind info's uid is left unset here, because QGUserBindInfo reads only email and
            // facebookId.
            session.bindInfo = bind == null ? null : new QGUserBindInfo(bind);
            return session;
        } catch (JSONException e) {
            return null;
        }
    }

    public String getToken() {
        return token;
    }

    public QGUserData getUserData() {
        return userData;
    }

    public QGUserBindInfo getBindInfo() {
        return bindInfo;
    }
}
