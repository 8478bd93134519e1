/*
 * Shows a long toast in the given activity for login form messages.
 */
package com.torrora.android.sdk.c.ui.form;

import android.app.Activity;
import android.widget.Toast;

public class ToastUtil {
    public static void showToast(Activity activity, String msg) {
        Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
    }
}
