/*
 * Reports activity-init, invite, like, share and claim events to the server and tells the app the
 * outcome through service broadcasts. Each of the five public methods wraps its work in a Runnable
 * handed to service.runTask, so the caller gets nothing back and learns the result only from a
 * broadcast. Every runnable builds a parameter map with the current session's uid plus its own
 * arguments, passes it through RequestBuilder.build to its ApiEndpoints call, and reads the
 * boolean result field. It then broadcasts under its own action string: the data array as text on
 * success, the server's error object on failure, and a fixed {"id":0,"message":""} object when
 * anything throws. The only shared state is the service reference set in the constructor.
 */
package com.torrora.android.sdk.service.auth;

import android.os.Binder;

import com.torrora.android.sdk.api.ApiEndpoints;
import com.torrora.android.sdk.api.RequestBuilder;
import com.torrora.android.sdk.service.QuickGameSdkService;
import com.torrora.android.sdk.service.GameSdkManager;
import com.torrora.android.sdk.utils.log.QGLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FacebookShareBinder extends Binder {

    /**
     * Serves as the context for RequestBuilder.build and as the target of every broadcast. Only
     * the constructor assigns it.
     */
    private QuickGameSdkService service;

    public FacebookShareBinder(final QuickGameSdkService service) {
        this.service = service;
    }

    /**
     * Sends serverInfo, roleInfo and the uid to the activity-init endpoint. Callers that need the
     * outcome must listen for the FB_ACT_INIT action, because the work happens only when
     * service.runTask executes the runnable.
     */
    public void initFbActivity(final String serverInfo, final String roleInfo) {
        Runnable request = new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, Object> params = new HashMap<String, Object>();
                    params.put("serverInfo", serverInfo);
                    params.put("roleInfo", roleInfo);
                    // The uid lookup chain sits inside the try. If there is no session or no user
                    // data, the NullPointerException lands in the catch below, and the caller gets
                    // the fallback failure broadcast instead of a crash.
                    params.put("uid", GameSdkManager.getInstance().getUserSession().getUserData().getUid());
                    JSONObject jsonObject = ApiEndpoints.fbActInit(RequestBuilder.build(service, params));
                    // getBoolean throws JSONException when result is missing, or is neither a
                    // boolean nor a "true"/"false" string. That case also ends in the fallback
                    // broadcast.
                    boolean isSuccess = jsonObject.getBoolean("result");
                    QGLog.d("qg.facebookshare.binder", "QGHttpHelper.fbActInit isSuccess = " + isSuccess);
                    if (isSuccess) {
                        // The success payload is data read as a JSONArray. If the server sends
                        // data as an object or leaves it out, getJSONArray throws and the failure
                        // fallback is broadcast instead, even though result was true.
                        service.broadcastResult("com.torrora.android.sdk.FB_ACT_INIT", true, jsonObject.getJSONArray("data").toString());
                    } else {
                        // On a false result, the server's error object is forwarded as text. A
                        // missing error field throws and likewise ends in the fallback.
                        service.broadcastResult("com.torrora.android.sdk.FB_ACT_INIT", false, jsonObject.getJSONObject("error").toString());
                    }
                } catch (Exception e) {
                    QGLog.LogException(e);
                    // The fallback has the same id/message shape as a server error, so listeners
                    // can parse both the same way. Id 0 and an empty message mark a failure that
                    // produced no server detail.
                    JSONObject errorJson = new JSONObject();
                    try {
                        errorJson.put("id", 0);
                        errorJson.put("message", "");
                        service.broadcastResult("com.torrora.android.sdk.FB_ACT_INIT", false, errorJson.toString());
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            }
        };
        // Only the runnable is passed on. When it runs, and on which thread, is up to
        // service.runTask.
        service.runTask(request);
    }

    /**
     * Reports an invite, passing totalUser through as the caller's string. It follows the same
     * request-and-broadcast flow as initFbActivity, under FB_INVITE_EVENT.
     */
    public void fbInviteEvent(final String serverInfo, final String roleInfo, final String totalUser) {
        Runnable request = new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, Object> params = new HashMap<String, Object>();
                    params.put("uid", GameSdkManager.getInstance().getUserSession().getUserData().getUid());
                    params.put("serverInfo", serverInfo);
                    params.put("roleInfo", roleInfo);
                    params.put("totalUser", totalUser);
                    JSONObject jsonObject = ApiEndpoints.fbInviteEvent(RequestBuilder.build(service, params));
                    boolean isSuccess = jsonObject.getBoolean("result");
                    QGLog.d("qg.facebookshare.binder", "QGHttpHelper.fbInviteEvent isSuccess = " + isSuccess);
                    if (isSuccess) {
                        service.broadcastResult("com.torrora.android.sdk.FB_INVITE_EVENT", true, jsonObject.getJSONArray("data").toString());
                    } else {
                        service.broadcastResult("com.torrora.android.sdk.FB_INVITE_EVENT", false, jsonObject.getJSONObject("error").toString());
                    }
                } catch (Exception e) {
                    QGLog.LogException(e);
                    JSONObject errorJson = new JSONObject();
                    try {
                        errorJson.put("id", 0);
                        errorJson.put("message", "");
                        service.broadcastResult("com.torrora.android.sdk.FB_INVITE_EVENT", false, errorJson.toString());
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            }
        };
        service.runTask(request);
    }

    /**
     * Reports a like. edgeType and fburl are forwarded unchanged, so null or empty values reach
     * RequestBuilder.build exactly as given.
     */
    public void fbLikeEvent(final String serverInfo, final String roleInfo, final String edgeType, final String fburl) {
        Runnable request = new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, Object> params = new HashMap<String, Object>();
                    params.put("uid", GameSdkManager.getInstance().getUserSession().getUserData().getUid());
                    params.put("serverInfo", serverInfo);
                    params.put("roleInfo", roleInfo);
                    params.put("edgeType", edgeType);
                    params.put("fburl", fburl);
                    JSONObject jsonObject = ApiEndpoints.fbLikeEvent(RequestBuilder.build(service, params));
                    boolean isSuccess = jsonObject.getBoolean("result");
                    QGLog.d("qg.facebookshare.binder", "QGHttpHelper.fbLikeEvent isSuccess = " + isSuccess);
                    if (isSuccess) {
                        service.broadcastResult("com.torrora.android.sdk.FB_LIKE_EVENT", true, jsonObject.getJSONArray("data").toString());
                    } else {
                        service.broadcastResult("com.torrora.android.sdk.FB_LIKE_EVENT", false, jsonObject.getJSONObject("error").toString());
                    }
                } catch (Exception e) {
                    QGLog.LogException(e);
                    JSONObject errorJson = new JSONObject();
                    try {
                        errorJson.put("id", 0);
                        errorJson.put("message", "");
                        service.broadcastResult("com.torrora.android.sdk.FB_LIKE_EVENT", false, errorJson.toString());
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            }
        };
        service.runTask(request);
    }

    /**
     * Reports a share, with fburl and shareStatus forwarded as given. The outcome is broadcast
     * under FB_SHARE_EVENT with the same success, failure and fallback payloads.
     */
    public void fbShareEvent(final String serverInfo, final String roleInfo, final String fburl, final String shareStatus) {
        Runnable request = new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, Object> params = new HashMap<String, Object>();
                    params.put("uid", GameSdkManager.getInstance().getUserSession().getUserData().getUid());
                    params.put("serverInfo", serverInfo);
                    params.put("roleInfo", roleInfo);
                    params.put("fburl", fburl);
                    params.put("shareStatus", shareStatus);
                    JSONObject jsonObject = ApiEndpoints.fbShareEvent(RequestBuilder.build(service, params));
                    boolean isSuccess = jsonObject.getBoolean("result");
                    QGLog.d("qg.facebookshare.binder", "QGHttpHelper.fbShareEvent isSuccess = " + isSuccess);
                    if (isSuccess) {
                        service.broadcastResult("com.torrora.android.sdk.FB_SHARE_EVENT", true, jsonObject.getJSONArray("data").toString());
                    } else {
                        service.broadcastResult("com.torrora.android.sdk.FB_SHARE_EVENT", false, jsonObject.getJSONObject("error").toString());
                    }
                } catch (Exception e) {
                    QGLog.LogException(e);
                    JSONObject errorJson = new JSONObject();
                    try {
                        errorJson.put("id", 0);
                        errorJson.put("message", "");
                        service.broadcastResult("com.torrora.android.sdk.FB_SHARE_EVENT", false, errorJson.toString());
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            }
        };
        service.runTask(request);
    }

    /**
     * Reports a claim for actId with claimStatus. As in the other four methods, a missing session
     * surfaces only as the fallback failure broadcast, here under FB_USER_CLAIM_EVENT.
     */
    public void fbUserClaimEvent(final String serverInfo, final String roleInfo, final String actId, final String claimStatus) {
        Runnable request = new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, Object> params = new HashMap<String, Object>();
                    params.put("uid", GameSdkManager.getInstance().getUserSession().getUserData().getUid());
                    params.put("serverInfo", serverInfo);
                    params.put("roleInfo", roleInfo);
                    params.put("actId", actId);
                    params.put("claimStatus", claimStatus);
                    JSONObject jsonObject = ApiEndpoints.fbUserClaimEvent(RequestBuilder.build(service, params));
                    boolean isSuccess = jsonObject.getBoolean("result");
                    QGLog.d("qg.facebookshare.binder", "QGHttpHelper.fbUserClaimEvent isSuccess = " + isSuccess);
                    if (isSuccess) {
                        service.broadcastResult("com.torrora.android.sdk.FB_USER_CLAIM_EVENT", true, jsonObject.getJSONArray("data").toString());
                    } else {
                        service.broadcastResult("com.torrora.android.sdk.FB_USER_CLAIM_EVENT", false, jsonObject.getJSONObject("error").toString());
                    }
                } catch (Exception e) {
                    QGLog.LogException(e);
                    JSONObject errorJson = new JSONObject();
                    try {
                        errorJson.put("id", 0);
                        errorJson.put("message", "");
                        service.broadcastResult("com.torrora.android.sdk.FB_USER_CLAIM_EVENT", false, errorJson.toString());
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            }
        };
        service.runTask(request);
    }
}
