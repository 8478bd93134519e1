/*
 * Runs the SDK login screen and reports the outcome to the game. On creation it binds to
 * QuickGameSdkService for an AccountBinder, and once connected it picks the first screen from the
 * launching intent's action: update info, a silent login, or the normal login flow. Each user step
 * calls the binder, usually behind a waiting dialog, and results come back as local broadcasts
 * that the receiver turns into messages, new screens or a success tip. The "qg_login" preferences
 * hold the last account and token, which feed the countdown auto-login. A dismissed success tip
 * reports code 1 and finishes; exiting reports code 2.
 */
package com.torrora.android.sdk.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.torrora.android.sdk.QuickGameSDKImpl;
import com.torrora.android.sdk.c.ui.AgreementFragment;
import com.torrora.android.sdk.c.ui.ConfirmFragment;
import com.torrora.android.sdk.c.ui.GuestTipsFragment;
import com.torrora.android.sdk.c.ui.LoginFragment;
import com.torrora.android.sdk.c.ui.NicknameInputFragment;
import com.torrora.android.sdk.c.ui.SmsCodeFragment;
import com.torrora.android.sdk.c.ui.TipDialogFragment;
import com.torrora.android.sdk.c.ui.VerifyCodeFragment;
import com.torrora.android.sdk.c.ui.WaitingDialog;
import com.torrora.android.sdk.dialog.AccountInfoFragment;
import com.torrora.android.sdk.dialog.BaseFragment;
import com.torrora.android.sdk.dialog.CountdownLoginDialog;
import com.torrora.android.sdk.dialog.MessageDialog;
import com.torrora.android.sdk.dialog.TimedWaitDialog;
import com.torrora.android.sdk.model.QGUserHolder;
import com.torrora.android.sdk.model.SdkSession;
import com.torrora.android.sdk.resources.ResourceIds;
import com.torrora.android.sdk.service.QuickGameSdkService;
import com.torrora.android.sdk.service.auth.AccountBinder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录界面：更新提示、自动登录、账号登录、注册、游客、Facebook、找回密码，结果回调给游戏
 */
