/*
 * Shows the account center and its sub-screens by swapping either the content view or a fragment.
 * It talks to the SDK service through two binders: the user-center binder handles user info,
 * password change and Facebook bind or unbind, and the account binder handles email verify codes
 * and email registration. Each call answers with a local broadcast whose action, minus the shared
 * prefix, decides the next screen. GET_USERINFO redraws the center, failures toast an error,
 * EMAIL_VERIFY opens the code screen, a password change returns to the center, and other successes
 * refetch user info. Each redraw reads QuickGameSDKImpl's current user data and bind info.
 */
package com.torrora.android.sdk.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torrora.android.sdk.QuickGameSDKImpl;
import com.torrora.android.sdk.bean.QGUserBindInfo;
import com.torrora.android.sdk.c.ui.ConfirmFragment;
import com.torrora.android.sdk.c.ui.InputValidator;
import com.torrora.android.sdk.c.ui.VerifyCodeFragment;
import com.torrora.android.sdk.c.ui.form.ToastUtil;
import com.torrora.android.sdk.dialog.BaseFragment;
import com.torrora.android.sdk.resources.ResourceIds.LayoutIds;
import com.torrora.android.sdk.resources.ResourceIds.StringIds;
import com.torrora.android.sdk.resources.ResourceIds.ViewIds;
import com.torrora.android.sdk.service.QuickGameSdkService;
import com.torrora.android.sdk.service.auth.AccountBinder;
import com.torrora.android.sdk.service.auth.UserCenterBinder;
import com.torrora.android.sdk.thirdparty.ThirdPartyLoginHelper;
import com.torrora.android.sdk.thirdparty.ThirdPartyLoginListener;
import com.torrora.android.sdk.utils.SdkEnvironment;

import org.json.JSONObject;

/**
 * 用户中心：用户名、邮箱和Facebook绑定、修改密码、注销
 */
