/*
 * Shows a form for a verification code and a new password, read through an AccountFormHelper, with
 * a resend button, a confirm button and an exit area, all tied to an email address supplied
 * through setEmail. Sending a code notifies the Callback and locks the resend button for a
 * 60-second countdown; confirming passes the email, code and password to the Callback. Cancelling
 * by back or by the exit area stops the countdown, and onStop stops it and restores the button.
 * setEmail and setListener should be called before interaction; without setEmail the email stays
 * "".
 */
package com.torrora.android.sdk.c.ui;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.torrora.android.sdk.dialog.BaseFragment;
import com.torrora.android.sdk.c.ui.form.AccountFormHelper;
import com.torrora.android.sdk.resources.ResourceIds;

public class VerifyCodeFragment extends BaseFragment {

    private View rootView = null;
    private FrameLayout container = null;
    private AccountFormHelper helper = null;
    private TextView confirmButton = null;
    private TextView sendCodeButton = null;
    /**
     * Sent unchanged in onSendCode and onConfirm; nothing here checks that it is non-empty.
     */
    private String email = "";

    private Callback listener = null;
    /**
     * Holds the most recently started countdown; null until the first resend click.
     */
    private CountDownTimer countDownTimer = null;

    public void setListener(Callback listener) {
        this.listener = listener;
    }

    @Override protected void initView(View rootView) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(ResourceIds.LayoutIds.hwFragmentBindemailBind, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        bindViews();
        setupListeners();
        helper = new AccountFormHelper(getActivity(), rootView);
    }

    private void bindViews() {
        container = (FrameLayout) rootView.findViewById(ResourceIds.ViewIds.flExit);
        confirmButton = (TextView) rootView.findViewById(ResourceIds.ViewIds.tvSubmit);
        sendCodeButton = (TextView) rootView.findViewById(ResourceIds.ViewIds.tvCodeResend);
    }

    private void setupListeners() {
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN &&
                        keyCode == KeyEvent.KEYCODE_BACK) {
                    // The listener is told first, then the countdown is stopped so its ticks no
                    // longer update the button.
                    listener.onCancel();
                    if (countDownTimer != null) {
                        countDownTimer.cancel();
                    }
                    return true;
                }
                return false;
            }
        });

        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onCancel();
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String code = helper.getCode();
                String newPassword = helper.getPassword();

                // Both code and password must be non-empty, or the press is ignored.
                if (!"".equals(code) & !"".equals(newPassword)) {
                    listener.onConfirm(email, code, newPassword);
                }
            }
        });

        sendCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSendCode(email);
                // The listener is called before the countdown starts, so the button is locked
                // right after the request goes out.
                startCountDown(60);
            }
        });
    }

    private void startCountDown(long sec) {
        // Disabling clicks keeps a second countdown from starting while one runs; onFinish makes
        // the button clickable again.
        sendCodeButton.setClickable(false);
        sendCodeButton.setBackgroundResource(ResourceIds.DrawableIds.hwButtonSendBgUnclickable);
        // For example, 60 seconds becomes 60000 ms in total, with a tick every 1000 ms.
        countDownTimer = new CountDownTimer(sec * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division truncates, so 42300 ms left shows "42s".
                sendCodeButton.setText(millisUntilFinished / 1000 + "s");
            }

            @Override
            public void onFinish() {
                sendCodeButton.setText(getString(ResourceIds.StringIds.hwInputBoxResendCode));
                sendCodeButton.setClickable(true);
                sendCodeButton.setBackgroundResource(ResourceIds.DrawableIds.hwButtonSendBgSelector);
            }
        };

        countDownTimer.start();
    }

    @Override public void onStop() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            // cancel alone does not call onFinish, so it is called here by hand to restore the
            // resend text, the clickable state and the normal background while the fragment is
            // still attached.
            countDownTimer.onFinish();
        }
        super.onStop();
    }

    @Override public boolean isBackAllowed() {
        return false;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public interface Callback {
        void onCancel();

        void onConfirm(String email, String code, String newPassword);

        void onSendCode(String email);
    }
}
