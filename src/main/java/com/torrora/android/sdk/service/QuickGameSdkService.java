/*
 * Background service that gives each bound screen a binder chosen by the bind action, runs server
 * work one task at a time on a single worker thread, and returns results as local broadcasts
 * posted from the main thread. Start commands show or remove a floating overlay button that opens
 * the account center, or log out by clearing the session and removing that button. The session
 * lives in GameSdkManager together with the loginType kept here; setLoginType starts
 * QGConnectionService with "connect_start" and logout sends "connect_end".
 */
package com.torrora.android.sdk.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.torrora.android.sdk.QuickGameSDKImpl;
import com.torrora.android.sdk.activity.HWAccountCenterActivity;
import com.torrora.android.sdk.api.ApiEndpoints;
import com.torrora.android.sdk.api.RequestBuilder;
import com.torrora.android.sdk.model.SdkSession;
import com.torrora.android.sdk.model.UserSession;
import com.torrora.android.sdk.resources.ResourceIds;
import com.torrora.android.sdk.service.auth.AccountBinder;
import com.torrora.android.sdk.service.auth.FacebookShareBinder;
import com.torrora.android.sdk.service.auth.PaymentBinder;
import com.torrora.android.sdk.service.auth.ServiceBinder;
import com.torrora.android.sdk.service.auth.UserCenterBinder;
import com.torrora.android.sdk.utils.log.QGLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * SDK后台服务：界面绑定后通过各个Binder访问服务器，结果以广播返回
 */
public class QuickGameSdkService extends Service {

    private final static String TAG = "qg.service";

    public final static String ACTION_BIND_ACCOUNT = "com.torrora.android.sdk.BIND_ACCOUNT";
    public final static String ACTION_BIND_USER_CENTER = "com.torrora.android.sdk.BIND_USER_CENTER";
    public final static String ACTION_BIND_PAYMENT = "com.torrora.android.sdk.BIND_PAYMENT";
    public final static String ACTION_BIND_FACEBOOK_SHARE = "com.torrora.android.sdk.BIND_FACEBOOK_SHARE";

    /**
     * One worker thread, so tasks run in submission order and never overlap.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Only code 3 is acted on: it opens the URL in msg.obj, and NEW_TASK is needed because
            // it is started from a service.
            if (msg.what == 3) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse((String) msg.obj));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }
    };

    private int loginType;

    private ImageView floatView;

    @Override
    public IBinder onBind(Intent intent) {
        String action = intent.getAction();
        // The system caches the returned binder per distinct bind intent, so clients binding with
        // the same action share one instance; an unknown action gets a plain ServiceBinder.
        if (ACTION_BIND_ACCOUNT.equals(action)) {
            return new AccountBinder(this);
        } else if (ACTION_BIND_USER_CENTER.equals(action)) {
            return new UserCenterBinder(this);
        } else if (ACTION_BIND_PAYMENT.equals(action)) {
            return new PaymentBinder(this);
        } else if (ACTION_BIND_FACEBOOK_SHARE.equals(action)) {
            return new FacebookShareBinder(this);
        }
        return new ServiceBinder(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Under START_STICKY a restarted service may receive a null intent, which matches no
        // action.
        String action = intent == null ? null : intent.getAction();
        if ("com.torrora.android.ACTION_INIT".equals(action)) {
            Log.d(TAG, "sdk service started");
        } else if ("com.torrora.android.ACTION_ENABLE_FLOATVIEW".equals(action)) {
            showFloatView();
        } else if ("com.torrora.android.ACTION_DISABLE_FLOATVIEW".equals(action)) {
            removeFloatView();
        } else if ("com.torrora.android.ACTION_LOGOUT".equals(action)) {
            // Logout clears the user session, removes the overlay and ends the connection service.
            GameSdkManager.getInstance().setUserSession(null);
            removeFloatView();
            startService(new Intent(this, QGConnectionService.class).setAction("connect_end"));
        }
        return START_STICKY;
    }

    private void showFloatView() {
        // Only one floating view exists at a time; repeated enable commands do nothing.
        if (floatView != null) {
            return;
        }
        // Added as a system overlay: TYPE_APPLICATION_OVERLAY from Android O on, TYPE_PHONE
        // before; not focusable, so key input stays with the game.
        floatView = new ImageView(this);
        floatView.setId(QuickGameSDKImpl.getInstance().getResourceId("qg_float_view", "id"));
        floatView.setImageResource(ResourceIds.DrawableIds.qgFloatMainIcon);
        floatView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(QuickGameSdkService.this, HWAccountCenterActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        ((WindowManager) getSystemService(WINDOW_SERVICE)).addView(floatView, new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT));
    }

    private void removeFloatView() {
        // Nothing to remove when disabled twice or never shown.
        if (floatView != null) {
            ((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(floatView);
            floatView = null;
        }
    }

    @Override
    public void onDestroy() {
        removeFloatView();
        // Queued tasks still run, but runTask after this throws RejectedExecutionException.
        executor.shutdown();
        super.onDestroy();
    }

    public void runTask(Runnable task) {
        executor.execute(task);
    }

    /**
     * 用token登录，失败时把服务器的返回放入error.obj
     */
    public UserSession loginWithToken(String token, Message error) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("token", token);
        JSONObject rsp = ApiEndpoints.autoLogin(RequestBuilder.build(this, params));
        try {
            // Only a true "result" yields a session; false or a JSON error falls through and puts
            // the whole response in error.obj for the caller, returning null.
            if (rsp.getBoolean("result")) {
                return UserSession.parse(rsp.getString("data"));
            }
        } catch (JSONException e) {
            QGLog.LogException(e);
        }
        error.obj = rsp;
        return null;
    }

    public void setLoginType(int loginType) {
        // Kept for getSdkSession, which pairs it with the current user session.
        this.loginType = loginType;
        startService(new Intent(this, QGConnectionService.class).setAction("connect_start"));
    }

    public SdkSession getSdkSession() {
        // A new snapshot on each call, so it reflects the session and loginType at that moment.
        return new SdkSession(GameSdkManager.getInstance().getUserSession(), loginType);
    }

    public void postMessage(int what, String obj) {
        handler.obtainMessage(what, obj).sendToTarget();
    }

    public void broadcastResult(String action, boolean result) {
        // The four variants differ in which extras they set; broadcastData omits "result", so
        // receivers use their defaults: the login screen checks for data, the payment screen
        // assumes success.
        send(new Intent(action).putExtra("result", result));
    }

    public void broadcastResult(String action, boolean result, String data) {
        send(new Intent(action).putExtra("result", result).putExtra("data", data));
    }

    public void broadcastData(String action, String data) {
        send(new Intent(action).putExtra("data", data));
    }

    public void broadcastError(String action, String message) {
        send(new Intent(action).putExtra("result", false).putExtra("error", message));
    }

    private void send(final Intent intent) {
        intent.setPackage(getPackageName());
        // Posting keeps broadcasts in call order and sends them from the main thread whichever
        // thread called.
        handler.post(new Runnable() {
            @Override
            public void run() {
                LocalBroadcastManager.getInstance(QuickGameSdkService.this).sendBroadcast(intent);
            }
        });
    }
}