public class HWAccountCenterActivity extends FragmentActivity implements View.OnClickListener, ConfirmFragment.Callback,
        VerifyCodeFragment.Callback, ThirdPartyLoginListener {

    /**
     * The prefix removed from every received action; all seven registered actions start with it.
     */
    private final static String ACTION = "com.torrora.android.sdk.";

    private UserCenterBinder userCenter;
    private AccountBinder account;
    /**
     * The sub-screen fragment currently filling the content, or null while a layout is shown
     * directly.
     */
    private BaseFragment fragment;
    /**
     * The address entered on the confirm screen, later given to the verify-code screen.
     */
    private String email;
    private final ThirdPartyLoginHelper loginHelper = new ThirdPartyLoginHelper();

    /**
     * Two instances of one class; the binder's type tells which service connected.
     */
    private final ServiceConnection userCenterConnection = new Connection(), accountConnection = new Connection();

    private class Connection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Anything that is not an AccountBinder is taken as the user-center binder. That
            // binder requests user info as soon as it connects.
            if (service instanceof AccountBinder) {
                account = (AccountBinder) service;
            } else {
                userCenter = (UserCenterBinder) service;
                userCenter.getUserInfo();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Example: com.torrora.android.sdk.EMAIL_VERIFY becomes EMAIL_VERIFY.
            String action = intent.getAction().substring(ACTION.length());
            // GET_USERINFO redraws whatever its result extra says; every other action is checked
            // for failure first.
            if ("GET_USERINFO".equals(action)) {
                showCenter();
            } else if (!intent.getBooleanExtra("result", false)) {
                showError(intent);
            } else if ("EMAIL_VERIFY".equals(action)) {
                ToastUtil.showToast(HWAccountCenterActivity.this, getString(StringIds.hwMsgSendCodeSuccessful));
                // A resend from the code screen also produces EMAIL_VERIFY. This check keeps the
                // existing code screen instead of adding another.
                if (!(fragment instanceof VerifyCodeFragment)) {
                    VerifyCodeFragment verify = new VerifyCodeFragment();
                    verify.setEmail(email);
                    verify.setListener(HWAccountCenterActivity.this);
                    show(verify);
                }
            } else if ("MODIYF_PASSWORD".equals(action)) {
                ToastUtil.showToast(HWAccountCenterActivity.this, getString(StringIds.hwSubmitSuccess));
                showCenter();
            } else {
                // Remaining successes (bind, unbind, email registration) refetch user info, and
                // the GET_USERINFO reply then redraws the center.
                userCenter.getUserInfo();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Draws the center before binding, from whatever user data is already held.
        showCenter();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"GET_USERINFO", "GET_USERINFO_ERROR", "MODIYF_PASSWORD", "THIRD_LOGIN_BIND",
                "THIRD_LOGIN_UNBIND", "EMAIL_VERIFY", "GUEST_REGIST_EMAIL"}) {
            filter.addAction(ACTION + action);
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        bindService(new Intent(this, QuickGameSdkService.class).setAction(QuickGameSdkService.ACTION_BIND_USER_CENTER), userCenterConnection, BIND_AUTO_CREATE);
        bindService(new Intent(this, QuickGameSdkService.class).setAction(QuickGameSdkService.ACTION_BIND_ACCOUNT), accountConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        unbindService(userCenterConnection);
        unbindService(accountConnection);
        super.onDestroy();
    }

    /**
     * Drops any sub-screen fragment, then re-inflates the center layout. Without user data the
     * layout stays unwired, with no click listeners.
     */
    private void showCenter() {
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().remove(fragment).commit();
            fragment = null;
        }
        setContentView(LayoutIds.hwActivityAccountcenter);
        QuickGameSDKImpl sdk = QuickGameSDKImpl.getInstance();
        if (sdk.getUserData() == null) {
            return;
        }
        for (int id : new int[] {ViewIds.tvChangePassword, ViewIds.tvLogoutAccount, ViewIds.tvEmailBind, ViewIds.tvFacebookBind}) {
            findViewById(id).setOnClickListener(this);
        }
        ((TextView) findViewById(ViewIds.tvUserName)).setText(sdk.getUserData().getUserName());
        QGUserBindInfo bindInfo = sdk.getUserBindInfo();
        // With no bound email, the change-password entry is hidden. With one, the email is shown
        // and the bind entry is hidden.
        if (TextUtils.isEmpty(bindInfo.getEmail())) {
            findViewById(ViewIds.tvChangePassword).setVisibility(View.GONE);
        } else {
            ((TextView) findViewById(ViewIds.tvEmail)).setText(bindInfo.getEmail());
            findViewById(ViewIds.tvEmailBind).setVisibility(View.GONE);
        }
        // A bound Facebook id switches the status and button text to the unbind form. onClick
        // reads the same id to choose between bind and unbind.
        if (!TextUtils.isEmpty(bindInfo.getFacebookId())) {
            ((TextView) findViewById(ViewIds.tvBindStatus)).setText(StringIds.hwAccountCenterStatusIsBinding);
            ((TextView) findViewById(ViewIds.tvFacebookBind)).setText(StringIds.hwAccountCenterUnbind);
        }
    }

    /**
     * replace() swaps only fragments, so views set by setContentView are removed first to keep
     * them from showing under the fragment.
     */
    private void show(BaseFragment fragment) {
        this.fragment = fragment;
        ((ViewGroup) findViewById(android.R.id.content)).removeAllViews();
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }

    /**
     * Uses the error extra first, then the message in the data JSON. Parse failures are ignored,
     * and an empty result falls back to the generic error text.
     */
    private void showError(Intent intent) {
        String message = intent.getStringExtra("error");
        if (message == null) {
            try {
                message = new JSONObject(intent.getStringExtra("data")).optString("message");
            } catch (Exception e) {
            }
        }
        ToastUtil.showToast(this, TextUtils.isEmpty(message) ? getString(SdkEnvironment.ErrorKeys.generic_error) : message);
    }

    /**
     * Returns null after a toast: an empty password gets the empty-password text, and any other
     * invalid input gets the invalid-password text.
     */
    private String password(int id) {
        String password = ((TextView) findViewById(id)).getText().toString();
        if (!InputValidator.isValidPassword(password)) {
            ToastUtil.showToast(this, getString(TextUtils.isEmpty(password) ? StringIds.hwErrorPasswordEmpty : StringIds.hwErrorPasswordInvalid));
            return null;
        }
        return password;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ViewIds.tvChangePassword) {
            setContentView(LayoutIds.hwActivityChangepassword);
            findViewById(ViewIds.tvSubmit).setOnClickListener(this);
        } else if (id == ViewIds.tvSubmit) {
            String oldPassword = password(ViewIds.etOldPw);
            // The new password is checked only after the old one passes, so at most one toast
            // appears.
            String newPassword = oldPassword == null ? null : password(ViewIds.etNewPw);
            if (newPassword != null) {
                userCenter.modifyPassword(oldPassword, newPassword);
            }
        } else if (id == ViewIds.tvLogoutAccount) {
            QuickGameSDKImpl.getInstance().logout(this);
            finish();
        } else if (id == ViewIds.tvEmailBind) {
            ConfirmFragment confirm = ConfirmFragment.newInstance();
            confirm.setListener(this);
            show(confirm);
        } else if (TextUtils.isEmpty(QuickGameSDKImpl.getInstance().getUserBindInfo().getFacebookId())) {
            loginHelper.setListener(this);
            loginHelper.init();
            loginHelper.startLogin(this);
        } else {
            userCenter.unbindThirdLogin(QuickGameSDKImpl.getInstance().getUserBindInfo().getFacebookId(), ThirdPartyLoginHelper.PLATFORM_FACEBOOK);
        }
    }

    @Override
    public void onBackPressed() {
        // The logout entry exists only in the center layout, so its absence means a sub-screen is
        // showing, and back returns to the center.
        if (findViewById(ViewIds.tvLogoutAccount) == null) {
            showCenter();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes every result to the login helper.
        loginHelper.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCancel() {
        showCenter();
    }

    @Override
    public void onConfirm(String mail) {
        email = mail;
        // Remembered for the verify-code screen that opens when EMAIL_VERIFY succeeds.
        account.sendEmailVerifyCode(mail, "1");
    }

    @Override
    public void onConfirm(String mail, String code, String password) {
        // On success, the receiver's default branch refetches user info.
        account.guestRegisterEmailAccount(mail, code, password);
    }

    @Override
    public void onSendCode(String mail) {
        account.sendEmailVerifyCode(mail, "1");
    }

    @Override
    public void onSuccess(String platform, String uid, String token, String extra) {
        // The binder takes its arguments in a different order from this callback: uid, extra,
        // platform, token.
        userCenter.bindThirdLogin(uid, extra, platform, token);
    }

    @Override
    public void onMessage(String message) {
        ToastUtil.showToast(this, message);
    }
}
