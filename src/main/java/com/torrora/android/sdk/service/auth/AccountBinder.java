/*
 * Gives clients that bind to the SDK service its account operations: logging in, registering,
 * binding an email to a guest, resetting a password, sending email codes, and fetching the
 * agreement text or a URL. Each public method wraps its work in a Runnable and hands it to
 * service.runTask, so the caller gets nothing back directly and learns the outcome only through
 * the service's broadcast methods, keyed by an action string. A typical task builds a parameter
 * map, passes it with the service to RequestBuilder.build, calls one ApiEndpoints method and reads
 * the boolean "result" field. On success, a session parsed from "data" is stored in the
 * GameSdkManager singleton and a login type number is recorded on the service before the success
 * broadcast. Failures go through notifyError, which broadcasts the server's error message or a
 * generic string.
 */
package com.torrora.android.sdk.service.auth;

import android.os.Binder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.torrora.android.sdk.bean.QGUserData;
import com.torrora.android.sdk.api.ApiEndpoints;
import com.torrora.android.sdk.api.RequestBuilder;
import com.torrora.android.sdk.model.SdkSession;
import com.torrora.android.sdk.model.UserSession;
import com.torrora.android.sdk.service.GameSdkManager;
import com.torrora.android.sdk.service.QuickGameSdkService;
import com.torrora.android.sdk.utils.AppUtils;
import com.torrora.android.sdk.utils.SdkEnvironment.ErrorKeys;
import com.torrora.android.sdk.utils.log.QGLog;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountBinder extends Binder {
    /**
     * Owning service, used for every step: running tasks, sending broadcasts, recording the login
     * type and resolving string resources.
     */
    private QuickGameSdkService service;

    public AccountBinder(QuickGameSdkService service) {
        this.service = service;
    }

    /**
     * Logs in with a stored token and reports under the AUTO_LOGIN action. A null token makes the
     * task do nothing, so no broadcast of any kind is sent.
     */
    public void autoLogin(String token) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                if (null != token) {
                    Message messageError = new Message();
                    // loginWithToken returns null on failure and may leave a JSON error in
                    // messageError.obj; the Message is used here only as an out-parameter for that
                    // error.
                    UserSession newSession = service.loginWithToken(token, messageError);
                    if (newSession == null) {
                        try {
                            if (messageError.obj != null) {
                                JSONObject jsonObjectError = (JSONObject) messageError.obj;
                                // Passing the error object lets notifyError broadcast the server's
                                // message; with no object, the generic text is used.
                                notifyError("com.torrora.android.sdk.AUTO_LOGIN", jsonObjectError);
                            } else {
                                notifyError("com.torrora.android.sdk.AUTO_LOGIN", null);
                            }
                        } catch (Exception e) {
                            QGLog.LogException(e);
                        }
                    } else {
                        // The session is stored before the broadcast, so listeners reacting to the
                        // success action already find it in GameSdkManager.
                        GameSdkManager.getInstance().setUserSession(newSession);
                        // Login type 11 marks a token login; autoLoginWithoutView records the same
                        // value.
                        service.setLoginType(11);
                        service.broadcastResult("com.torrora.android.sdk.AUTO_LOGIN", true);
                    }
                }
            }
        };
        service.runTask(task);
    }

    /**
     * Same flow as autoLogin; only the action string differs, so listeners can tell the two
     * requests apart.
     */
    public void autoLoginWithoutView(String token) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                if (null != token) {
                    Message messageError = new Message();
                    UserSession newSession = service.loginWithToken(token, messageError);
                    if (newSession == null) {
                        try {
                            if (messageError.obj != null) {
                                JSONObject jsonObjectError = (JSONObject) messageError.obj;
                                notifyError("com.torrora.android.sdk.AUTO_LOGIN_WITHOUT_VIEW", jsonObjectError);
                            } else {
                                notifyError("com.torrora.android.sdk.AUTO_LOGIN_WITHOUT_VIEW", null);
                            }
                        } catch (Exception e) {
                            QGLog.LogException(e);
                        }
                    } else {
                        GameSdkManager.getInstance().setUserSession(newSession);
                        service.setLoginType(11);
                        service.broadcastResult("com.torrora.android.sdk.AUTO_LOGIN_WITHOUT_VIEW", true);
                    }
                }
            }
        };

        service.runTask(task);
    }

    /**
     * Username and password login; the password goes through AppUtils.encrypt before it is placed
     * in the request.
     */
    public void loginAccount(final String account, final String password) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // Clears the cached session first, so a failed attempt leaves no session from an
                // earlier login in place.
                GameSdkManager.getInstance().setUserSession(null);
                try {
                    HashMap<String, Object> params = new HashMap<>();
                    params.put("username", account);
                    params.put("password", AppUtils.encrypt(password));
                    JSONObject responseJSON = ApiEndpoints.loginByName(RequestBuilder.build(service, params));
                    // getBoolean throws when "result" is missing or not a boolean; the catch below
                    // turns that into a generic LOGIN error.
                    boolean isOK = responseJSON.getBoolean("result");
                    Log.d("qg.debug", "loginAccount userLogin:" + isOK);
                    if (isOK) {
                        // A null result from UserSession.parse is reported as a generic error
                        // rather than as success.
                        UserSession newSession = UserSession.parse(responseJSON.getString("data"));
                        if (newSession == null) {
                            notifyError("com.torrora.android.sdk.LOGIN", null);
                        } else {
                            GameSdkManager.getInstance().setUserSession(newSession);
                            service.setLoginType(13);
                            service.broadcastResult("com.torrora.android.sdk.LOGIN", true);
                        }
                        // Returning here keeps the success path from falling through to the
                        // failure notification below.
                        return;
                    }

                    // Reached only when result is false; the whole response is passed so
                    // notifyError can pull out error.message.
                    notifyError("com.torrora.android.sdk.LOGIN", responseJSON);
                } catch (Exception e) {
                    notifyError("com.torrora.android.sdk.LOGIN", null);
                }
            }
        };
        service.runTask(task);
    }

    /**
     * Requests an email code and broadcasts a JSON string it builds itself through broadcastData
     * under EMAIL_VERIFY. Every payload carries result, sms_type (sendType parsed as an integer)
     * and email, so sendType must be a decimal number string.
     */
    public void sendEmailVerify(final String mail, final String sendType) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    try {
                        HashMap<String, Object> params = new HashMap<>();
                        params.put("email", mail);
                        params.put("sendType", sendType);
                        JSONObject responseJSON = ApiEndpoints.sendCodeByEmail(RequestBuilder.build(service, params));
                        Boolean isOK = responseJSON.getBoolean("result");
                        JSONObject response = new JSONObject();
                        if (isOK) {
                            // An empty "data" string means no payload and falls to the generic
                            // error branch; a missing "data" key throws into the inner catch.
                            if (!TextUtils.isEmpty(responseJSON.getString("data"))) {
                                // "data" must be an object with expires_in. Example: data
                                // {"expires_in":"300"} with sendType "1" yields result true,
                                // sms_type 1 and valid_time "300".
                                String valid_time = responseJSON.getJSONObject("data").getString("expires_in");
                                // A present but empty expires_in still fails, with a fixed English
                                // error text instead of the resource string.
                                if (TextUtils.isEmpty(valid_time)) {
                                    response.put("result", false);
                                    response.put("error", "server error, no return a valid time");
                                    response.put("sms_type", Integer.valueOf(sendType));
                                    response.put("email", mail);
                                    service.broadcastData("com.torrora.android.sdk.EMAIL_VERIFY", response.toString());
                                } else {
                                    response.put("result", true);
                                    response.put("sms_type", Integer.valueOf(sendType));
                                    response.put("valid_time", valid_time);
                                    response.put("email", mail);
                                    service.broadcastData("com.torrora.android.sdk.EMAIL_VERIFY", response.toString());
                                }
                            } else {
                                response.put("result", false);
                                response.put("error", service.getString(ErrorKeys.generic_error));
                                response.put("sms_type", Integer.valueOf(sendType));
                                response.put("email", mail);
                                service.broadcastData("com.torrora.android.sdk.EMAIL_VERIFY", response.toString());
                            }
                        } else {
                            response.put("result", false);
                            // On a server failure the payload carries "message" from error.message
                            // when it exists, otherwise "error" with the generic text; receivers
                            // must check both keys.
                            try {
                                JSONObject error = responseJSON.getJSONObject("error");
                                String errorMessage = error.getString("message");
                                response.put("message", errorMessage);
                            } catch (Exception e) {
                                response.put("error", service.getString(ErrorKeys.generic_error));
                            }
                            response.put("sms_type", Integer.valueOf(sendType));
                            response.put("email", mail);
                            service.broadcastData("com.torrora.android.sdk.EMAIL_VERIFY", response.toString());
                        }

                    } catch (Exception e) {
                        // Any exception while requesting or parsing produces a failure payload of
                        // the same shape with the generic text.
                        JSONObject response = new JSONObject();
                        response.put("result", false);
                        response.put("error", service.getString(ErrorKeys.generic_error));
                        response.put("sms_type", Integer.valueOf(sendType));
                        response.put("email", mail);
                        service.broadcastData("com.torrora.android.sdk.EMAIL_VERIFY", response.toString());
                        return;
                    }

                } catch (Exception e) {
                    // Only exceptions raised while building the fallback payload reach here; they
                    // are printed and nothing is broadcast.
                    e.printStackTrace();
                }
            }
        };

        service.runTask(task);
    }

    /**
     * Sends the same code request as sendEmailVerify but reports through broadcastResult with a
     * success flag, forwarding the server's own data or error object as a JSON string instead of
     * building a payload.
     */
    public void sendEmailVerifyCode(final String mail, final String sendType) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    HashMap<String, Object> params = new HashMap<>();
                    params.put("email", mail);
                    params.put("sendType", sendType);
                    JSONObject responseJSON = ApiEndpoints.sendCodeByEmail(RequestBuilder.build(service, params));
                    Boolean isOK = responseJSON.getBoolean("result");
                    if (isOK) {
                        JSONObject dataObject = responseJSON.getJSONObject("data");
                        service.broadcastResult("com.torrora.android.sdk.EMAIL_VERIFY", isOK, dataObject.toString());
                    } else {
                        // A false result without an "error" object throws, so the catch below
                        // reports failure.
                        JSONObject errObject = responseJSON.getJSONObject("error");
                        service.broadcastResult("com.torrora.android.sdk.EMAIL_VERIFY", isOK, errObject.toString());
                    }
                } catch (Exception e2) {
                    // Failure with no server error is reported as {"id":0,"message":""}, the same
                    // shape that guestRegisterEmailAccount uses.
                    JSONObject response = new JSONObject();
                    try {
                        response.put("id", 0);
                        response.put("message", "");
                        service.broadcastResult("com.torrora.android.sdk.EMAIL_VERIFY", false, response.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        service.runTask(task);
    }

    /**
     * Logs in through a third-party account, sending the provider type, the user's open id and its
     * access token. It reports under LOGIN and records login type 13, the same as loginAccount, so
     * listeners cannot tell the two apart by action or type.
     */
    public void thirdLogin(final String openType, final String uid, final String access_token) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // Clears the cached session first, as loginAccount does.
                GameSdkManager.getInstance().setUserSession(null);
                try {
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put("openType", openType);
                    params.put("userOpenId", uid);
                    params.put("access_token", access_token);
                    JSONObject thirdLoginRsp = ApiEndpoints.loginByOtherSdk(RequestBuilder.build(service, params));
                    boolean isOK = thirdLoginRsp.getBoolean("result");
                    Log.d("test", String.valueOf(isOK));
                    if (isOK) {
                        UserSession newSession = UserSession.parse(thirdLoginRsp.getString("data"));
                        if (newSession == null) {
                            Log.d("test", "newAuthToken == null");
                            notifyError("com.torrora.android.sdk.LOGIN", null);
                        } else {
                            GameSdkManager.getInstance().setUserSession(newSession);
                            Log.d("test", "ThirdLogin success....");
                            service.setLoginType(13);
                            service.broadcastResult("com.torrora.android.sdk.LOGIN", true);
                        }
                    } else {
                        notifyError("com.torrora.android.sdk.LOGIN", thirdLoginRsp);
                    }
                } catch (Exception e) {
                    notifyError("com.torrora.android.sdk.LOGIN", null);
                }
            }
        };

        service.runTask(task);
    }

    /**
     * Registers a new account and, on success, logs it in at once by storing the returned session
     * with login type 13. Unlike loginAccount, no session is cleared first, so a failed
     * registration keeps any earlier session.
     */
    public void registerAccount(final String account, final String password) {
        Log.d("qg.debug", "registerAccount");
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    HashMap<String, Object> params = new HashMap<>();
                    params.put("username", account);
                    params.put("password", AppUtils.encrypt(password));
                    JSONObject rsp = ApiEndpoints.registerUser(RequestBuilder.build(service, params));
                    boolean isOK = rsp.getBoolean("result");
                    if (isOK) {
                        UserSession newSession = UserSession.parse(rsp.getString("data"));
                        if (newSession == null) {
                            notifyError("com.torrora.android.sdk.ACCOUNT_REGIST", null);
                        } else {
                            GameSdkManager.getInstance().setUserSession(newSession);
                            service.setLoginType(13);
                            service.broadcastResult("com.torrora.android.sdk.ACCOUNT_REGIST", true);
                        }
                        return;
                    }

                    notifyError("com.torrora.android.sdk.ACCOUNT_REGIST", rsp);
                } catch (Exception e) {
                    notifyError("com.torrora.android.sdk.ACCOUNT_REGIST", null);
                }
            }
        };
        service.runTask(task);
    }

    /**
     * Creates a visitor account. The request carries no parameters beyond what
     * RequestBuilder.build adds itself, and success records login type 14.
     */
    public void randomLogin() {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject rsp = ApiEndpoints.registerVisitor(RequestBuilder.build(service, null));
                    boolean isOK = rsp.getBoolean("result");
                    if (isOK) {
                        UserSession newSession = UserSession.parse(rsp.getString("data"));
                        if (newSession == null) {
                            notifyError("com.torrora.android.sdk.LOGIN_RAND", null);
                        } else {
                            GameSdkManager.getInstance().setUserSession(newSession);
                            service.setLoginType(14);
                            service.broadcastResult("com.torrora.android.sdk.LOGIN_RAND", true);
                        }
                        return;
                    }

                    notifyError("com.torrora.android.sdk.LOGIN_RAND", rsp);
                } catch (Exception e) {
                    notifyError("com.torrora.android.sdk.LOGIN_RAND", null);
                }
            }
        };
        service.runTask(task);
    }

    public void guestRegisterEmail(final String email, final String code, final String password) {
        // The precondition is checked on the calling thread: a cached session with a non-empty
        // token, user data and uid. Without these, an error is broadcast at once and no request is
        // made.
        UserSession cacheSession = GameSdkManager.getInstance().getUserSession();
        if (cacheSession == null || TextUtils.isEmpty(cacheSession.getToken())
                || cacheSession.getUserData() == null || TextUtils.isEmpty(cacheSession.getUserData().getUid())) {

            notifyError("com.torrora.android.sdk.GUEST_REGIST_EMAIL", null);
            return;
        }
        // The user data is captured at call time, so the task sends that uid even if the cached
        // session changes before it runs.
        final QGUserData cachedUserData = cacheSession.getUserData();
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    HashMap<String, Object> params = new HashMap<>();
                    params.put("uid", cachedUserData.getUid());
                    params.put("email", email);
                    params.put("code", code);
                    params.put("password", AppUtils.encrypt(password));
                    // The request sends the guest's uid together with the email, the emailed code
                    // and the encrypted password.
                    JSONObject guestRegisterRsp = ApiEndpoints.bindMail(RequestBuilder.build(service, params));
                    boolean isOK = guestRegisterRsp.getBoolean("result");
                    if (isOK) {
                        UserSession newSession = UserSession.parse(guestRegisterRsp.getString("data"));
                        if (newSession == null) {
                            notifyError("com.torrora.android.sdk.GUEST_REGIST_EMAIL", null);
                        } else {
                            GameSdkManager.getInstance().setUserSession(newSession);
                            // Login type 12 after binding; resetPassword records the same value.
                            service.setLoginType(12);
                            service.broadcastResult("com.torrora.android.sdk.GUEST_REGIST_EMAIL", true);
                        }
                        return;
                    }

                    notifyError("com.torrora.android.sdk.GUEST_REGIST_EMAIL", guestRegisterRsp);
                } catch (Exception e) {
                    notifyError("com.torrora.android.sdk.GUEST_REGIST_EMAIL", null);
                }
            }
        };
        service.runTask(task);
    }

    /**
     * Sends the same binding request as guestRegisterEmail but forwards the raw server data or
     * error object through broadcastResult. It never replaces the cached session.
     */
    public void guestRegisterEmailAccount(final String email, final String code, final String password) {
        UserSession cacheSession = GameSdkManager.getInstance().getUserSession();
        if (cacheSession == null || TextUtils.isEmpty(cacheSession.getToken())
                || cacheSession.getUserData() == null || TextUtils.isEmpty(cacheSession.getUserData().getUid())) {

            // Uses the {"id":0,"message":""} failure shape of the task's own catch path, so
            // listeners see one format either way.
            JSONObject response = new JSONObject();
            try {
                response.put("id", 0);
                response.put("message", "");
                service.broadcastResult("com.torrora.android.sdk.GUEST_REGIST_EMAIL", false, response.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // Unlike guestRegisterEmail, the session is read again when the task runs. If it
                // was cleared in the meantime, the resulting exception lands in the catch and a
                // failure is broadcast.
                QGUserData cachedUserData = GameSdkManager.getInstance().getUserSession().getUserData();
                try {
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put("uid", cachedUserData.getUid());
                    params.put("email", email);
                    params.put("code", code);
                    params.put("password", AppUtils.encrypt(password));
                    JSONObject guestRegisterRsp = ApiEndpoints.bindMail(RequestBuilder.build(service, params));
                    Boolean isOK = guestRegisterRsp.getBoolean("result");
                    Log.d("qg.debug", "guestRegisterEmailAccount2 guestRegisterRsp:" + isOK);
                    if (isOK) {
                        // "data" must be a JSON object; otherwise getJSONObject throws and the
                        // catch reports failure.
                        service.broadcastResult("com.torrora.android.sdk.GUEST_REGIST_EMAIL", isOK, guestRegisterRsp.getJSONObject("data").toString());
                    } else {
                        service.broadcastResult("com.torrora.android.sdk.GUEST_REGIST_EMAIL", isOK, guestRegisterRsp.getJSONObject("error").toString());
                    }
                } catch (Exception e) {
                    JSONObject response = new JSONObject();
                    try {
                        response.put("id", 0);
                        response.put("message", "");
                        service.broadcastResult("com.torrora.android.sdk.GUEST_REGIST_EMAIL", false, response.toString());
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                    e.printStackTrace();
                }
            }
        };
        service.runTask(task);
    }

    /**
     * Resets the password with an emailed code; the new password is encrypted before sending.
     * Success logs the user in with the returned session as login type 12.
     */
    public void resetPassword(final String email, final String code, final String newPassword) {


        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    HashMap<String, Object> params = new HashMap<>();
                    params.put("email", email);
                    params.put("code", code);
                    params.put("newPassword", AppUtils.encrypt(newPassword));
                    JSONObject rsp = ApiEndpoints.findPassByEmail(RequestBuilder.build(service, params));
                    boolean isOK = rsp.getBoolean("result");
                    if (isOK) {
                        UserSession newSession = UserSession.parse(rsp.getString("data"));
                        if (newSession == null) {
                            notifyError("com.torrora.android.sdk.RESET_PASSWORD", null);
                        } else {
                            GameSdkManager.getInstance().setUserSession(newSession);
                            service.setLoginType(12);
                            service.broadcastResult("com.torrora.android.sdk.RESET_PASSWORD", true);
                        }
                        return;
                    }

                    notifyError("com.torrora.android.sdk.RESET_PASSWORD", rsp);
                } catch (Exception e) {
                    notifyError("com.torrora.android.sdk.RESET_PASSWORD", null);
                }
            }
        };
        service.runTask(task);
    }

    /**
     * Runs synchronously and returns the service's session directly, with no task or broadcast.
     */
    public SdkSession getSession() {
        return service.getSdkSession();
    }

    /**
     * Fetches the user agreement and broadcasts the text itself as the data of USER_AGREEMENT;
     * failures go through notifyError.
     */
    public void getUserAgreement() {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject rsp = ApiEndpoints.getAgreement(RequestBuilder.build(service, null));
                    boolean isOK = rsp.getBoolean("result");
                    if (isOK) {
                        String agreement = rsp.getJSONObject("data").getString("agreement");
                        service.broadcastData("com.torrora.android.sdk.USER_AGREEMENT", agreement);
                    } else {
                        notifyError("com.torrora.android.sdk.USER_AGREEMENT", rsp);
                    }
                } catch (Exception e) {
                    notifyError("com.torrora.android.sdk.USER_AGREEMENT", null);
                }
            }
        };
        service.runTask(task);
    }

    // Falls back to the generic error text when the response carries no message.
    private void notifyError(String action, JSONObject data) {
        // Starts as null, so null data or a response without an "error" key falls through to the
        // generic text below.
        String errorMsg = null;
        if (data != null && data.has("error")) {
            try {
                JSONObject error = data.getJSONObject("error");
                errorMsg = error.getString("message");
            } catch (JSONException e) {
                errorMsg = service.getString(ErrorKeys.generic_error);
            }
        }
        // Also covers an empty message from the server. Example:
        // {"result":false,"error":{"message":"Wrong password"}} broadcasts "Wrong password", while
        // {"result":false} broadcasts the generic string.
        if (TextUtils.isEmpty(errorMsg)) {
            errorMsg = service.getString(ErrorKeys.generic_error);
        }
        service.broadcastError(action, errorMsg);
    }

    /**
     * Fetches a URL for the cached user and posts it to the service as message 3. Any failure,
     * including having no cached session, ends the task silently with nothing posted or broadcast.
     */
    public void openUrl() {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    UserSession cacheSession = GameSdkManager.getInstance().getUserSession();
                    QGUserData userData = cacheSession.getUserData();
                    HashMap<String, Object> params = new HashMap<>();
                    params.put("uid", userData.getUid());
                    JSONObject rsp = ApiEndpoints.getOpenUrl(RequestBuilder.build(service, params));
                    boolean isOK = rsp.getBoolean("result");
                    if (isOK) {
                        String url = rsp.getJSONObject("data").getString("url");
                        // The prefix check accepts both http and https; an empty or other URL is
                        // dropped without notice.
                        if (!TextUtils.isEmpty(url) && url.startsWith("http")) {
                            service.postMessage(3, url);
                        }
                    }
                } catch (Exception e) {

                }
            }
        };
        service.runTask(task);
    }
}
