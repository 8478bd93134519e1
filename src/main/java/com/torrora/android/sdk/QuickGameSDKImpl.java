/*
 * Serves as the single entry point a game calls into for the SDK: it holds the current Activity,
 * the game's callbacks and the product configuration, and turns each public call into an Activity
 * launch or a QuickGameSdkService action. Initialization runs in order: init stores the callback,
 * resolves the channel id and requests permissions; either permission outcome calls startInit,
 * which checks the network and runs InitTask on a background thread to fetch ProductInfo. A
 * non-null productInfo is the gate that login, quickLogin, openAccountCenter, openOnlineService,
 * pay and logout check before doing anything. Login state itself lives in the UserSession held by
 * GameSdkManager, which this class reads, clears on init and destroy, but never fills.
 */
package com.torrora.android.sdk;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.torrora.android.sdk.activity.FacebookShareActivity;
import com.torrora.android.sdk.activity.GooglePlayActivity;
import com.torrora.android.sdk.activity.HWAccountCenterActivity;
import com.torrora.android.sdk.activity.HWLoginActivity;
import com.torrora.android.sdk.activity.HWPayWayActivity;
import com.torrora.android.sdk.bean.QGOrderInfo;
import com.torrora.android.sdk.bean.QGRoleInfo;
import com.torrora.android.sdk.bean.QGUserBindInfo;
import com.torrora.android.sdk.bean.QGUserData;
import com.torrora.android.sdk.bean.WalletInfo;
import com.torrora.android.sdk.callback.ActivityListener;
import com.torrora.android.sdk.callback.PermissionHelper;
import com.torrora.android.sdk.model.QGUserHolder;
import com.torrora.android.sdk.model.ProductInfo;
import com.torrora.android.sdk.model.UpdateInfo;
import com.torrora.android.sdk.model.UserSession;
import com.torrora.android.sdk.resources.ResourceIds;
import com.torrora.android.sdk.service.QGConnectionService;
import com.torrora.android.sdk.service.QuickGameSdkService;
import com.torrora.android.sdk.service.GameSdkManager;
import com.torrora.android.sdk.service.auth.AccountBinder;
import com.torrora.android.sdk.state.SdkStateManager;
import com.torrora.android.sdk.utils.AppUtils;
import com.torrora.android.sdk.utils.SdkEnvironment;
import com.torrora.android.sdk.utils.log.QGLog;
import com.torrora.android.sdk.wallet.WalletPayHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Registered as the permission host, so PermissionHelper reports results back through
 * onPermissionGranted and onPermissionDenied, and the host app forwards activity results and
 * permission results here.
 */
public class QuickGameSDKImpl implements ActivityListener {

    /**
     * Log tag for most messages; a few init and login messages log under "quickgame" instead.
     */
    private final static String TAG = "qg.impl";

    /**
     * The Activity from the most recent init, login, pay, account-center, online-service or
     * destroy call; getActivity, getCurrentActivity and getResourceId read it, so it goes stale if
     * the game switches activities without calling one of these.
     */
    private Activity activity;

    /**
     * Stored only for other components to fetch through getUserBindCallback; nothing in this class
     * invokes it.
     */
    private QuickGameManager.QGUserBindCallback userBindCallback;

    /**
     * Receives onInitFinished and onLoginFinished; set by init, so any call that reaches it before
     * init throws or is skipped depending on whether that path null-checks it.
     */
    private QuickGameManager.SDKCallback sdkCallback;

    /**
     * Kept from the last pay call so onActivityResult can hand wallet results to the same callback
     * after the payment screen returns.
     */
    private QuickGameManager.QGPaymentCallback paymentCallback;

    /**
     * Static, so the value survives across calls but is shared by the one singleton anyway.
     */
    private static String productId = "";

    /**
     * Resolved once per init by initChannelId; falls back to "default" when no source yields a
     * value.
     */
    private static String channelId = "";

    //是否自动登陆的标识
    private boolean autoLogin = true;

    /**
     * Null until InitTask's request returns a result; written from that background thread and read
     * on the UI thread as the "initialization succeeded" flag.
     */
    private ProductInfo productInfo;

    /**
     * Only a recorded flag for isFloatViewHidden; showFloatView sets it true and hideFloatView
     * sets it false.
     */
    private boolean floatViewHidden = false;

    /**
     * Selects between the settings dialog and a plain toast in showFloatPermissionDialog; starts
     * false and is not changed here.
     */
    private boolean showPermissionDialog = false;

