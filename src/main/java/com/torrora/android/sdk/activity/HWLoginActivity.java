package com.torrora.android.sdk.activity;

import android.os.Handler;
import android.support.v4.app.FragmentActivity;

import com.torrora.android.sdk.dialog.AccountInfoFragment;
import com.torrora.android.sdk.dialog.BaseFragment;
import com.torrora.android.sdk.dialog.CountdownLoginDialog;

public class HWLoginActivity extends FragmentActivity {

    private final Handler handler = new Handler();

    private BaseFragment currentFragment;

    private AccountInfoFragment.Listener accountInfoListener;

    private CountdownLoginDialog.Callback countdownCallback;

    public AccountInfoFragment.Listener getAccountInfoListener() {
        return accountInfoListener;
    }

    public void setCurrentFragment(BaseFragment fragment) {
        currentFragment = fragment;
    }

    public CountdownLoginDialog.Callback getCountdownCallback() {
        return countdownCallback;
    }

    public Handler getHandler() {
        return handler;
    }
}
