/*
 * Drives a sign-in screen: account and password fields read through a LoginFormHelper, controls
 * for login, register, play-without-account, forgot-password and exit, and one third-party sign-in
 * button handled by a ThirdPartyLoginHelper. Every user action becomes a Callback call, and
 * third-party results are forwarded to the same Callback. onActivityCreated binds the views,
 * installs the listeners and then builds both helpers, and onActivityResult passes results on to
 * the third-party helper. Leaving the screen by back or by the exit area clears the SDK user
 * session, calls onExit and finishes the activity. The Callback must be set before onStart, which
 * reads the stored account from it.
 */
package com.torrora.android.sdk.c.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import com.torrora.android.sdk.dialog.BaseFragment;
import com.torrora.android.sdk.c.ui.form.LoginFormHelper;
import com.torrora.android.sdk.thirdparty.ThirdPartyLoginHelper;
import com.torrora.android.sdk.thirdparty.ThirdPartyLoginListener;
import com.torrora.android.sdk.resources.ResourceIds;
import com.torrora.android.sdk.service.GameSdkManager;

public class LoginFragment extends BaseFragment {

    private View rootView = null;
    private FrameLayout container = null;
    /**
     * Created in onActivityCreated after setListeners; the login click reads it only when pressed.
     */
    private LoginFormHelper loginHelper = null;

    private TextView freePlayButton = null;
    private TextView registerButton = null;
    private TextView loginButton = null;
    private TextView forgotButton = null;
    private ImageButton spareButton = null;
    private ImageButton hiddenButton = null;
    private ImageButton thirdPartyButton = null;
    private EditText accountInput = null;

    private Callback listener = null;

    /**
     * Null until onActivityCreated, which is why onActivityResult checks it before use.
     */
    private ThirdPartyLoginHelper thirdPartyLogin = null;

    public static LoginFragment newInstance() {
        return new LoginFragment();
    }

    @Override public void onAttach(Context context) {
        Log.d("LoginFragment", "onAttach");
        super.onAttach(context);
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        Log.d("LoginFragment", "onCreate");
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("LoginFragment", "onCreateView");
        rootView = inflater.inflate(ResourceIds.LayoutIds.hwFragmentLogin, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.d("LoginFragment", "onActivityCreated");
        super.onActivityCreated(savedInstanceState);
        bindViews();
        setListeners();
        loginHelper = new LoginFormHelper(getActivity(), rootView);
        loginHelper.initViewsFromRoot();
        // The helper's listeners are bound once here, not again on each onStart.
        loginHelper.bindListeners();
        thirdPartyLogin = new ThirdPartyLoginHelper();
        thirdPartyLogin.setListener(new ThirdPartyLoginListener() {
            @Override
            public void onSuccess(String platform, String uid, String token, String extra) {
                // The uid is dropped, and the extra value is passed as the Callback's third
                // argument, which is named clientId.
                listener.onThirdPartyLogin(platform, token, extra);
            }

            @Override
            public void onMessage(String message) {
                listener.onMessage(message);
            }

            @Override
            public void onCancel() {
                // A cancelled third-party sign-in is reported as the plain message "cancel" rather
                // than through a separate callback.
                listener.onMessage("cancel");
            }
        });
        thirdPartyLogin.init();
    }

    @Override protected void initView(View rootView) {

    }

    private void bindViews() {
        container = (FrameLayout) rootView.findViewById(ResourceIds.ViewIds.flExit);
        freePlayButton = (TextView) rootView.findViewById(ResourceIds.ViewIds.tvFreePlay);
        registerButton = (TextView) rootView.findViewById(ResourceIds.ViewIds.tvRegister);
        loginButton = (TextView) rootView.findViewById(ResourceIds.ViewIds.tvLogin);
        forgotButton = (TextView) rootView.findViewById(ResourceIds.ViewIds.tvForgot);
        accountInput = (EditText) rootView.findViewById(ResourceIds.ViewIds.etEmail);
        // 绑定第三方登录按钮
        thirdPartyButton = (ImageButton) rootView.findViewById(ResourceIds.ViewIds.ibFacebook);
        hiddenButton = (ImageButton) rootView.findViewById(ResourceIds.ViewIds.ibGoogle);
    }

    private void setListeners() {
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN &&
                        keyCode == KeyEvent.KEYCODE_BACK) {
                    // The return value is ignored. isBackAllowed is called for its effects of
                    // clearing the session, notifying onExit and finishing the activity, and the
                    // back event is then consumed.
                    isBackAllowed();
                    return true;
                }
                return false;
            }
        });

        View.OnTouchListener textTouch = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // These two texts use touch rather than click: the text takes the pressed colour
                // on down and the normal colour on up, and the action fires on up.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        ((TextView) view).setTextColor(getActivity().getResources().getColor(ResourceIds.ColorIds.hwLoginButtonForgotTextColorPressed));
                        break;
                    case MotionEvent.ACTION_UP:
                        ((TextView) view).setTextColor(getActivity().getResources().getColor(ResourceIds.ColorIds.hwLoginButtonForgotTextColorNormal));
                        // One listener serves both texts, so the view's identity picks the
                        // callback: the register text calls onRegister and the free-play text
                        // calls onClose.
                        if (view == registerButton) {
                            listener.onRegister();
                        } else if (view == freePlayButton) {
                            listener.onClose();
                        }
                        break;
                }
                // Returning true consumes every touch event, so a click listener on these views
                // would never fire.
                return true;
            }
        };

        freePlayButton.setOnTouchListener(textTouch);
        registerButton.setOnTouchListener(textTouch);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String password = loginHelper.getPassword();
                String account = loginHelper.getAccount();

                // Both fields must be non-empty; otherwise the press does nothing.
                if (!("".equals(password)) && !("".equals(account))) {
                    listener.onLogin(account, password);
                }
            }
        });

        forgotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onForgotPassword();
            }
        });

        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isBackAllowed();
            }
        });

        // This second third-party button is hidden, so only the one wired below is offered.
        hiddenButton.setVisibility(View.GONE);

        thirdPartyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 拉起第三方登录
                thirdPartyLogin.startLogin(getActivity());
            }
        });
    }

    @Override public void onStart() {
        Log.d("LoginFragment", "onStart");
        super.onStart();

        // Runs on each start, so the account field is refilled from the listener whenever the
        // screen returns, but only when InputValidator accepts the value; otherwise the field
        // keeps its current text.
        if (InputValidator.isValidAccount(listener.getAccount())) {
            accountInput.setText(listener.getAccount());
        }
    }

    public void setListener(Callback listener) {
        this.listener = listener;
    }

    @Override public boolean isBackAllowed() {
        // Clears the session held by GameSdkManager.getInstance() before the host is told and the
        // activity is finished; this class's callers do not read the false result.
        GameSdkManager.getInstance().setUserSession(null);
        listener.onExit();
        getActivity().finish();
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every activity result is passed on with its request and result codes unchanged, once the
        // third-party helper exists.
        super.onActivityResult(requestCode, resultCode, data);

        if (thirdPartyLogin != null) {
            thirdPartyLogin.handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override public void onStop() {
        Log.d("LoginFragment", "onStop");
        super.onStop();
    }

    @Override public void onDestroy() {
        Log.d("LoginFragment", "onDestroy");
        super.onDestroy();
    }

    public interface Callback {
        void onRegister();

        void onMessage(String message);

        void onLogin(String account, String password);

        void onThirdPartyLogin(String platform, String token, String clientId);

        String getAccount();

        void onClose();

        void onExit();

        void onForgotPassword();
    }
}