    /**
     * Latch that limits the overlay-permission prompt to the first enableFloatView call that finds
     * the permission missing.
     */
    private boolean toastShown = false;

    /**
     * PermissionHelper requests permissions against this object, so the current Activity must be
     * set before init calls requestPermissions.
     */
    @Override
    public Object getPermissionHost() {
        return getActivity();
    }

    /**
     * 获取单例对象
     */
    public static QuickGameSDKImpl getInstance() {
        // The holder class is loaded on first use, so the instance is created lazily and the JVM's
        // class-initialization locking makes creation happen once.
        return QuickGameSDKImpl.InstanceHolder.instance;
    }

    /**
     * 初始化
     */
    public void init(Activity activity, String productId, QuickGameManager.SDKCallback callback) {

        // Later calls replace this Activity, but init's copy is the one used by startInit and by
        // the permission request below.
        this.activity = activity;
        this.productId = productId;
        this.sdkCallback = callback;

        // Environment setup and channel id resolution run before the permission request, so the
        // channel id is read with whatever storage access the app already has at this point.
        SdkEnvironment.init(activity);
        initChannelId(activity);


        // Clears any session left from an earlier run, so login always starts from a logged-out
        // state after init.
        GameSdkManager.getInstance().setUserSession(null);

        Log.d(TAG, "ANDROID SYSTEM VERSION : " + Build.VERSION.SDK_INT);

        Log.d(TAG, "请求权限中......");
        // Request code 1 is passed back to the result callbacks, but both of them start
        // initialization regardless of the code or the outcome.
        PermissionHelper.requestPermissions(this , 1 ,  Manifest.permission.ACCESS_COARSE_LOCATION , Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

    }

    /**
     * 是否有悬浮窗权限
     */
    @TargetApi(Build.VERSION_CODES.M)
    public boolean hasFloatViewPermission(Context context){
        // Below Android 6.0 overlay drawing needs no runtime grant, so the method falls through
        // and returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            final boolean canDraw = Settings.canDrawOverlays(context);
            Log.d(TAG , "FloatView Permission : " + canDraw);
            if (!canDraw){
                return false;
            }
        }
        return true;
    }

    /**
     * 显示跳转申请悬浮窗权限的对话框
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void showFloatPermissionDialog(final Activity activity){

            // With the flag false this branch is skipped and only a short toast is shown, so the
            // user gets no button leading to settings.
            if (showPermissionDialog){
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("需要开启悬浮窗功能");
                builder.setMessage("请在权限管理中开启悬浮窗");
                builder.setPositiveButton("取消" , null);
                builder.setNegativeButton("跳转" , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the app's own details page in system settings, built from
                        // "package:" plus this app's package name.
                        final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS , Uri.parse("package:" + activity.getPackageName()));
                        activity.startActivity(intent);
                    }
                });
                builder.create();
                builder.show();
            }else {
                Toast.makeText(activity , ResourceIds.StringIds.hwOpenFloatingWindowPermission , Toast.LENGTH_SHORT).show();
            }

    }

    /**
     * Needs init to have stored the Activity and callback; without network it shows a dialog whose
     * dismissal reports onInitFinished(false) instead of trying the request.
     */
    public void startInit(){

        if (AppUtils.isNetworkAvailable(activity)) {
            Log.d("quickgame", "begin init");
            // Runs the ProductInfo request off the UI thread; the result reaches the game later
            // through onInitFinished, posted back to the UI thread.
            new Thread(new InitTask(activity)).start();
            // The activated-app event is logged whenever the network check passes, before the
            // request's outcome is known.
            AppEventsLogger logger = AppEventsLogger.newLogger(activity);
            logger.logEvent(AppEventsConstants.EVENT_NAME_ACTIVATED_APP);
        } else {
            showInitFailedDialog(activity);
        }
    }

    /**
     * Both outcomes lead to startInit, so a denied permission never blocks initialization; code
     * that needs those permissions must check them itself.
     */
    @Override
    public void onPermissionGranted(int requestCode) {
        Log.d(TAG, "请求权限完成，开始初始化");
        startInit();
    }

    @Override
    public void onPermissionDenied(int requestCode) {
        Log.d(TAG, "请求权限被拒绝，开始初始化");
        startInit();
    }

    public Activity getActivity() {
        return activity;
    }


