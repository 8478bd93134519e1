/*
 * Fetches the product configuration from the init endpoint and builds one object from it. request
 * waits for the endpoint's reply and returns null when the result flag is false or the JSON is
 * malformed, so callers must handle null. Each nested section is optional, and a missing object
 * leaves its getter returning null.
 */
package com.torrora.android.sdk.model;

import android.app.Activity;

import com.torrora.android.sdk.api.ApiEndpoints;
import com.torrora.android.sdk.api.RequestBuilder;
import com.torrora.android.sdk.bean.WalletInfo;
import com.torrora.android.sdk.utils.log.QGLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 初始化时服务器返回的产品配置
 */
public class ProductInfo {

    private String payWay;
    private String payFast;
    private UpdateInfo updateInfo;
    private WalletInfo walletInfo;
    private LogoInfo logoInfo;
    private OnlineService onlineService;

    public static ProductInfo request(Activity activity) {
        JSONObject rsp = ApiEndpoints.init(RequestBuilder.build(activity, null));
        try {
            // getBoolean throws JSONException when result is missing or not a boolean, and the
            // catch turns that into null; a false result logs the server's error text instead.
            if (!rsp.getBoolean("result")) {
                QGLog.e("qg.product", rsp.optString("error"));
                return null;
            }
            // data must be present as an object; every other field is read leniently, with payWay
            // and payFast defaulting to empty strings.
            JSONObject data = rsp.getJSONObject("data");
            ProductInfo info = new ProductInfo();
            info.payWay = data.optString("payWay");
            info.payFast = data.optString("payFast");
            JSONObject json = data.optJSONObject("updateInfo");
            info.updateInfo = json == null ? null : new UpdateInfo(json);
            json = data.optJSONObject("walletInfo");
            info.walletInfo = json == null ? null : new WalletInfo(json);
            json = data.optJSONObject("logoInfo");
            info.logoInfo = json == null ? null : new LogoInfo(json);
            json = data.optJSONObject("onlineService");
            // Only the enabled flag is kept; a section without it counts as disabled.
            info.onlineService = json == null ? null : new OnlineService(json.optBoolean("enabled"));
            return info;
        } catch (JSONException e) {
            QGLog.LogException(e);
            return null;
        }
    }

    public String getPayWay() {
        return payWay;
    }

    public String getPayFast() {
        return payFast;
    }

    public UpdateInfo getUpdateInfo() {
        return updateInfo;
    }

    public WalletInfo getWalletInfo() {
        return walletInfo;
    }

    public LogoInfo getLogoInfo() {
        return logoInfo;
    }

    public OnlineService getOnlineService() {
        return onlineService;
    }

    public static class OnlineService {
        private final boolean enabled;

        OnlineService(boolean enabled) {
            this.enabled = enabled;
        }

        public boolean isEnabled() {
            return enabled;
        }
    }
}