public class HWLoginActivity extends FragmentActivity implements LoginFragment.Callback, CountdownLoginDialog.Callback,
        AccountInfoFragment.Listener, WaitingDialog.CancelListener {

    /**
     * Prefix shared by the launching intent's actions and every broadcast action; the receiver
     * strips it, so "com.torrora.android.sdk.LOGIN_RAND" becomes "LOGIN_RAND".
     */
    private final static String ACTION = "com.torrora.android.sdk.";

    /**
     * Created on the thread that builds the activity, the main thread; only handed out through
     * getHandler.
     */
    private final Handler handler = new Handler();

    /**
     * Fragment whose back rule and activity results apply; kept in step by show, back and
     * setCurrentFragment.
     */
    private BaseFragment currentFragment;

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; every server request of this
     * screen goes through it.
     */
    private AccountBinder accountBinder;

    /**
     * Stores userName, token and loginType from the last successful login that was not a silent
     * one.
     */
    private SharedPreferences prefs;

    /**
     * The waiting dialog last shown; onCancel dismisses it and clears the reference.
     */
    private WaitingDialog waitingDialog;

    /**
     * Kept so AUTO_LOGIN results can show the user name on this dialog, or dismiss it on failure.
     */
    private CountdownLoginDialog countdownDialog;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast holds because onBind returns an AccountBinder for ACTION_BIND_ACCOUNT, the
            // action used in onCreate.
            accountBinder = (AccountBinder) service;
            String action = getIntent().getAction();
            String token = prefs.getString("token", null);
            // The update screen comes first; its onConfirm continues to login unless the update is
            // forced.
            if ((ACTION + "download_update").equals(action)) {
                show(AccountInfoFragment.newInstance());
            } else if ((ACTION + "ACTION_AUTO_REGISTER_AND_LOGIN").equals(action)) {
                // Silent start: a saved token goes to autoLoginWithoutView, otherwise randomLogin
                // is used, with no login form shown.
                showWaiting();
                if (token != null) {
                    accountBinder.autoLoginWithoutView(token);
                } else {
                    accountBinder.randomLogin();
                }
            } else {
                // Any other action takes the normal path; a missing "autologin" extra means the
                // login form rather than the countdown.
                login(getIntent().getBooleanExtra("autologin", false));
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            accountBinder = null;
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every registered action carries the prefix, so the substring is the short name
            // compared below.
            String action = intent.getAction().substring(ACTION.length());
            String data = intent.getStringExtra("data");
            String error = intent.getStringExtra("error");
            // When the "result" extra is absent, the presence of data decides; broadcastData sends
            // only data, so it counts as success, while broadcastError sends false.
            boolean ok = intent.getBooleanExtra("result", data != null);
            // Any result ends the wait, so the waiting dialog is dismissed before branching.
            onCancel();
            // EMAIL_VERIFY packs its outcome in the JSON data: its own "result" decides success,
            // and the message comes from "message", falling back to "error"; unparsable JSON
            // counts as failure.
            if ("EMAIL_VERIFY".equals(action)) {
                try {
                    JSONObject result = new JSONObject(data);
                    ok = result.getBoolean("result");
                    error = result.optString("message", result.optString("error"));
                } catch (JSONException e) {
                    ok = false;
                }
            }
            if (!ok) {
                showMessage(error);
                // Both AUTO_LOGIN and AUTO_LOGIN_WITHOUT_VIEW match the prefix, so a failed
                // automatic login drops the countdown and falls back to the login form.
                if (action.startsWith("AUTO_LOGIN")) {
                    if (countdownDialog != null) {
                        countdownDialog.dismissAllowingStateLoss();
                    }
                    login(false);
                }
            } else if ("USER_AGREEMENT".equals(action)) {
                ((TextView) findViewById(ResourceIds.ViewIds.tvContent)).setText(data);
            } else if ("EMAIL_VERIFY".equals(action)) {
                // The code was sent, so a timed wait dialog is shown instead of a new screen.
                TimedWaitDialog.newInstance().show(getSupportFragmentManager(), getString(ResourceIds.StringIds.hwMsgSendCodeSuccessful));
            } else if ("AUTO_LOGIN".equals(action)) {
                // Success of the countdown login only updates the countdown dialog with the user
                // name.
                countdownDialog.showResult(accountBinder.getSession().getUserSession().getUserData().getUserName());
            } else {
                // Remaining successes: LOGIN, LOGIN_RAND, ACCOUNT_REGIST, GUEST_REGIST_EMAIL,
                // RESET_PASSWORD and AUTO_LOGIN_WITHOUT_VIEW.
                SdkSession session = accountBinder.getSession();
                // A silent login leaves the saved credentials untouched; every other success
                // overwrites name, token and loginType.
                if (!"AUTO_LOGIN_WITHOUT_VIEW".equals(action)) {
                    prefs.edit().putString("userName", session.getUserSession().getUserData().getUserName())
                            .putString("token", session.getUserSession().getToken())
                            .putInt("loginType", session.getLoginType()).apply();
                }
                GuestTipsFragment tips = GuestTipsFragment.newInstance();
                // After LOGIN_RAND the guest tips may offer binding an email (bindEmail) or just
                // closing to the success tip.
                if ("LOGIN_RAND".equals(action) && tips.shouldShowGuestTips(HWLoginActivity.this)) {
                    tips.setListener(new GuestTipsFragment.Callback() {
                        @Override
                        public void onLogin() {
                            bindEmail();
                        }

                        @Override
                        public void onClose() {
                            showSuccess();
                        }
                    });
                    show(tips);
                } else {
                    showSuccess();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded before binding, because onServiceConnected reads the saved token.
        prefs = getSharedPreferences("qg_login", MODE_PRIVATE);
        // The bind action makes onBind return an AccountBinder; the connection callback arrives
        // later on the main thread.
        bindService(new Intent(this, QuickGameSdkService.class).setAction(QuickGameSdkService.ACTION_BIND_ACCOUNT), connection, BIND_AUTO_CREATE);
    }

    /**
     * 只有玩家正在使用的登录界面处理结果（更新界面上可能还叠着一个登录界面）
     */
    @Override
    protected void onStart() {
        super.onStart();
        // All nine result actions, each with the prefix; results arriving while the activity is
        // stopped are not delivered here.
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"LOGIN", "LOGIN_RAND", "ACCOUNT_REGIST", "AUTO_LOGIN", "AUTO_LOGIN_WITHOUT_VIEW",
                "EMAIL_VERIFY", "GUEST_REGIST_EMAIL", "RESET_PASSWORD", "USER_AGREEMENT"}) {
            filter.addAction(ACTION + action);
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    }

    @Override
    protected void onStop() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the bindService call in onCreate.
        unbindService(connection);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // With no current fragment, or one that refuses, the back press is ignored entirely.
        if (currentFragment != null && currentFragment.isBackAllowed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every result to the current fragment so it can handle activities it started.
        currentFragment.onActivityResult(requestCode, resultCode, data);
    }

    private void login(boolean autoLogin) {
        String token = prefs.getString("token", null);
        // The countdown needs both the autoLogin request and a saved token; loginType defaults to
        // 0 when none was saved.
        if (autoLogin && token != null) {
            countdownDialog = CountdownLoginDialog.newInstance(prefs.getString("userName", null), token, prefs.getInt("loginType", 0));
            countdownDialog.show(getSupportFragmentManager().beginTransaction(), "countdown");
        } else {
            LoginFragment fragment = LoginFragment.newInstance();
            fragment.setListener(this);
            show(fragment);
        }
    }

    private void show(BaseFragment fragment) {
        currentFragment = fragment;
        // Each screen replaces the content view and goes on the back stack;
        // commitAllowingStateLoss lets this run from service and broadcast callbacks after state
        // may have been saved.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).addToBackStack(null).commitAllowingStateLoss();
    }

    private void back() {
        // Pops synchronously so the fragment now in the content view can be read straight away;
        // with an empty stack it is null.
        getSupportFragmentManager().popBackStackImmediate();
        currentFragment = (BaseFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private void showWaiting() {
        waitingDialog = WaitingDialog.newInstance();
        waitingDialog.show(getSupportFragmentManager(), getString(ResourceIds.StringIds.hwMsgLogin));
    }

    private void showMessage(String message) {
        MessageDialog.newInstance().show(getSupportFragmentManager(), message);
    }

    private void showSuccess() {
        // Dismissing this tip leads to onResultShown, which reports success and finishes.
        TipDialogFragment tip = TipDialogFragment.newInstance(0, accountBinder.getSession().getUserSession().getUserData().getUserName());
        tip.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                onResultShown();
            }
        });
        tip.show(getSupportFragmentManager(), "tip");
    }

    private void report(int stateCode, String msg) {
        // Codes sent from this screen: 1 after a shown success, 2 when the player exits.
        QGUserHolder holder = new QGUserHolder();
        holder.setStateCode(stateCode);
        holder.setMsg(msg);
        QuickGameSDKImpl.getInstance().checkLoginState(holder);
    }

    /**
     * 游客升级：填邮箱、收验证码、设密码
     */
    private void bindEmail() {
        // Two steps on the back stack: the email screen, then the code-and-password screen; cancel
        // in either pops one step.
        ConfirmFragment fragment = ConfirmFragment.newInstance();
        fragment.setListener(new ConfirmFragment.Callback() {
            @Override
            public void onCancel() {
                back();
            }

            @Override
            public void onConfirm(String email) {
                VerifyCodeFragment fragment = new VerifyCodeFragment();
                fragment.setEmail(email);
                fragment.setListener(new VerifyCodeFragment.Callback() {
                    @Override
                    public void onCancel() {
                        back();
                    }

                    @Override
                    public void onConfirm(String email, String code, String newPassword) {
                        showWaiting();
                        accountBinder.guestRegisterEmail(email, code, newPassword);
                    }

                    @Override
                    public void onSendCode(String email) {
                        // Sends the code with type "1"; the password reset path uses "2".
                        accountBinder.sendEmailVerify(email, "1");
                    }
                });
                show(fragment);
            }
        });
        show(fragment);
    }

    @Override
    public void onRegister() {
        // Registration starts on the agreement screen, and its text is filled in by the
        // USER_AGREEMENT broadcast requested after it is shown.
        AgreementFragment fragment = AgreementFragment.newInstance();
        fragment.setListener(new AgreementFragment.Callback() {
            @Override
            public void onCancel() {
                back();
            }

            @Override
            public void onConfirm(String account, String password) {
                showWaiting();
                accountBinder.registerAccount(account, password);
            }
        });
        show(fragment);
        accountBinder.getUserAgreement();
    }

    @Override
    public void onMessage(String message) {
        showMessage(message);
    }

    @Override
    public void onLogin(String account, String password) {
        showWaiting();
        accountBinder.loginAccount(account, password);
    }

    @Override
    public void onThirdPartyLogin(String platform, String token, String clientId) {
        showWaiting();
        // The binder takes clientId before token, the reverse of this callback's order.
        accountBinder.thirdLogin(platform, clientId, token);
    }

    @Override
    public String getAccount() {
        // Last saved user name, or null when no login has been saved yet.
        return prefs.getString("userName", null);
    }

    @Override
    public void onClose() {
        // Closing the login form does not cancel; it starts randomLogin behind a waiting dialog.
        showWaiting();
        accountBinder.randomLogin();
    }

    @Override
    public void onExit() {
        // Only reports cancellation; the activity is not finished here.
        report(2, "login cancelled");
    }

    @Override
    public void onForgotPassword() {
        // Password reset mirrors bindEmail: email first, then code and new password, each cancel
        // popping one screen.
        NicknameInputFragment fragment = NicknameInputFragment.newInstance();
        fragment.setListener(new NicknameInputFragment.Callback() {
            @Override
            public void onCancel() {
                back();
            }

            @Override
            public void onConfirm(String email) {
                SmsCodeFragment fragment = SmsCodeFragment.newInstance();
                fragment.setAccount(email);
                fragment.setListener(new SmsCodeFragment.Listener() {
                    @Override
                    public void onCloseClick() {
                        back();
                    }

                    @Override
                    public void onSendCodeClick(String email) {
                        accountBinder.sendEmailVerify(email, "2");
                    }

                    @Override
                    public void onSubmitClick(String account, String code, String password) {
                        showWaiting();
                        accountBinder.resetPassword(account, code, password);
                    }
                });
                show(fragment);
            }
        });
        show(fragment);
    }

    @Override
    public void onCountdownEnd(String token) {
        // The countdown ran out without cancel, so the saved token is used; the result returns as
        // AUTO_LOGIN.
        accountBinder.autoLogin(token);
    }

    @Override
    public void onCancelled() {
        // Cancelling the countdown shows the login form instead.
        login(false);
    }

    @Override
    public void onResultShown() {
        report(1, "");
        finish();
    }

    @Override
    public void onConfirm(String downloadUrl) {
        // Opens the download URL outside the SDK; with a forced update no login follows and the
        // update screen stays.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl)));
        if (!QuickGameSDKImpl.getInstance().getProductInfo().getUpdateInfo().isForceUpdate()) {
            // Login continues with the SDK's own auto-login setting rather than the launching
            // intent's extra.
            login(QuickGameSDKImpl.getInstance().isAutoLogin());
        }
    }

    @Override
    public void onCancel() {
        // Also called by the receiver for every result, so with no dialog showing it does nothing.
        if (waitingDialog != null) {
            waitingDialog.dismissAllowingStateLoss();
            waitingDialog = null;
        }
    }

    public AccountInfoFragment.Listener getAccountInfoListener() {
        return this;
    }

    /**
     * Lets a fragment shown outside show() become the one that back presses and activity results
     * use.
     */
    public void setCurrentFragment(BaseFragment fragment) {
        currentFragment = fragment;
    }

    public CountdownLoginDialog.Callback getCountdownCallback() {
        return this;
    }

    public Handler getHandler() {
        return handler;
    }
}