    /**
     * 登录
     */
    public void login(final Activity activity) {

        // Replaced even when validation below fails, so getActivity reflects this call's argument.
        this.activity = activity;

        // A non-null productInfo means InitTask fetched configuration; before that, or with a null
        // Activity, the game gets state code 3 and a null user.
        if (activity != null && productInfo != null) { //初始化成功！
            final UserSession userSession = GameSdkManager.getInstance().getUserSession();

            // A session that already has user data is reported straight back with state code 1 and
            // no screen is shown, whether the user signed in automatically or manually.
            if (userSession != null && userSession.getUserData() != null) { //说明用户已经登陆了。但登陆有可能是自动登陆或用户自己登录的。

                //执行回调.

                if (sdkCallback != null) {
                    QGUserHolder qgUserHolder = new QGUserHolder();
                    qgUserHolder.setStateCode(1);
                    qgUserHolder.setMsg("");
                    // The tracker gets the uid and user name before the game's callback runs, so
                    // events fired from inside the callback are already tied to the user.
                    com.tracking.sdk.core.EventTracker.getInstance().setUserInfo(GameSdkManager.getInstance().getUserSession().getUserData().getUid(), GameSdkManager.getInstance().getUserSession().getUserData().getUserName());
                    sdkCallback.onLoginFinished(GameSdkManager.getInstance().getUserSession().getUserData(), qgUserHolder);
                }

                return;
            }

            final UpdateInfo updateInfo = productInfo.getUpdateInfo();

            // 判断版本，如果提示更新要弹出对话框
            if (updateInfo != null && updateInfo.getVersionCode() > AppUtils.getVersionCode(activity) && updateInfo.isForceUpdate()) {//提示更新，
                Intent intent = new Intent(activity, HWLoginActivity.class);
                intent.setAction("com.torrora.android.sdk.download_update");
                activity.startActivity(intent);
            } else { //不更新
                Intent intent = new Intent(activity, HWLoginActivity.class);
                // The auto-login preference travels as an extra, so the login screen decides
                // whether to try a saved account without asking.
                intent.putExtra("autologin", isAutoLogin());
                intent.setAction("com.torrora.android.sdk.ACTION_LOGIN");
                activity.startActivity(intent);
            }
        } else { //！（初始化成功）
            if (sdkCallback != null) {
                QGUserHolder qgUserHolder = new QGUserHolder();
                qgUserHolder.setStateCode(3);
                qgUserHolder.setMsg("activity or callback is null");
                sdkCallback.onLoginFinished(null, qgUserHolder);
            }
        }
    }

    public void quickLogin(final Activity activity) {

        this.activity = activity;

        // Shares login's preconditions and failure callback (state code 3) but, unlike login,
        // performs no update check before auto-registration.
        if (activity != null && productInfo != null) {

            UserSession userSession = GameSdkManager.getInstance().getUserSession();
            // An existing session is routed through login so the game receives the same
            // state-code-1 callback.
            if (userSession != null && userSession.getUserData() != null) {
                Log.d("quickgame", "normal login");
                login(activity);
            } else {
                Log.d("quickgame", "auto register and login");
                Intent intent = new Intent(activity, HWLoginActivity.class);
                intent.putExtra("autologin", isAutoLogin());
                // A distinct action tells the login screen to register and sign in without user
                // input.
                intent.setAction("com.torrora.android.sdk.ACTION_AUTO_REGISTER_AND_LOGIN");
                activity.startActivity(intent);
            }
        } else {
            if (sdkCallback != null) {
                QGUserHolder qgUserHolder = new QGUserHolder();
                qgUserHolder.setStateCode(3);
                qgUserHolder.setMsg("activity or callback is null");
                sdkCallback.onLoginFinished(null, qgUserHolder);
            }
        }
    }



    public void setUserBindCallback(QuickGameManager.QGUserBindCallback userBindCallback) {
        this.userBindCallback = userBindCallback;
    }

    public QuickGameManager.QGUserBindCallback getUserBindCallback() {
        return userBindCallback;
    }

