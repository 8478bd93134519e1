/*
 * Wires a login form's account and password fields inside a given root view: showing and hiding
 * their clear and show-password buttons, restyling input boxes, checking input when it is read,
 * and showing toasts for errors. A caller must run initViewsFromRoot before bindListeners or any
 * other method, because every view field starts null and only that method fills them.
 * bindListeners then adds listeners that share those fields and the toggleHidden flag. A listener
 * on the window's layout moves focus to a hidden sink view when the visible area grows, so the
 * inputs lose focus.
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
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrora.android.sdk.c.ui.InputValidator;
import com.torrora.android.sdk.resources.ResourceIds.DrawableIds;
import com.torrora.android.sdk.resources.ResourceIds.StringIds;
import com.torrora.android.sdk.resources.ResourceIds.ViewIds;

public class LoginFormHelper {
    private Activity activity;

    private View rootView = null;
    private View decorView = null;

    private LinearLayout accountLayout = null;
    private EditText accountEditText = null;
    private ImageView clearAccountButton = null;

    private LinearLayout passwordLayout = null;
    private EditText passwordEditText = null;
    private ImageView passwordToggleButton = null;
    private ImageView clearPasswordButton = null;
    /**
     * When true, the password text watcher leaves the eye button's visibility untouched and only
     * shows or hides the clear button.
     */
    private boolean toggleHidden = false;
    /**
     * Focus is parked on this view by clearFocus, so neither input stays highlighted as focused.
     */
    private TextView focusSink = null;

    public LoginFormHelper(Activity activity, View rootView) {
        this.activity = activity;
        this.rootView = rootView;

    }

    /**
     * Has the same effect as the reveal branch of the eye button's click listener.
     */
    public void showPasswordText() {
        passwordEditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        passwordToggleButton.setBackgroundResource(DrawableIds.hwEyeOpen);
    }

    /**
     * setText fires the text watchers, so once bindListeners has run, the clear and eye buttons
     * hide as well.
     */
    public void clearInputs() {
        passwordEditText.setText("");
        accountEditText.setText("");
    }

    /**
     * Validates first, so an invalid password shows a toast and an error background, and the
     * method returns an empty string rather than the typed text.
     */
    public String getPassword() {
        return this.validatePassword() ? this.passwordEditText.getText().toString() : "";
    }

    /**
     * Behaves like getPassword: an empty result means validation failed and a toast was shown.
     */
    public String getAccount() {
        return this.validateAccount() ? this.accountEditText.getText().toString() : "";
    }

    public void showToast(String msg) {
        ToastUtil.showToast(activity, msg);
    }

    /**
     * Looks up every view by id under rootView and takes the decor view from the activity's
     * window.
     */
    public void initViewsFromRoot() {
        this.decorView = this.activity.getWindow().getDecorView();
        this.accountLayout = this.rootView.findViewById(ViewIds.llEmail);
        this.accountEditText = this.rootView.findViewById(ViewIds.etEmail);
        this.clearAccountButton = this.rootView.findViewById(ViewIds.ivEmailClear);
        this.passwordLayout = this.rootView.findViewById(ViewIds.llPassword);
        this.passwordEditText = this.rootView.findViewById(ViewIds.etPassword);
        this.passwordToggleButton = this.rootView.findViewById(ViewIds.ivPasswordEye);
        this.clearPasswordButton = this.rootView.findViewById(ViewIds.ivPasswordClear);
        this.focusSink = this.rootView.findViewById(ViewIds.tvFocus);
    }

    public void bindListeners() {
        // When the visible window height grows by more than 150px (soft keyboard closed), move focus away from the inputs
        this.decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private final Rect visibleFrame = new Rect();
            // Starts at zero, so the first layout pass only records the height and never clears
            // focus.
            private int lastHeight;

            @Override
            public void onGlobalLayout() {
                decorView.getWindowVisibleDisplayFrame(visibleFrame);
                final int h = visibleFrame.height();
                // Example: a height of 1000 followed by 1200 passes, since 1150 < 1200, and focus
                // is cleared. Going from 1000 to 1100 does not pass. The first test is always true
                // whenever the growth test passes.
                if (lastHeight != 0 && lastHeight <= h + 150 && lastHeight + 150 < h) {
                    clearFocus();
                }
                lastHeight = h;
            }
        });

        // Both inputs share one listener, which restyles the EditText's parent rather than the
        // EditText itself.
        OnFocusChangeListener focusChangeListener = new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    ((View)view.getParent()).setBackgroundResource(DrawableIds.hwInputboxBgPressed);
                } else {
                    ((View)view.getParent()).setBackgroundResource(DrawableIds.hwInputboxBgNormal);
                }
            }
        };

        this.accountEditText.setOnFocusChangeListener(focusChangeListener);

        this.passwordEditText.setOnFocusChangeListener(focusChangeListener);

        this.accountEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Shows the clear button only while the account text is non-empty, so it cannot
                // clear an already empty field.
                if (!"".equals(accountEditText.getText().toString())) {
                    clearAccountButton.setVisibility(View.VISIBLE);
                } else {
                    clearAccountButton.setVisibility(View.GONE);
                }
            }
        });

        this.clearAccountButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                accountEditText.setText("");
            }
        });

        this.passwordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // For non-empty text both buttons appear, unless toggleHidden keeps the eye button
                // as it is. For empty text, both are removed with GONE.
                if (!"".equals(passwordEditText.getText().toString())) {
                    if (!toggleHidden)
                        passwordToggleButton.setVisibility(View.VISIBLE);
                    clearPasswordButton.setVisibility(View.VISIBLE);
                } else {
                    if (!toggleHidden)
                        passwordToggleButton.setVisibility(View.GONE);
                    clearPasswordButton.setVisibility(View.GONE);
                }
            }
        });

        this.passwordToggleButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Compares by identity against the shared instance. Any other transformation, the
                // password mask or none, counts as hidden, so the tap reveals the text and shows
                // the open-eye image.
                if (passwordEditText.getTransformationMethod() != HideReturnsTransformationMethod.getInstance()) {
                    passwordEditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    passwordToggleButton.setBackgroundResource(DrawableIds.hwEyeOpen);
                } else {
                    passwordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    passwordToggleButton.setBackgroundResource(DrawableIds.hwEyeClose);
                }
            }
        });

        this.clearPasswordButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                passwordEditText.setText("");
            }
        });
    }

    /**
     * Making the sink focusable in both normal and touch mode first lets requestFocus and
     * requestFocusFromTouch take focus away from the inputs.
     */
    private void clearFocus() {
        focusSink.setFocusable(true);
        focusSink.setFocusableInTouchMode(true);
        focusSink.requestFocus();
        focusSink.requestFocusFromTouch();
    }

    /**
     * A failure picks the "empty" message for blank input and the "invalid" message otherwise. The
     * account box background is set to the error or normal image on every call, so a later valid
     * check removes an earlier error look.
     */
    private boolean validateAccount() {
        String input = this.accountEditText.getText().toString();
        boolean valid = InputValidator.isValidAccount(input);
        if (!valid) {
            if (TextUtils.isEmpty(input)) {
                showToast(getString(StringIds.hwErrorEmailEmpty));
            } else {
                showToast(getString(StringIds.hwErrorEmailInvalid));
            }
            accountLayout.setBackgroundResource(DrawableIds.hwInputboxBgError);
        } else {
            accountLayout.setBackgroundResource(DrawableIds.hwInputboxBgNormal);
        }
        return valid;
    }

    /**
     * Mirrors validateAccount for the password field and its box.
     */
    private boolean validatePassword() {
        String password = this.passwordEditText.getText().toString();
        boolean valid = InputValidator.isValidPassword(password);
        if (!valid) {
            if (TextUtils.isEmpty(password)) {
                showToast(getString(StringIds.hwErrorPasswordEmpty));
            } else {
                showToast(getString(StringIds.hwErrorPasswordInvalid));
            }
            passwordLayout.setBackgroundResource(DrawableIds.hwInputboxBgError);
        } else {
            passwordLayout.setBackgroundResource(DrawableIds.hwInputboxBgNormal);
        }
        return valid;
    }

    /**
     * Resolves the string through the activity's resources.
     */
    private String getString(int resId) {
        return activity.getResources().getString(resId);
    }
}
