/*
 * Groups the callback interfaces a game implements: one for init and login results, one for the
 * three payment outcomes, and one for binding that declares no methods.
 */
package com.torrora.android.sdk;

import com.torrora.android.sdk.bean.QGUserData;
import com.torrora.android.sdk.model.QGUserHolder;

/**
 * 游戏实现的回调
 */
public class QuickGameManager {

    public interface SDKCallback {
        void onInitFinished(boolean isSuccess);

        void onLoginFinished(QGUserData userData, QGUserHolder loginState);
    }

    public interface QGPaymentCallback {
        void onPaySuccess(String orderId, String extrasParams);

        void onPayFailed(String orderId, String extrasParams);

        void onPayCancel(String orderId, String extrasParams);
    }

    public interface QGUserBindCallback {
    }
}