    /**
     * Reports through sdkCallback with the caller's holder, so init must have set the callback; a
     * session without a non-empty token or without user data is treated as logged out and cleared.
     */
    public void checkLoginState(QGUserHolder holder) {
        UserSession userSession = GameSdkManager.getInstance().getUserSession();
        if (userSession != null && !TextUtils.isEmpty(userSession.getToken()) && userSession.getUserData() != null) {
            com.tracking.sdk.core.EventTracker.getInstance().setUserInfo(GameSdkManager.getInstance().getUserSession().getUserData().getUid(), GameSdkManager.getInstance().getUserSession().getUserData().getUserName());
            sdkCallback.onLoginFinished(GameSdkManager.getInstance().getUserSession().getUserData(), holder);
        } else {
            // Clearing here keeps later getUserData and getUserBindInfo calls consistent with the
            // null user just reported.
            GameSdkManager.getInstance().setUserSession(null);
            sdkCallback.onLoginFinished(null, holder);
        }
    }


    /**
     * 使用FACEBOOK分享
     */
    public void facebookShare(Activity activity, final String serverId, final String roleId) {

        UserSession userSession = GameSdkManager.getInstance().getUserSession();

        // Requires a full session (token plus user data); otherwise it only logs, and the game
        // gets no callback either way.
        if (userSession != null && !TextUtils.isEmpty(userSession.getToken()) && userSession.getUserData() != null) {

            if (!TextUtils.isEmpty(serverId) && !TextUtils.isEmpty(roleId)) {
                Log.d(TAG, "begin facebookShare.");

                // The ids are passed as plain strings under "serverInfo" and "roleInfo" for the
                // share screen to read.
                Intent intent = new Intent(activity, FacebookShareActivity.class);
                intent.putExtra("serverInfo", serverId);
                intent.putExtra("roleInfo", roleId);
                activity.startActivity(intent);

            } else {
                Log.e(TAG, "call facebookShare. serverId or roleId is null");
            }
        } else {
            Log.e(TAG, "call facebookShare. userInfo null");
        }
    }

    /**
     * 用户中心
     */
    public void openAccountCenter(Activity activity) {
        this.activity = activity;
        // Same init gate as login; on failure the call only logs and gives the game no callback.
        if (activity != null && productInfo != null) {
            Intent intent = new Intent(activity, HWAccountCenterActivity.class);
            activity.startActivity(intent);
        } else {
            Log.e(TAG, "用户中心调用失败: 初始化失败或参数为空");
        }
    }

