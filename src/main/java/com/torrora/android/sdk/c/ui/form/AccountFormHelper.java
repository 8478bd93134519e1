/*
 * Wraps a verification-code field and a password field, found either in the activity's content or
 * under a given root view, and returns their values only after validation. Both constructors look
 * up the same views. bindListeners then attaches focus, text, clear and show/hide handlers and a
 * window layout listener, and finally the password is set to show as plain text. getCode and
 * getPassword run InputValidator checks; on failure they show a toast, mark the field's container
 * with an error background and return an empty string. The activity supplies the decor view, the
 * resources and the toast context.
 */
package com.torrora.android.sdk.c.ui.form;

import android.app.Activity;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrora.android.sdk.resources.ResourceIds;
import com.torrora.android.sdk.c.ui.InputValidator;

public class AccountFormHelper {
    private Activity activity = null;
    private View rootView = null;

    private View decorView = null;

    private LinearLayout codeLayout = null;
    private EditText codeInput = null;
    private ImageView codeClearButton = null;

    private LinearLayout passwordLayout = null;
    private EditText passwordInput = null;
    private ImageView passwordToggle = null;
    /**
     * Receives focus when the visible window grows, pulling focus off the inputs.
     */
    private TextView focusTarget = null;

    public AccountFormHelper(Activity activity) {
        this.activity = activity;
        initViews(activity);
        bindListeners();
        // The field starts in plain text; the eye toggle switches between this and dot masking.
        passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
    }

    /**
     * Looks the fields up under the given root view instead of the activity's content view.
     */
    public AccountFormHelper(Activity activity, View rootView) {
        this.activity = activity;
        this.rootView = rootView;
        initViewsFromRoot();
        bindListeners();
        passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
    }

    /**
     * Validation runs on every call, so each call may show a toast; an empty result means the code
     * failed InputValidator.isValidCode.
     */
    public String getCode() {
        if (validateCode()) {
            return codeInput.getText().toString();
        }
        return "";
    }

    public String getPassword() {
        if (validatePassword()) {
            return passwordInput.getText().toString();
        }
        return "";
    }

    public void showToast(String msg) {
        ToastUtil.showToast(activity, msg);
    }

    private void initViewsFromRoot() {
        decorView = activity.getWindow().getDecorView();

        codeLayout = (LinearLayout) rootView.findViewById(ResourceIds.ViewIds.llCode);
        codeInput = (EditText) rootView.findViewById(ResourceIds.ViewIds.etCode);
        codeClearButton = (ImageView) rootView.findViewById(ResourceIds.ViewIds.ivCodeClear);

        passwordLayout = (LinearLayout) rootView.findViewById(ResourceIds.ViewIds.llPassword);
        passwordInput = (EditText) rootView.findViewById(ResourceIds.ViewIds.etPassword);
        passwordToggle = (ImageView) rootView.findViewById(ResourceIds.ViewIds.ivPasswordEye);

        focusTarget = (TextView) rootView.findViewById(ResourceIds.ViewIds.tvFocus);
    }

    private void initViews(Activity activity) {
        decorView = activity.getWindow().getDecorView();

        codeLayout = (LinearLayout) activity.findViewById(ResourceIds.ViewIds.llCode);
        codeInput = (EditText) activity.findViewById(ResourceIds.ViewIds.etCode);
        codeClearButton = (ImageView) activity.findViewById(ResourceIds.ViewIds.ivCodeClear);

        passwordLayout = (LinearLayout) activity.findViewById(ResourceIds.ViewIds.llPassword);
        passwordInput = (EditText) activity.findViewById(ResourceIds.ViewIds.etPassword);
        passwordToggle = (ImageView) activity.findViewById(ResourceIds.ViewIds.ivPasswordEye);

        focusTarget = (TextView) activity.findViewById(ResourceIds.ViewIds.tvFocus);
    }

