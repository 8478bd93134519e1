/*
 * Opens the wallet app's payment screen for a result and maps its result code onto the game's
 * payment callback. startPay keeps the order in a static field and handleActivityResult consumes
 * it once, so only the latest order is reported and repeated or unrelated results are ignored.
 */
package com.torrora.android.sdk.wallet;

import android.app.Activity;
import android.content.Intent;

import com.torrora.android.sdk.QuickGameManager;
import com.torrora.android.sdk.bean.QGOrderInfo;
import com.torrora.android.sdk.bean.QGRoleInfo;
import com.torrora.android.sdk.bean.WalletInfo;

/**
 * 小钱包支付：拉起钱包应用，按返回结果回调游戏
 */
public class WalletPayHelper {

    /**
     * Must match the request code handed back to handleActivityResult; results with any other code
     * are ignored.
     */
    public final static int REQUEST_CODE = 9527;

    private static QGOrderInfo payingOrder;

    public static void startPay(Activity activity, WalletInfo walletInfo, QGOrderInfo orderInfo, QGRoleInfo roleInfo) {
        Intent intent = new Intent();
        intent.setClassName(walletInfo.getPackageName(), walletInfo.getActivity());
        intent.putExtra("orderInfo", orderInfo);
        intent.putExtra("roleInfo", roleInfo);
        payingOrder = orderInfo;
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public static void handleActivityResult(int requestCode, int resultCode, Intent data, QuickGameManager.QGPaymentCallback callback) {
        if (requestCode != REQUEST_CODE || payingOrder == null) {
            return;
        }
        QGOrderInfo order = payingOrder;
        // Cleared before the callback so a second delivery of the same result does nothing.
        payingOrder = null;
        notifyResult(callback, resultCode, order.getProductOrderId(), order.getExtrasParams());
    }

    /**
     * 按结果码回调游戏：RESULT_OK 支付成功，RESULT_CANCELED 取消，其他为失败
     */
    public static void notifyResult(QuickGameManager.QGPaymentCallback callback, int resultCode, String orderId, String extrasParams) {
        // With no callback the result is dropped.
        if (callback == null) {
            return;
        }
        if (resultCode == Activity.RESULT_OK) {
            callback.onPaySuccess(orderId, extrasParams);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            callback.onPayCancel(orderId, extrasParams);
        } else {
            callback.onPayFailed(orderId, extrasParams);
        }
    }
}