    public void openOnlineService(Activity activity) {

        this.activity = activity;
        if (activity != null && productInfo != null) {
            // The feature stays off unless product configuration includes an online-service entry
            // marked enabled.
            if (productInfo.getOnlineService() == null || !productInfo.getOnlineService().isEnabled()) {
                Log.e(TAG, "在线客服调用失败: 功能未启用");
            } else {
                // A one-shot binding: BIND_AUTO_CREATE starts the service if needed, and the
                // connection is used once and then released.
                activity.bindService(new Intent(activity, QuickGameSdkService.class).setAction(QuickGameSdkService.ACTION_BIND_ACCOUNT), new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder service) {
                        ((AccountBinder) service).openUrl();
                        // Unbinding right after openUrl means the binder is not kept; a second
                        // request binds again.
                        activity.unbindService(this);
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                    }
                }, Context.BIND_AUTO_CREATE);
            }
        } else {
            Log.e(TAG, "在线客服调用失败: 初始化失败或参数为空");
        }
    }

    /**
     * 支付
     */
    public void pay(Activity activity, QGOrderInfo orderInfo, QGRoleInfo roleInfo, QuickGameManager.QGPaymentCallback callback) {

        this.activity = activity;
        // Stored before validation, so even a rejected call replaces the callback that
        // onActivityResult will use.
        paymentCallback = callback;

        if (orderInfo == null || roleInfo == null) {

            if (callback != null) {
                // With no order, the failure callback gets an empty order id and a message in
                // place of the extras.
                callback.onPayFailed("", "order or role is null");
            }
            Log.e(TAG, "orderInfo is null");
            return;
        }

        if (activity == null || this.productInfo == null) {

            if (callback != null) {
                // Here the order exists, so the failure reports the game's own order id and echoes
                // its extras string.
                callback.onPayFailed(orderInfo.getProductOrderId(), orderInfo.getExtrasParams());
            }
            Log.e(TAG, "conetxt is null or init error");
            return;
        }

        String payWay = this.productInfo.getPayWay();
        String payFast = this.productInfo.getPayFast();

        QGLog.d(TAG, "payWay = " + payWay);
        QGLog.d(TAG, "payFast = " + payFast);

        // The server-supplied pay way picks the route: "2" goes to wallet or Google Play, "3" and
        // "4" go to the pay-way chooser, and any other value starts nothing and triggers no
        // callback.
        if ("2".equals(payWay)) {
            startWalletPay(activity, orderInfo, roleInfo);
        }

        if ("3".equals(payWay) || "4".equals(payWay)) {
            Intent intent = new Intent(activity, HWPayWayActivity.class);
            // The order and role beans are put into the Intent as extras, along with the raw
            // payWay and payFast strings.
            intent.putExtra("orderInfo", orderInfo);
            intent.putExtra("roleInfo", roleInfo);
            intent.putExtra("payWay", payWay);
            intent.putExtra("payFast", payFast);
            activity.startActivity(intent);
        }
    }

    public void startWalletPay(Activity activity, QGOrderInfo orderInfo, QGRoleInfo roleInfo) {
        // Reads ProductInfo from GameSdkManager, which InitTask filled with the same object stored
        // in this class's field.
        WalletInfo walletInfo = GameSdkManager.getInstance().getProductInfo().getWalletInfo();
        // Without wallet configuration the purchase goes to Google Play billing; with it,
        // WalletPayHelper takes over and its result comes back through onActivityResult.
        if (walletInfo == null) {
            Intent intent = new Intent(activity, GooglePlayActivity.class);
            intent.putExtra("orderInfo", orderInfo);
            intent.putExtra("roleInfo", roleInfo);
            activity.startActivity(intent);
        } else { //启动小钱包
            Log.d(TAG, "启动小钱包");
            WalletPayHelper.startPay(activity, walletInfo, orderInfo, roleInfo);
        }
    }

    public void enableFloatView(Activity activity) {
        // With the permission, the service is asked to show the overlay; without it, the user is
        // prompted once and the overlay is not shown on this call.
        if (hasFloatViewPermission(activity)){
            Log.d(TAG , "isObtainFloatViewPermission is true");
            Intent intent = new Intent(activity, QuickGameSdkService.class);
            intent.setAction("com.torrora.android.ACTION_ENABLE_FLOATVIEW");
            activity.startService(intent);
        }else {
            Log.d(TAG , "isObtainFloatViewPermission is false");
            Log.d(TAG , "isShowedToast=" + toastShown);
            // The latch is set before prompting and is never reset, so later calls with the
            // permission still missing do nothing visible.
            if (!toastShown){
                toastShown = true;
                showFloatPermissionDialog(activity);
            }
        }

    }

    public void disableFloatView(Activity activity) {
        // Sent as a service action, so it is harmless if the overlay is not showing.
        Intent intent = new Intent(activity, QuickGameSdkService.class);
        intent.setAction("com.torrora.android.ACTION_DISABLE_FLOATVIEW");
        activity.startService(intent);
    }

    /**
     * 重新启用悬浮窗
     */
    public void hideFloatView(Activity activity) {
        // Clears the flag before enabling, so isFloatViewHidden reads false even when the
        // permission check stops the overlay from appearing.
        floatViewHidden = false; //标记悬浮窗未隐藏
        enableFloatView(activity);

    }

    /**
     * 关闭悬浮窗
     */
    public void showFloatView(Activity activity) {
        // Sets the flag and then asks the service to remove the overlay.
        floatViewHidden = true; //标记悬浮窗已隐藏
        disableFloatView(activity);
    }

    public boolean isFloatViewHidden() {
        return floatViewHidden;
    }

    /**
     * Returns true once the logout action has been handed to the service, not once logout has
     * finished; false means init has not completed or no Activity was given.
     */
    public boolean logout(Activity activity) {

        if (activity == null || productInfo == null) {
            return false;
        }
        Intent intent = new Intent(activity, QuickGameSdkService.class);
        intent.setAction("com.torrora.android.ACTION_LOGOUT");
        activity.startService(intent);
        return true;
    }

    public QuickGameManager.SDKCallback getSdkCallback() {
        return sdkCallback;
    }

    public QuickGameManager.QGPaymentCallback getPaymentCallback() {
        return paymentCallback;
    }

    public String getProductId() {
        return productId;
    }

    public String getChannelId() {
        return channelId;
    }

    public boolean isAutoLogin() {
        return autoLogin;
    }

    public void setAutoLogin(boolean autoLogin) {
        this.autoLogin = autoLogin;
    }

    public ProductInfo getProductInfo() {
        return productInfo;
    }

    public Activity getCurrentActivity() {
        return activity;
    }

    public QGUserData getUserData() {
        // Null when no session exists; a session without user data also yields null.
        UserSession userSession = GameSdkManager.getInstance().getUserSession();
        return userSession == null ? null : userSession.getUserData();
    }

    public void destroy(Activity activity) {

        // Remembers the Activity used for teardown so any later call reads this one.
        this.activity = activity;

        // Teardown order: stop the main SDK service, tell the connection service to end its
        // connection, clear the session, then release shared state.
        Intent intent = new Intent(activity, QuickGameSdkService.class);
        intent.setAction("com.torrora.android.ACTION_DESTORY");
        // stopService matches by component, so the action set on this Intent does not affect which
        // service is stopped.
        activity.stopService(intent);

        intent = new Intent(activity, QGConnectionService.class);
        intent.setAction("connect_end");
        activity.startService(intent);

        GameSdkManager.getInstance().setUserSession(null);

        SdkStateManager.getInstance().release();

    }

    /**
     * Inner (non-static) class, so it writes the outer productInfo field and reads sdkCallback
     * directly; it holds its own Activity reference for UI-thread posting and Intents.
     */
    class InitTask implements Runnable {

        Activity activity;

        public InitTask(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {

            Log.d("quickgame", "request productInfo");
            // Blocking network request; a null result means initialization failed and leaves
            // productInfo null, so every init-gated call keeps failing until init is run again.
            productInfo = ProductInfo.request(activity);
            if (productInfo != null) {
                GameSdkManager.getInstance().setProductInfo(productInfo);
            }

            if (productInfo != null) {

                UpdateInfo updateInfo = productInfo.getUpdateInfo();
                // 判断版本，如果提示更新要弹出对话框
                if (updateInfo != null) {

                    int version = updateInfo.getVersionCode();

                    // Any newer server version opens the update screen here, forced or not; for
                    // example installed 11 against server 12 shows it even when force is off.
                    if (AppUtils.getVersionCode(activity) < version) {

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(InitTask.this.activity, HWLoginActivity.class);
                                intent.setAction("com.torrora.android.sdk.download_update");
                                InitTask.this.activity.startActivity(intent);
                            }
                        });
                    }
                }

                // The service's init action and the success callback both go out after the update
                // check, so the game may get onInitFinished(true) while the update screen is
                // opening.
                Intent intent = new Intent(activity, QuickGameSdkService.class);
                intent.setAction("com.torrora.android.ACTION_INIT");
                activity.startService(intent);

                // Callbacks are posted to the UI thread because the game may touch views inside
                // them; sdkCallback is not null-checked on this path, so init must have supplied
                // one.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        sdkCallback.onInitFinished(true);
                    }
                });
            } else {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        sdkCallback.onInitFinished(false);
                    }
                });
            }
        }
    }

    public void onActivityStart(Activity activity) {
    }

    public void onActivityResume(Activity activity) {
    }

    public void onActivityPause(Activity activity) {
    }

    /**
     * Only wallet results are handled here, and only after a pay call has stored a payment
     * callback; everything else is just logged.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.d(TAG, "onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode);

        if (paymentCallback != null) {
            WalletPayHelper.handleActivityResult(requestCode, resultCode, data, paymentCallback);
        }
    }

    /**
     * The host Activity must forward its permission results here, or the grant and deny callbacks,
     * and with them initialization, never run.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    /**
     * 根据资源名称和类型取资源id
     */
    public int getResourceId(String name, String type) {
        // getIdentifier returns 0 when no resource matches the name and type in this app's
        // package; needs the stored Activity to be set.
        return activity.getResources().getIdentifier(name, type, activity.getPackageName());
    }

    private static class InstanceHolder {
        private static QuickGameSDKImpl instance = new QuickGameSDKImpl();
    }

    /**
     * The only path that reports init failure without running InitTask; the callback fires on
     * dismissal, so it waits until the user closes the dialog.
     */
    private void showInitFailedDialog(Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(ResourceIds.StringIds.hwNetworkDialogTitle);
        builder.setMessage(ResourceIds.StringIds.hwNetworkDialogMessage);
        builder.setPositiveButton(ResourceIds.StringIds.hwNetworkDialogOk, null);
        AlertDialog dialog = builder.create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (sdkCallback != null)
                    sdkCallback.onInitFinished(false);
            }
        });
        dialog.show();
    }

    public QGUserBindInfo getUserBindInfo() {
        QGUserBindInfo userBindInfo;
        // Not logged in returns null; otherwise the session's bind info, or a new empty one, is
        // returned with the current uid set on it.
        if (getUserData() == null) {
            Log.e(TAG, "getUserBindInfo error . Account not logged.");
            userBindInfo = null;
        } else {
            userBindInfo = GameSdkManager.getInstance().getUserSession().getBindInfo();
            if (userBindInfo == null) {
                userBindInfo = new QGUserBindInfo();
            }
            userBindInfo.setUid(getUserData().getUid());
        }
        return userBindInfo;
    }

    private void initChannelId(Context context) {

        // All three sources are read up front, even though the storage copies matter only when the
        // asset value is rejected.
        String assetsChanId = this.readChannelIdFromAssets(context);
        String sdCardChanId = this.readChannelIdFromSdCard(context);
        String pkgDirChanId = this.readChannelIdFromPackageDir(context);

        /**
         * apk默认配置像是优先读取asset中channelId
         */
        if (!TextUtils.isEmpty(assetsChanId) &&
                !"default".equalsIgnoreCase((assetsChanId.trim())) &&
                !"null".equalsIgnoreCase(assetsChanId.trim()) &&
                !"".equals(assetsChanId.trim()) &&
                !"0".equalsIgnoreCase(assetsChanId.trim())) {
            channelId = assetsChanId.trim();
            writeChannelIdToSdCard(channelId);
            writeChannelIdToPackageDir(context, channelId);
        } else {
            // Fallback order is the per-package file, then the shared quickgame file, then
            // "default"; these stored values are used as read, without trimming.
            if (TextUtils.isEmpty(pkgDirChanId)) {
                if (TextUtils.isEmpty(sdCardChanId)) {
                    channelId = "default";
                } else {
                    channelId = sdCardChanId;
                }
            } else {
                channelId = pkgDirChanId;
            }
        }
        QGLog.e("qg_channelId", "" + channelId);

    }

    /**
     * Reads external storage at quickgame/<package name>/cid.qg; returns null when storage is not
     * mounted, the file or a folder is missing, the file is empty, or reading throws.
     */
    private String readChannelIdFromPackageDir(Context context) {

        String pkgChanId = null;

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File sdCardDir = Environment.getExternalStorageDirectory();
            File QGFile = new File(sdCardDir, "quickgame");
            if (!QGFile.exists()) {
                return null;
            }
            QGFile = new File(QGFile , context.getPackageName());
            if (!QGFile.exists()){
                return null;
            }
            QGFile = new File(QGFile, "cid.qg");
            if (!QGFile.exists() || QGFile.length() == 0) {
                return null;
            }
            try {
                FileInputStream fis = new FileInputStream(QGFile);
                // Reads in 100-byte chunks, decoding each chunk on its own as UTF-8 and appending
                // the text.
                byte[] buffer = new byte[100];
                StringBuffer sb = new StringBuffer();
                int len = 0;
                while ((len = fis.read(buffer)) != -1) {
                    sb.append(new String(buffer, 0, len, "utf-8"));
                }
                fis.close();
                pkgChanId = sb.toString();
            } catch (Exception e) {
                QGLog.e("getChannelId-->read package", e.getMessage());
            }
        }
        return pkgChanId;
    }

    /**
     * Same as the per-package reader but uses quickgame/cid.qg directly under external storage, a
     * location shared by any app using this layout.
     */
    private String readChannelIdFromSdCard(Context context) {

        String sdCardChanId = null;

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File sdCardDir = Environment.getExternalStorageDirectory();
            File QGFile = new File(sdCardDir, "quickgame");
            if (!QGFile.exists()) {
                return null;
            }
            QGFile = new File(QGFile, "cid.qg");
            if (!QGFile.exists() || QGFile.length() == 0) {
                return null;
            }
            try {
                FileInputStream fis = new FileInputStream(QGFile);
                byte[] buffer = new byte[100];
                StringBuffer sb = new StringBuffer();
                int len = 0;
                while ((len = fis.read(buffer)) != -1) {
                    sb.append(new String(buffer, 0, len, "utf-8"));
                }
                fis.close();
                sdCardChanId = sb.toString();
            } catch (Exception e) {
                QGLog.e("getChannelId-->read locol", e.getMessage());
            }
        }
        return sdCardChanId;
    }

    /**
     * Returns the whole text of quickgame_sdk/channel_id.txt from the APK assets, or null when the
     * file is empty or cannot be opened; the caller filters placeholder values.
     */
    private String readChannelIdFromAssets(Context context) {

        String assetsChanId = null;

        AssetManager assetManager = context.getAssets();
        try {
            InputStream fis = assetManager.open("quickgame_sdk/channel_id.txt");
            StringBuffer sb = new StringBuffer();
            byte[] buffer = new byte[100];
            int len = 0;
            while ((len = fis.read(buffer)) != -1) {
                sb.append(new String(buffer, 0, len, "utf-8"));
            }
            fis.close();

            String chanId = null;
            // An empty file leaves chanId null, which neither branch below assigns, so the method
            // returns null.
            if (sb.length() != 0) {
                chanId = sb.toString();
            }

            // Placeholders and real ids are both returned as read, with no trimming, since
            // initChannelId does the trimming and filtering.
            if ("default".equals(chanId) ||
                    "null".equals(chanId) ||
                    "".equals(chanId) ||
                    "0".equals(chanId)) {
                assetsChanId = chanId;
            } else {
                if (!TextUtils.isEmpty(chanId))
                    assetsChanId = chanId;
            }

        } catch (IOException e) {
            QGLog.e("getChannelId-->read config", e.getMessage());
        }
        return assetsChanId;
    }

    private void writeChannelIdToSdCard(String assetsChanId) {

        // Empty and exact "default" values are never stored, so a placeholder cannot overwrite a
        // saved real id.
        if (TextUtils.isEmpty(assetsChanId)) {
            QGLog.e("getChannelId-->write to local", "channelId is null");
            return;
        }

        if ("default".equals(assetsChanId)) {
            QGLog.e("getChannelId-->write to local", "channelId is default");
            return;
        }

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            FileOutputStream fos = null;
            try {
                File sdCardDir = Environment.getExternalStorageDirectory();
                File QGFile = new File(sdCardDir, "quickgame");
                if (!QGFile.exists()) {
                    // The parent folder is created on first write; a mkdirs failure shows up as an
                    // exception from the stream below, which is logged.
                    QGFile.mkdirs();
                }
                QGFile = new File(QGFile, "cid.qg");
                // An existing file is deleted and recreated so the new id replaces the old
                // contents rather than mixing with them.
                if (QGFile.exists()) {
                    QGFile.delete();
                    QGFile.createNewFile();
                }
                fos = new FileOutputStream(QGFile);

                // Writes the id as bytes in the platform default charset; the readers decode it as
                // UTF-8.
                fos.write(assetsChanId.getBytes());
                fos.flush();
            } catch (Exception e) {
                QGLog.e("getChannelId-->write to local", e.getMessage());
            } finally {
                if (null != fos) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        // 关闭失败时忽略
                    }
                }
            }
        } else {
            QGLog.e("getChannelId-->write to local", "not find sd card");
        }
    }

    /**
     * Writes the static channelId field rather than the parameter; initChannelId sets that field
     * to the same value just before calling this.
     */
    private void writeChannelIdToPackageDir(Context context , String assetsChanId) {

        if (TextUtils.isEmpty(channelId)) {
            QGLog.e("getChannelId-->write to package", "channelId is null");
            return;
        }

        if ("default".equals(channelId)) {
            QGLog.e("getChannelId-->write to package", "channelId is default");
            return;
        }

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            FileOutputStream fos = null;
            try {
                File sdCardDir = Environment.getExternalStorageDirectory();
                File QGFile = new File(sdCardDir, "quickgame");
                if (!QGFile.exists()) {
                    QGFile.mkdirs();
                }
                // Creates both the shared quickgame folder and the per-package subfolder,
                // mirroring the path readChannelIdFromPackageDir reads.
                QGFile = new File(QGFile, context.getPackageName());
                if (!QGFile.exists()){
                    QGFile.mkdirs();
                }
                QGFile = new File(QGFile, "cid.qg");
                if (QGFile.exists()) {
                    QGFile.delete();
                    QGFile.createNewFile();
                }
                fos = new FileOutputStream(QGFile);

                // The per-package copy is the first fallback initChannelId checks when a later
                // asset value is a placeholder.
                fos.write(channelId.getBytes());
                fos.flush();
            } catch (Exception e) {
                QGLog.e("getChannelId-->write to local", e.getMessage());
            } finally {
                if (null != fos) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        // 关闭失败时忽略
                    }
                }
            }
        } else {
            QGLog.e("getChannelId-->write to local", "not find sd card");
        }
    }

}
