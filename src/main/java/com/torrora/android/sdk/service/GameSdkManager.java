/*
 * Process-wide singleton holding the logged-in session and product config in volatile fields, so a
 * write on one thread is seen by readers on others. parseUserInfo rebuilds the session from
 * user-center JSON while keeping the current token.
 */
package com.torrora.android.sdk.service;

import com.torrora.android.sdk.model.ProductInfo;
import com.torrora.android.sdk.model.UserSession;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 当前登录用户和产品配置
 */
public class GameSdkManager {

    private static final GameSdkManager instance = new GameSdkManager();

    private volatile UserSession userSession;

    private volatile ProductInfo productInfo;

    public static GameSdkManager getInstance() {
        return instance;
    }

    public UserSession getUserSession() {
        return userSession;
    }

    public void setUserSession(UserSession userSession) {
        this.userSession = userSession;
    }

    public ProductInfo getProductInfo() {
        return productInfo;
    }

    public void setProductInfo(ProductInfo productInfo) {
        this.productInfo = productInfo;
    }

    /**
     * 用户中心返回的用户信息替换当前用户的信息，token不变
     */
    public boolean parseUserInfo(JSONObject userInfo) {
        // Reading the field once into a local keeps a concurrent logout from nulling it between
        // the check and getToken.
        UserSession session = userSession;
        if (session == null) {
            return false;
        }
        try {
            // put writes the token into the caller's JSON object itself; a reply without userData
            // makes parse return null and leaves the old session in place.
            session = UserSession.parse(userInfo.put("token", session.getToken()).toString());
        } catch (JSONException e) {
            return false;
        }
        if (session == null) {
            return false;
        }
        userSession = session;
        return true;
    }
}