    private void bindListeners() {
        // When the visible window height grows by more than 150px, move focus to the focus target.
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Reused across layout passes, and filled in place by getWindowVisibleDisplayFrame.
            private final Rect visibleFrame = new Rect();
            private int lastHeight;

            @Override
            public void onGlobalLayout() {
                decorView.getWindowVisibleDisplayFrame(visibleFrame);
                int height = visibleFrame.height();
                // lastHeight is 0 only before the first pass, which just records the height.
                if (lastHeight != 0) {
                    // The second test implies the first, so focus moves only when height rises by
                    // more than 150. From 1200 to 1400 it moves; from 1200 to 1300, or on any
                    // shrink, it does not.
                    if (lastHeight <= height + 150 && lastHeight + 150 < height) {
                        requestFocusOnTarget();
                    }
                }
                lastHeight = height;
            }
        });

        // valueEdits' background change
        final View.OnFocusChangeListener listener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Highlights the input's parent container, so each input must sit directly inside
                // a View for the cast to hold.
                if (hasFocus) {
                    ((View) v.getParent()).setBackgroundResource(ResourceIds.DrawableIds.hwInputboxBgPressed);
                } else {
                    ((View) v.getParent()).setBackgroundResource(ResourceIds.DrawableIds.hwInputboxBgNormal);
                }
            }
        };
        codeInput.setOnFocusChangeListener(listener);
        passwordInput.setOnFocusChangeListener(listener);

        codeInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear button is hidden whenever the code field is empty, including after the
                // clear click below empties it.
                if ("".equals(codeInput.getText().toString())) {
                    codeClearButton.setVisibility(View.GONE);
                } else {
                    codeClearButton.setVisibility(View.VISIBLE);
                }
            }
        });
        codeClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                codeInput.setText("");
            }
        });

        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if ("".equals(passwordInput.getText().toString())) {
                    passwordToggle.setVisibility(View.GONE);
                } else {
                    passwordToggle.setVisibility(View.VISIBLE);
                }
            }
        });

        passwordToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Compares by identity against the shared singleton. A field showing plain text
                // switches to dots with a closed eye; any other state switches back to plain text
                // with an open eye.
                if (passwordInput.getTransformationMethod() != HideReturnsTransformationMethod.getInstance()) {
                    passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    passwordToggle.setBackgroundResource(ResourceIds.DrawableIds.hwEyeOpen);
                } else {
                    passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    passwordToggle.setBackgroundResource(ResourceIds.DrawableIds.hwEyeClose);
                }
            }
        });
    }

    private void requestFocusOnTarget() {
        // Moves the focus to the focus target view.
        focusTarget.setFocusable(true);
        focusTarget.setFocusableInTouchMode(true);
        // requestFocus succeeds only because both flags were set above; in touch mode a view must
        // be focusable in touch mode to take focus.
        focusTarget.requestFocus();
        focusTarget.requestFocusFromTouch();
    }

    private boolean validateCode() {
        String code = codeInput.getText().toString();
        final boolean validated = InputValidator.isValidCode(code);
        if (!validated) {
            // Separates an empty entry from a malformed one so each gets its own message; both get
            // the error background.
            if (TextUtils.isEmpty(code)) {
                showToast(getString(ResourceIds.StringIds.hwErrorCodeEmpty));
            } else {
                showToast(getString(ResourceIds.StringIds.hwErrorCodeInvalid));
            }
            codeLayout.setBackgroundResource(ResourceIds.DrawableIds.hwInputboxBgError);
        } else {
            // A passing check puts any earlier error background back to normal.
            codeLayout.setBackgroundResource(ResourceIds.DrawableIds.hwInputboxBgNormal);
        }
        return validated;
    }

    /**
     * Same flow as validateCode, checked with InputValidator.isValidPassword.
     */
    private boolean validatePassword() {
        String password = passwordInput.getText().toString();
        final boolean validated = InputValidator.isValidPassword(password);
        if (!validated) {
            if (TextUtils.isEmpty(password)) {
                showToast(getString(ResourceIds.StringIds.hwErrorPasswordEmpty));
            } else {
                showToast(getString(ResourceIds.StringIds.hwErrorPasswordInvalid));
            }
            passwordLayout.setBackgroundResource(ResourceIds.DrawableIds.hwInputboxBgError);
        } else {
            passwordLayout.setBackgroundResource(ResourceIds.DrawableIds.hwInputboxBgNormal);
        }
        return validated;
    }

    /**
     * Resolves through the activity, so it needs the activity passed to the constructor.
     */
    private String getString(int resId) {
        return activity.getResources().getString(resId);
    }
}
