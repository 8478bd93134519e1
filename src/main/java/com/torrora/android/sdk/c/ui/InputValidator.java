/*
 * Static checks for login form input; each returns false for null instead of throwing.
 */
package com.torrora.android.sdk.c.ui;

import android.util.Patterns;

/**
 * 账号即邮箱；密码6-20位非空白字符；验证码6位数字
 */
public class InputValidator {

    public static boolean isValidAccount(String account) {
        return isValidEmail(account);
    }

    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean isValidPassword(String password) {
        // matches tests the whole string, so "abc123" passes while "abc 123" and a 21-character
        // password fail.
        return password != null && password.matches("\\S{6,20}");
    }

    public static boolean isValidCode(String code) {
        return code != null && code.matches("\\d{6}");
    }
}
