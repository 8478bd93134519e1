/*
 * Builds the string map that each request sends. It holds product and channel ids from the SDK
 * singleton, the device id and version code from the app, and the session token when a user
 * session exists, followed by the caller's parameters.
 */
package com.torrora.android.sdk.api;

import android.content.Context;

import com.torrora.android.sdk.QuickGameSDKImpl;
import com.torrora.android.sdk.model.UserSession;
import com.torrora.android.sdk.service.GameSdkManager;
import com.torrora.android.sdk.utils.AppUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 每个请求都带上产品、渠道、设备、版本和当前用户的token
 */
public class RequestBuilder {

    public static Map<String, String> build(Context context, Map<String, Object> params) {
        Map<String, String> request = new HashMap<String, String>();
        request.put("productId", QuickGameSDKImpl.getInstance().getProductId());
        request.put("channelId", QuickGameSDKImpl.getInstance().getChannelId());
        request.put("deviceId", AppUtils.getUid(context));
        request.put("versionCode", String.valueOf(AppUtils.getVersionCode(context)));
        UserSession session = GameSdkManager.getInstance().getUserSession();
        // With no session the token key is left out, not sent empty.
        if (session != null) {
            request.put("token", session.getToken());
        }
        if (params != null) {
            // Caller values go in last, so a key such as productId in params replaces the common
            // one; null values are skipped and others go through String.valueOf, so 5 becomes "5".
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                if (entry.getValue() != null) {
                    request.put(entry.getKey(), String.valueOf(entry.getValue()));
                }
            }
        }
        return request;
    }
}
