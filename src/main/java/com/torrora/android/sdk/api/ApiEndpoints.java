/*
 * Maps each SDK operation to a server path and hands the caller's parameter map, unchanged here,
 * to the shared ApiClient, which does the address failover. Every method except send returns the
 * JSONObject from requestWithFailover: the server's reply, or an object with result false and an
 * error message when no address answered. send calls a different HttpRequest.request overload
 * directly and so skips failover.
 */
package com.torrora.android.sdk.api;

import java.util.Map;

import org.json.JSONObject;

/**
 * All members are static and keep no state, so they are called without an instance.
 */
public class ApiEndpoints {

    /**
     * The path is joined to the current base address by plain concatenation, so it must start with
     * a slash, as every path here does.
     */
    public static JSONObject init(Map<String, String> paramsMap) {
        return ApiClient.getInstance().requestWithFailover("/v1/system/init", paramsMap);
    }

    public static JSONObject autoLogin(Map<String, String> paramsMap) {
        return ApiClient.getInstance().requestWithFailover("/v1/user/autoLogin", paramsMap);
    }

    public static JSONObject loginByName(Map<String, String> paramsMap) {
        return ApiClient.getInstance().requestWithFailover("/v1/user/loginByName", paramsMap);
    }

    public static JSONObject loginByOtherSdk(Map<String, String> paramsMap) {
        return ApiClient.getInstance().requestWithFailover("/v1/user/userLoginByOtherSdk", paramsMap);
    }

    /**
     * Paths fall under /v1/user, /v1/auth or /v1/system; that prefix is part of the URL sent, so
     * moving an endpoint between groups changes the server address it reaches.
     */
    public static JSONObject registerUser(Map<String, String> paramsMap) {
        return ApiClient.getInstance().requestWithFailover("/v1/user/registerUser", paramsMap);
    }

    public static JSONObject getUserInfo(Map<String, String> paramsMap) {
        return ApiClient.getInstance().requestWithFailover("/v1/auth/getUserInfo", paramsMap);
    }

    public static JSONObject bindMail(Map<String, String> paramsMap) {
        return ApiClient.getInstance().requestWithFailover("/v1/auth/bindMail", paramsMap);
    }

    public static JSONObject registerVisitor(Map<String, String> paramsMap) {
        return ApiClient.getInstance().requestWithFailover("/v1/user/registerVisitor", paramsMap);
    }

    public static JSONObject sendCodeByEmail(Map<String, String> paramsMap) {
        return ApiClient.getInstance().requestWithFailover("/v1/user/sendCodeByEmail", paramsMap);
    }

    public static JSONObject changePassword(Map<String, String> paramsMap) {
        return ApiClient.getInstance().requestWithFailover("/v1/auth/changePassword", paramsMap);
    }

    /**
     * Returns the boolean from HttpRequest.request with both strings passed as given; because it
     * bypasses ApiClient, no base address is prepended and no retry or address switching happens
     * at this level.
     */
    public static boolean send(String county, String url) {
        return HttpRequest.request(county, url);
    }

    public static JSONObject findPassByEmail(Map<String, String> paramsMap) {
        return ApiClient.getInstance().requestWithFailover("/v1/user/findPassByEmail", paramsMap);
    }

    public static JSONObject bindOtherSdk(Map<String, String> paramsMap) {
        return ApiClient.getInstance().requestWithFailover("/v1/auth/userBindOtherSdk", paramsMap);
    }

    public static JSONObject unbindOtherInfo(Map<String, String> paramsMap) {
        return ApiClient.getInstance().requestWithFailover("/v1/auth/unBindOtherInfo", paramsMap);
    }

    /**
     * Goes through the same failover loop as the others, so after a failed attempt the same
     * parameters are sent again, two or three times per address.
     */
    public static JSONObject createOrder(Map<String, String> paramsMap) {
        return ApiClient.getInstance().requestWithFailover("/v1/auth/createOrder", paramsMap);
    }

    public static JSONObject verifyGooglePlay(Map<String, String> paramsMap) {
        // The server path name differs from the method name, so search by path when matching
        // server logs.
        return ApiClient.getInstance().requestWithFailover("/v1/user/postGooglePlayVerify", paramsMap);
    }

    public static JSONObject getAgreement(Map<String, String> paramsMap) {
        return ApiClient.getInstance().requestWithFailover("/v1/system/getAgreement", paramsMap);
    }

    public static JSONObject userOnLine(Map<String, String> paramsMap) {
        return ApiClient.getInstance().requestWithFailover("/v1/auth/userOnLine", paramsMap);
    }

    public static JSONObject fbActInit(Map<String, String> paramsMap) {
        return ApiClient.getInstance().requestWithFailover("/v1/auth/fbActInit", paramsMap);
    }

    public static JSONObject fbLikeEvent(Map<String, String> paramsMap) {
        return ApiClient.getInstance().requestWithFailover("/v1/auth/fbLikeEvent", paramsMap);
    }

    public static JSONObject fbInviteEvent(Map<String, String> paramsMap) {
        return ApiClient.getInstance().requestWithFailover("/v1/auth/fbInviteEvent", paramsMap);
    }

    public static JSONObject fbShareEvent(Map<String, String> paramsMap) {
        return ApiClient.getInstance().requestWithFailover("/v1/auth/fbShareEvent", paramsMap);
    }

    public static JSONObject fbUserClaimEvent(Map<String, String> paramsMap) {
        return ApiClient.getInstance().requestWithFailover("/v1/auth/fbUserClaimEvent", paramsMap);
    }

    /**
     * As with every wrapper here, check the returned object's content rather than null, since the
     * failure case still yields an object.
     */
    public static JSONObject getOpenUrl(Map<String, String> paramsMap) {
        return ApiClient.getInstance().requestWithFailover("/v1/auth/getOpenUrl", paramsMap);
    }
}
