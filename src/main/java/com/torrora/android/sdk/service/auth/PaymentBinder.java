/*
 * Creates payment orders and verifies purchase data and signatures against the server, reporting
 * outcomes through service broadcasts. Each of the three public methods queues a Runnable through
 * service.runTask. Inside, it first checks that a session with user data exists, then builds a
 * parameter map, calls an ApiEndpoints function through RequestBuilder.build and tests the result
 * flag. A true result broadcasts the whole response text with broadcastData. Anything else goes
 * through notifyError, which turns the response, or null, into a message for broadcastError.
 */
package com.torrora.android.sdk.service.auth;

import android.os.Binder;
import android.text.TextUtils;
import android.util.Log;

import com.torrora.android.sdk.bean.QGOrderInfo;
import com.torrora.android.sdk.bean.QGRoleInfo;
import com.torrora.android.sdk.bean.QGUserData;
import com.torrora.android.sdk.api.ApiEndpoints;
import com.torrora.android.sdk.api.RequestBuilder;
import com.torrora.android.sdk.model.UserSession;
import com.torrora.android.sdk.service.QuickGameSdkService;
import com.torrora.android.sdk.service.GameSdkManager;
import com.torrora.android.sdk.utils.SdkEnvironment;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentBinder extends Binder {

    /**
     * Serves as the context for request building, the source of the generic error string in
     * notifyError, and the target of all broadcasts.
     */
    private QuickGameSdkService service;

    public PaymentBinder(QuickGameSdkService service) {
        this.service = service;
    }

    /**
     * Creates an order from orderInfo and roleInfo for the logged-in user. On success, the full
     * response is broadcast under PAY_ORDER, not just a data field.
     */
    public void payOrder(final QGOrderInfo orderInfo, final QGRoleInfo roleInfo) {
        Runnable request = new Runnable() {
            @Override
            public void run() {
                UserSession session = GameSdkManager.getInstance().getUserSession();
                // The session is checked before the try, so a missing login is reported with the
                // generic error text without relying on a caught exception.
                if (session == null || session.getUserData() == null) {
                    notifyError("com.torrora.android.sdk.PAY_ORDER", (JSONObject) null);
                    return;
                }
                try {
                    QGUserData userData = GameSdkManager.getInstance().getUserSession().getUserData();
                    Log.d("QGPaymentBinder", "userData.getUid() = " + userData.getUid());
                    Map<String, Object> params = new HashMap<String, Object>();
                    params.put("uid", userData.getUid());
                    // orderInfo and roleInfo are dereferenced inside the try. A null argument
                    // throws NullPointerException and ends in the generic PAY_ORDER error.
                    params.put("payType", orderInfo.getPayType());
                    params.put("orderSubject", orderInfo.getOrderSubject());
                    params.put("productOrderNo", orderInfo.getProductOrderId());
                    params.put("extrasParams", orderInfo.getExtrasParams());
                    params.put("serverName", roleInfo.getServerName());
                    params.put("roleName", roleInfo.getRoleName());
                    params.put("roleLevel", roleInfo.getRoleLevel());
                    params.put("goodsId", orderInfo.getGoodsId());
                    JSONObject jsonObject = ApiEndpoints.createOrder(RequestBuilder.build(service, params));
                    if (jsonObject.has("result"))
                        Log.d("QGPaymentBinder", jsonObject.getBoolean("result") + "");
                    // has is checked before getBoolean, so a response without result reaches
                    // notifyError with the response itself. A server error message in it can then
                    // still reach the listener.
                    if (jsonObject.has("result") && jsonObject.getBoolean("result")) {
                        service.broadcastData("com.torrora.android.sdk.PAY_ORDER", jsonObject.toString());
                    } else {
                        notifyError("com.torrora.android.sdk.PAY_ORDER", jsonObject);
                    }
                } catch (Exception e) {
                    notifyError("com.torrora.android.sdk.PAY_ORDER", (JSONObject) null);
                }
            }
        };
        service.runTask(request);
    }

    /**
     * Sends the purchase data and signature for verification. On success, the full response is
     * broadcast under VERIFY_GOOGLE_PLAY.
     */
    public void verifyGooglePlay(final String purchaseData, final String signature) {
        Runnable request = new Runnable() {
            @Override
            public void run() {
                UserSession session = GameSdkManager.getInstance().getUserSession();
                if (session == null || session.getUserData() == null) {
                    notifyError("com.torrora.android.sdk.PAY_ORDER", (JSONObject) null);
                    return;
                }
                try {
                    Map<String, Object> params = new HashMap<String, Object>();
                    params.put("signature", signature);
                    params.put("purchaseData", purchaseData);
                    JSONObject jsonObject = ApiEndpoints.verifyGooglePlay(RequestBuilder.build(service, params));
                    if (jsonObject.has("result") && jsonObject.getBoolean("result")) {
                        service.broadcastData("com.torrora.android.sdk.VERIFY_GOOGLE_PLAY", jsonObject.toString());
                    } else {
                        notifyError("com.torrora.android.sdk.VERIFY_GOOGLE_PLAY", jsonObject);
                    }
                } catch (Exception e) {
                    notifyError("com.torrora.android.sdk.VERIFY_GOOGLE_PLAY", (JSONObject) null);
                }
            }
        };
        service.runTask(request);
    }

    /**
     * Sends the same request as verifyGooglePlay. The only difference is the action string used
     * for the success and failure broadcasts after the session check, VERIFY_GOOGLE_PLAY_ON_START.
     */
    public void verifyGooglePlayOnStart(final String purchaseData, final String signature) {
        Runnable request = new Runnable() {
            @Override
            public void run() {
                UserSession session = GameSdkManager.getInstance().getUserSession();
                if (session == null || session.getUserData() == null) {
                    notifyError("com.torrora.android.sdk.PAY_ORDER", (JSONObject) null);
                    return;
                }
                try {
                    Map<String, Object> params = new HashMap<String, Object>();
                    params.put("signature", signature);
                    params.put("purchaseData", purchaseData);
                    JSONObject jsonObject = ApiEndpoints.verifyGooglePlay(RequestBuilder.build(service, params));
                    if (jsonObject.has("result") && jsonObject.getBoolean("result")) {
                        service.broadcastData("com.torrora.android.sdk.VERIFY_GOOGLE_PLAY_ON_START", jsonObject.toString());
                    } else {
                        notifyError("com.torrora.android.sdk.VERIFY_GOOGLE_PLAY_ON_START", jsonObject);
                    }
                } catch (Exception e) {
                    notifyError("com.torrora.android.sdk.VERIFY_GOOGLE_PLAY_ON_START", (JSONObject) null);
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
        // The message comes from error.message in the response. It falls back to the generic
        // string for a null json, a json without error, a JSONException, or an empty message.
        // Example: {"result":false,"error":{"message":""}} reads "", which isEmpty turns into the
        // generic text.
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
