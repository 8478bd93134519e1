/*
 * Shows a form where the user enters a code and a new password for the account given through
 * setAccount, and reports close, send-code and submit actions to the Listener set through
 * setListener. onCreateView inflates the layout. onActivityCreated then finds the buttons, wires
 * their handlers and builds an AccountFormHelper over the same root view. The submit handler asks
 * that helper for validated values. Sending a code starts a countdown that locks the send button,
 * and a close action or onStop cancels it.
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
import com.torrora.android.sdk.resources.ResourceIds;
import com.torrora.android.sdk.c.ui.form.AccountFormHelper;

public class SmsCodeFragment extends BaseFragment {
    private View rootView = null;
    private FrameLayout overlayLayout = null;
    private AccountFormHelper inputHelper = null;
    private TextView submitButton = null;
    private TextView sendCodeButton = null;

    /**
     * Passed unchanged to every Listener callback; it stays empty until setAccount is called.
     */
    private String account = "";

    private Listener listener = null;

    /**
     * Holds the latest timer so close actions and onStop can cancel it; it is not cleared after
     * cancel or finish, so onStop resets the button again on later stops.
     */
    private CountDownTimer countDownTimer = null;

    public static SmsCodeFragment newInstance() {
        return new SmsCodeFragment();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(ResourceIds.LayoutIds.hwFragmentResetpasswordReset, container, false);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        this.initViews();
        setListeners();
        // Built after the views exist because it looks up the code and password fields inside
        // rootView; only the submit handler uses it.
        inputHelper = new AccountFormHelper(this.getActivity(), rootView);
    }

    /**
     * Left empty; the view lookups happen in initViews, which onActivityCreated calls.
     */
    @Override
    protected void initView(final View rootView) {

    }

    private void initViews() {
        overlayLayout = (FrameLayout) rootView.findViewById(ResourceIds.ViewIds.flExit);
        submitButton = (TextView) rootView.findViewById(ResourceIds.ViewIds.tvSubmit);
        sendCodeButton = (TextView) rootView.findViewById(ResourceIds.ViewIds.tvCodeResend);
    }


    private void setListeners() {
        // Making the root focusable and focused lets it receive the back key through the key
        // listener below.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        listener.onCloseClick();
                        if (countDownTimer != null) {
                            countDownTimer.cancel();
                        }
                        // Consuming the back press keeps it from reaching other handlers once the
                        // listener has been told to close.
                        return true;
                    }
                }
                return false;
            }
        });

        overlayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCloseClick();
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String code = inputHelper.getCode();
                String password = inputHelper.getPassword();

                // Both getters have already run, so both fields are validated and each can show a
                // toast and an error background. Each getter returns an empty string on failure,
                // and the listener is called only when neither did.
                boolean isInputsValid = !"".equals(code) & !"".equals(password);
                if (isInputsValid) {
                    listener.onSubmitClick(account, code, password);
                }
            }
        });

        sendCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                listener.onSendCodeClick(account);

                // Locks the send button for 60 seconds after each request.
                startCountDown(60);
            }
        });
    }

    private void startCountDown(long timeout) {
        sendCodeButton.setClickable(false);
        sendCodeButton.setBackgroundResource(ResourceIds.DrawableIds.hwButtonSendBgUnclickable);
        // timeout is in seconds, so 60 becomes a 60000 ms run with 1000 ms ticks.
        countDownTimer = new CountDownTimer(timeout * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division truncates, so 59400 ms left shows as 59s.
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

    @Override
    public void onStop() {
        // Restores the button to its clickable resend state, since a cancelled timer never reaches
        // onFinish.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            sendCodeButton.setText(getString(ResourceIds.StringIds.hwInputBoxResendCode));
            sendCodeButton.setClickable(true);
            sendCodeButton.setBackgroundResource(ResourceIds.DrawableIds.hwButtonSendBgSelector);
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean isBackAllowed() {
        return false;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public interface Listener {
        void onCloseClick();

        void onSendCodeClick(String account);

        void onSubmitClick(String account, String code, String password);
    }
}
