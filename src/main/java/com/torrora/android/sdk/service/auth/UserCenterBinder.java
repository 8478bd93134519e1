/*
 * Runs account operations for the logged-in user, fetching user info, binding and unbinding
 * third-party logins, and changing the password, and reports each result by broadcast. Every
 * public method hands a Runnable to service.runTask. getUserInfo checks the session before
 * queuing, while the others check it inside the runnable. Each reads the uid from GameSdkManager's
 * current session, calls an ApiEndpoints function through RequestBuilder.build and branches on the
 * response's result flag. Bind and unbind report with broadcastResult and a JSON payload, falling
 * back to {"id":0,"message":""}. User info and password changes report failures through
 * notifyError as a message string.
 */
package com.torrora.android.sdk.service.auth;

import android.content.Intent;
import android.os.Binder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.torrora.android.sdk.bean.QGUserData;
import com.torrora.android.sdk.api.ApiEndpoints;
import com.torrora.android.sdk.api.RequestBuilder;
import com.torrora.android.sdk.model.UserSession;
import com.torrora.android.sdk.service.QuickGameSdkService;
import com.torrora.android.sdk.service.GameSdkManager;
import com.torrora.android.sdk.utils.AppUtils;
import com.torrora.android.sdk.utils.SdkEnvironment;
import com.torrora.android.sdk.utils.log.QGLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserCenterBinder extends Binder {

    private QuickGameSdkService service;

    public UserCenterBinder(QuickGameSdkService service) {
        this.service = service;
    }

    /**
     * Refreshes the user info held by GameSdkManager. The session check runs in the calling code
     * before runTask, so a missing login is reported before anything is queued.
     */
    public void getUserInfo() {
        UserSession mSession = GameSdkManager.getInstance().getUserSession();
        if (mSession == null || mSession.getUserData() == null) {
            notifyError("com.torrora.android.sdk.GET_USERINFO_ERROR", null);
            return;
        }

        Runnable request = new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, Object> params = new HashMap<String, Object>();
                    // The session is read again when the runnable runs. If it has been cleared in
                    // between, the NullPointerException is caught and reported as
                    // GET_USERINFO_ERROR.
                    params.put("uid", GameSdkManager.getInstance().getUserSession().getUserData().getUid());
                    JSONObject json = ApiEndpoints.getUserInfo(RequestBuilder.build(service, params));
                    if (json.getBoolean("result")) {
                        JSONObject userInfo = json.getJSONObject("data");
                        // parseUserInfo receives the data object, and its boolean decides the
                        // outcome. The GET_USERINFO intent carries no extras, so listeners get no
                        // user data from the broadcast itself.
                        boolean parsed = GameSdkManager.getInstance().parseUserInfo(userInfo);
                        if (parsed) {
                            Intent intent = new Intent("com.torrora.android.sdk.GET_USERINFO");
                            // Success is sent through LocalBroadcastManager directly, while every
                            // error path here goes through service.broadcastError via notifyError.
                            LocalBroadcastManager.getInstance(service).sendBroadcast(intent);
                        } else {
                            QGLog.e("qg.usercenter.binder", "Parse User Info Error");
                            // A parse failure passes null, so the listener sees the generic error
                            // text and nothing from the response.
                            notifyError("com.torrora.android.sdk.GET_USERINFO_ERROR", null);
                        }
                    } else {
                        notifyError("com.torrora.android.sdk.GET_USERINFO_ERROR", json);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    notifyError("com.torrora.android.sdk.GET_USERINFO_ERROR", null);
                }
            }
        };
        service.runTask(request);
    }

    /**
     * Links a third-party account to the current user. On success, the data object (read as an
     * object, not an array) is the THIRD_LOGIN_BIND payload.
     */
    public void bindThirdLogin(final String userOpenId, final String otherAccountName, final String openType, final String access_token) {
        Runnable request = new Runnable() {
            @Override
            public void run() {
                // No session and no user data both produce the same {"id":0,"message":""} failure.
                // The first case returns early, and the second skips the request through the else
                // branch.
                if (GameSdkManager.getInstance().getUserSession() == null) {
                    JSONObject errorJson = new JSONObject();
                    try {
                        errorJson.put("id", 0);
                        errorJson.put("message", "");
                        service.broadcastResult("com.torrora.android.sdk.THIRD_LOGIN_BIND", false, errorJson.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                }
                UserSession mSession = GameSdkManager.getInstance().getUserSession();
                if (mSession.getUserData() == null) {
                    JSONObject errorJson = new JSONObject();
                    try {
                        errorJson.put("id", 0);
                        errorJson.put("message", "");
                        service.broadcastResult("com.torrora.android.sdk.THIRD_LOGIN_BIND", false, errorJson.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        Map<String, Object> params = new HashMap<String, Object>();
                        params.put("uid", mSession.getUserData().getUid());
                        params.put("userOpenId", userOpenId);
                        params.put("otherAccountName", otherAccountName);
                        params.put("openType", openType);
                        params.put("access_token", access_token);
                        JSONObject jsonObject = ApiEndpoints.bindOtherSdk(RequestBuilder.build(service, params));
                        boolean isSuccess = jsonObject.getBoolean("result");
                        Log.d("qg.usercenter.binder", jsonObject.toString());
                        if (isSuccess) {
                            // isSuccess is passed as the flag in both branches, so it is true here
                            // and false in the else. A missing data or error object throws and
                            // lands in the catch fallback.
                            service.broadcastResult("com.torrora.android.sdk.THIRD_LOGIN_BIND", isSuccess, jsonObject.getJSONObject("data").toString());
                        } else {
                            service.broadcastResult("com.torrora.android.sdk.THIRD_LOGIN_BIND", isSuccess, jsonObject.getJSONObject("error").toString());
                        }
                    } catch (Exception e) {
                        // Failures from the request, from getBoolean or from the field lookups all
                        // end here, with the same fallback payload as the no-session case.
                        JSONObject errorJson = new JSONObject();
                        try {
                            errorJson.put("id", 0);
                            errorJson.put("message", "");
                            service.broadcastResult("com.torrora.android.sdk.THIRD_LOGIN_BIND", false, errorJson.toString());
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                }
            }
        };
        service.runTask(request);
    }

    /**
     * Removes the third-party link identified by userOpenId and openType. Results follow
     * bindThirdLogin's payload pattern under THIRD_LOGIN_UNBIND.
     */
    public void unbindThirdLogin(final String userOpenId, final String openType) {
        Runnable request = new Runnable() {
            @Override
            public void run() {
                if (GameSdkManager.getInstance().getUserSession() == null) {
                    JSONObject errorJson = new JSONObject();
                    try {
                        errorJson.put("id", 0);
                        errorJson.put("message", "");
                        service.broadcastResult("com.torrora.android.sdk.THIRD_LOGIN_UNBIND", false, errorJson.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                }

                // Both guards return after broadcasting, so the request is built only when a
                // session with user data was present at these checks.
                if (GameSdkManager.getInstance().getUserSession().getUserData() == null) {
                    JSONObject errorJson = new JSONObject();
                    try {
                        errorJson.put("id", 0);
                        errorJson.put("message", "");
                        service.broadcastResult("com.torrora.android.sdk.THIRD_LOGIN_UNBIND", false, errorJson.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                }

                QGUserData userData = GameSdkManager.getInstance().getUserSession().getUserData();
                try {
                    Map<String, Object> params = new HashMap<String, Object>();
                    params.put("uid", userData.getUid());
                    params.put("userOpenId", userOpenId);
                    params.put("openType", openType);
                    JSONObject jsonObject = ApiEndpoints.unbindOtherInfo(RequestBuilder.build(service, params));
                    boolean isSuccess = jsonObject.getBoolean("result");
                    if (isSuccess) {
                        service.broadcastResult("com.torrora.android.sdk.THIRD_LOGIN_UNBIND", isSuccess, jsonObject.getJSONObject("data").toString());
                    } else {
                        service.broadcastResult("com.torrora.android.sdk.THIRD_LOGIN_UNBIND", isSuccess, jsonObject.getJSONObject("error").toString());
                    }
                } catch (Exception e) {
                    JSONObject errorJson = new JSONObject();
                    try {
                        errorJson.put("id", 0);
                        errorJson.put("message", "");
                        service.broadcastResult("com.torrora.android.sdk.THIRD_LOGIN_UNBIND", false, errorJson.toString());
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            }
        };
        service.runTask(request);
    }

    /**
     * Changes the password. Success calls broadcastResult with only the flag and no payload, and
     * failures go through notifyError, so the listener receives a message string.
     */
    public void modifyPassword(final String oldPassword, final String newPassword) {
        Runnable request = new Runnable() {
            @Override
            public void run() {
                if (GameSdkManager.getInstance().getUserSession() == null) {
                    notifyError("com.torrora.android.sdk.MODIYF_PASSWORD", null);
                    return;
                }
                QGUserData userData = GameSdkManager.getInstance().getUserSession().getUserData();
                if (userData == null) {
                    notifyError("com.torrora.android.sdk.MODIYF_PASSWORD", null);
                    return;
                }
                try {
                    Map<String, Object> params = new HashMap<String, Object>();
                    params.put("uid", userData.getUid());
                    // Both passwords pass through AppUtils.encrypt before being put in the map. An
                    // exception there is caught and reported as the generic MODIYF_PASSWORD error.
                    params.put("oldPassword", AppUtils.encrypt(oldPassword));
                    params.put("newPassword", AppUtils.encrypt(newPassword));
                    JSONObject jsonObject = ApiEndpoints.changePassword(RequestBuilder.build(service, params));
                    // A missing result field throws, so the listener gets the generic text and not
                    // the response's error message.
                    if (jsonObject.getBoolean("result")) {
                        service.broadcastResult("com.torrora.android.sdk.MODIYF_PASSWORD", true);
                    } else {
                        notifyError("com.torrora.android.sdk.MODIYF_PASSWORD", jsonObject);
                    }
                } catch (Exception e) {
                    notifyError("com.torrora.android.sdk.MODIYF_PASSWORD", null);
                }
            }
        };
        service.runTask(request);
    }


    /**
     * Broadcasts an error for the given action, using the message of the response's
     * error object or the default error text.
     *
     * @param code action of the broadcast.
     * @param json server response, or null.
     */
    private void notifyError(String code, JSONObject json) {
        // Example: {"result":false} has no error key, so message stays null and becomes the
        // generic text. {"error":{"message":"msg"}} broadcasts "msg". An error without a message
        // string throws JSONException and also yields the generic text.
        String message = null;
        if (json != null && json.has("error")) {
            try {
                message = json.getJSONObject("error").getString("message");
            } catch (JSONException e) {
                message = service.getString(SdkEnvironment.ErrorKeys.generic_error);
            }
        }
        message = TextUtils.isEmpty(message) ? service.getString(SdkEnvironment.ErrorKeys.generic_error) : message;
        service.broadcastError(code, message);
    }

}
