/*
 * Login outcome callbacks: success with credentials, a message, or cancel.
 */
package com.torrora.android.sdk.thirdparty;

public interface ThirdPartyLoginListener {

    void onSuccess(String platform, String uid, String token, String extra);

    void onMessage(String message);

    void onCancel();
}
