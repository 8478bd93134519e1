/*
 * Wraps a single input field looked up by the llEmail, etEmail and ivEmailClear ids, either in the
 * activity's content or under a given root view. It returns the field's text only after
 * InputValidator.isValidEmail accepts it. The constructors find the views, and bindListeners then
 * adds a window layout listener that moves focus to a target view, a focus handler that restyles
 * the input's container, and a clear button shown only while text is present. On a failed check,
 * getPhone shows a toast, marks the container with the error background and returns an empty
 * string.
 */
package com.torrora.android.sdk.c.ui.form;

import android.app.Activity;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrora.android.sdk.resources.ResourceIds;
import com.torrora.android.sdk.c.ui.InputValidator;

public class PhoneFormHelper {
    private Activity activity = null;
    private View rootView = null;

    private View decorView = null;

    private LinearLayout phoneLayout = null;
    private EditText phoneInput = null;
    private ImageView phoneClearButton = null;

    /**
     * Gets focus when the visible window height rises by more than 150.
     */
    private TextView focusTarget = null;

    public PhoneFormHelper(Activity activity) {
        this.activity = activity;
        initViews(activity);
        bindListeners();
    }

    public PhoneFormHelper(Activity activity, View rootView) {
        this.activity = activity;
        this.rootView = rootView;
        initViewsFromRoot();
        bindListeners();
    }

    /**
     * Each call validates again and may show a toast; an empty string means the check failed.
     */
    public String getPhone() {
        if (validatePhone()) {
            return phoneInput.getText().toString();
        }
        return "";
    }

    public void showToast(String msg) {
        ToastUtil.showToast(activity, msg);
    }

    private void initViewsFromRoot() {
        decorView = activity.getWindow().getDecorView();

        phoneLayout = (LinearLayout) rootView.findViewById(ResourceIds.ViewIds.llEmail);
        phoneInput = (EditText) rootView.findViewById(ResourceIds.ViewIds.etEmail);
        phoneClearButton = (ImageView) rootView.findViewById(ResourceIds.ViewIds.ivEmailClear);
        focusTarget = (TextView) rootView.findViewById(ResourceIds.ViewIds.tvFocus);
    }

    private void initViews(Activity activity) {
        decorView = activity.getWindow().getDecorView();

        phoneLayout = (LinearLayout) activity.findViewById(ResourceIds.ViewIds.llEmail);
        phoneInput = (EditText) activity.findViewById(ResourceIds.ViewIds.etEmail);
        phoneClearButton = (ImageView) activity.findViewById(ResourceIds.ViewIds.ivEmailClear);
        focusTarget = (TextView) activity.findViewById(ResourceIds.ViewIds.tvFocus);
    }

    private void bindListeners() {
        // When the visible window height grows by more than 150px, move focus to the focus target.
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private final Rect visibleFrame = new Rect();
            // Starts at 0, so the first layout pass only records the height.
            private int lastHeight;

            @Override
            public void onGlobalLayout() {
                decorView.getWindowVisibleDisplayFrame(visibleFrame);
                int height = visibleFrame.height();
                if (lastHeight != 0) {
                    // In effect this is height > lastHeight + 150, since that test implies the
                    // first. From 1000 to 1200 focus moves; from 1000 to 1100 it does not.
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
                // Styles the input's parent, which must be a View for the cast to hold.
                if (hasFocus) {
                    ((View) v.getParent()).setBackgroundResource(ResourceIds.DrawableIds.hwInputboxBgPressed);
                } else {
                    ((View) v.getParent()).setBackgroundResource(ResourceIds.DrawableIds.hwInputboxBgNormal);
                }
            }
        };
        phoneInput.setOnFocusChangeListener(listener);

        phoneInput.addTextChangedListener(new TextWatcher() {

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
                // Hides the clear button when the field is empty, which also happens after the
                // clear click empties it.
                if ("".equals(phoneInput.getText().toString())) {
                    phoneClearButton.setVisibility(View.GONE);
                } else {
                    phoneClearButton.setVisibility(View.VISIBLE);
                }
            }
        });
        phoneClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phoneInput.setText("");
            }
        });
    }

    private void requestFocusOnTarget() {
        // Moves the focus to the focus target view.
        focusTarget.setFocusable(true);
        focusTarget.setFocusableInTouchMode(true);
        // Works only because both focusable flags were just set; in touch mode a view needs
        // focusableInTouchMode to take focus.
        focusTarget.requestFocus();
        focusTarget.requestFocusFromTouch();
    }

    private boolean validatePhone() {
        String phone = phoneInput.getText().toString();
        final boolean validated = InputValidator.isValidEmail(phone);
        if (!validated) {
            // An empty entry and a rejected one get different messages but the same error
            // background.
            if (TextUtils.isEmpty(phone)) {
                showToast(getString(ResourceIds.StringIds.hwErrorEmailEmpty));
            } else {
                showToast(getString(ResourceIds.StringIds.hwErrorEmailInvalid));
            }
            phoneLayout.setBackgroundResource(ResourceIds.DrawableIds.hwInputboxBgError);
        } else {
            // Valid input resets any earlier error background.
            phoneLayout.setBackgroundResource(ResourceIds.DrawableIds.hwInputboxBgNormal);
        }
        return validated;
    }

    private String getString(int resId) {
        return activity.getResources().getString(resId);
    }
}
