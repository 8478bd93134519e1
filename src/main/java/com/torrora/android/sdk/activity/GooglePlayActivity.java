/*
 * Runs one Google Play in-app purchase for the order passed in the intent. Once the payment binder
 * connects, the billing client connects. A purchase that is already owned is verified first (the
 * _ON_START path), consumed and reported to the game, and only then is the new order placed. The
 * server's PAY_ORDER reply launches billing with goodsId as the SKU and orderNo as the developer
 * payload. The resulting purchase is verified, and a successful verify consumes it and ends
 * through payEnd, which reports to the game's payment callback and finishes.
 */
package com.torrora.android.sdk.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.torrora.android.sdk.QuickGameSDKImpl;
import com.torrora.android.sdk.bean.QGOrderInfo;
import com.torrora.android.sdk.bean.QGRoleInfo;
import com.torrora.android.sdk.resources.ResourceIds;
import com.torrora.android.sdk.service.QuickGameSdkService;
import com.torrora.android.sdk.service.auth.PaymentBinder;
import com.torrora.android.sdk.wallet.WalletPayHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Google Play支付：服务器下单，Google Play购买，服务器验证后消耗；启动时先补验已付款但未验证的购买
 */
public class GooglePlayActivity extends FragmentActivity implements BillingClientStateListener, PurchasesUpdatedListener, ConsumeResponseListener {

    private QGOrderInfo orderInfo;

    private QGRoleInfo roleInfo;

    private PaymentBinder paymentBinder;

    private BillingClient billingClient;

    /**
     * The purchase under verification; it is consumed once the server confirms it.
     */
    private Purchase purchase;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            paymentBinder = (PaymentBinder) service;
            // Billing starts only after the binder exists, because onBillingSetupFinished calls
            // into it.
            billingClient.startConnection(GooglePlayActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            paymentBinder = null;
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Actions ending in _ON_START belong to the check for an owned purchase, which handles
            // success and failure differently.
            boolean onStart = action.endsWith("_ON_START");
            // A missing result extra counts as success.
            if (!intent.getBooleanExtra("result", true)) {
                if (onStart) { //补验失败，购买留到下次启动
                    paymentBinder.payOrder(orderInfo, roleInfo);
                } else {
                    payEnd(GooglePlayActivity.this, orderInfo, RESULT_FIRST_USER, intent.getStringExtra("error"));
                }
                return;
            }
            try {
                // The useful payload sits under "data" inside the JSON of the data extra.
                JSONObject data = new JSONObject(intent.getStringExtra("data")).getJSONObject("data");
                if ("com.torrora.android.sdk.PAY_ORDER".equals(action)) {
                    // This launches billing, and onPurchasesUpdated carries on from there.
                    billingClient.launchBillingFlow(GooglePlayActivity.this, BillingFlowParams.newBuilder()
                            .setSku(data.getString("goodsId")).setDeveloperPayload(data.getString("orderNo")).build());
                    return;
                }
                // Every verify success consumes the purchase. In the on-start case,
                // onConsumeResponse then places the current order. In the normal case payEnd
                // finishes here, so onConsumeResponse sees isFinishing and does nothing.
                billingClient.consumeAsync(purchase.getPurchaseToken(), GooglePlayActivity.this);
                if (onStart) {
                    WalletPayHelper.notifyResult(QuickGameSDKImpl.getInstance().getPaymentCallback(), RESULT_OK, data.getString("productOrderNo"), "");
                } else {
                    payEnd(GooglePlayActivity.this, orderInfo, RESULT_OK, null);
                }
            } catch (JSONException e) {
                // An unparsable reply ends the payment as failed, with a parse-error toast.
                payEnd(GooglePlayActivity.this, orderInfo, RESULT_FIRST_USER, getString(ResourceIds.StringIds.hwPayParamsParseError));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.LayoutIds.hwActivityGoogleplay);
        orderInfo = (QGOrderInfo) getIntent().getSerializableExtra("orderInfo");
        roleInfo = (QGRoleInfo) getIntent().getSerializableExtra("roleInfo");
        billingClient = BillingClient.newBuilder(this).setListener(this).build();
        IntentFilter filter = new IntentFilter("com.torrora.android.sdk.PAY_ORDER");
        filter.addAction("com.torrora.android.sdk.VERIFY_GOOGLE_PLAY");
        filter.addAction("com.torrora.android.sdk.VERIFY_GOOGLE_PLAY_ON_START");
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        bindService(new Intent(this, QuickGameSdkService.class).setAction(QuickGameSdkService.ACTION_BIND_PAYMENT), connection, BIND_AUTO_CREATE);
    }

    @Override
    public void onBillingSetupFinished(int responseCode) {
        // A setup failure ends the payment with RESULT_FIRST_USER and no toast.
        if (responseCode != BillingClient.BillingResponse.OK) {
            payEnd(this, orderInfo, RESULT_FIRST_USER, null);
            return;
        }
        List<Purchase> purchases = billingClient.queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList();
        if (purchases != null && !purchases.isEmpty()) {
            // Only the first owned purchase is checked on each start.
            purchase = purchases.get(0);
            paymentBinder.verifyGooglePlayOnStart(purchase.getOriginalJson(), purchase.getSignature());
        } else {
            paymentBinder.payOrder(orderInfo, roleInfo);
        }
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        // An OK result with purchases verifies the first one. USER_CANCELED maps to
        // RESULT_CANCELED, and every other code maps to RESULT_FIRST_USER.
        if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
            purchase = purchases.get(0);
            paymentBinder.verifyGooglePlay(purchase.getOriginalJson(), purchase.getSignature());
        } else {
            payEnd(this, orderInfo, responseCode == BillingClient.BillingResponse.USER_CANCELED ? RESULT_CANCELED : RESULT_FIRST_USER, null);
        }
    }

    @Override
    public void onConsumeResponse(int responseCode, String purchaseToken) {
        if (!isFinishing()) { //补验的购买已消耗，再为本次订单下单
            paymentBinder.payOrder(orderInfo, roleInfo);
        }
    }

    @Override
    public void onBackPressed() {
        // Back does not call super; payEnd reports the cancel and finishes instead.
        payEnd(this, orderInfo, RESULT_CANCELED, null);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        unbindService(connection);
        billingClient.endConnection();
        super.onDestroy();
    }

    /**
     * 支付结束：提示信息，回调游戏，关闭界面
     */
    static void payEnd(Activity activity, QGOrderInfo orderInfo, int resultCode, String message) {
        // A toast appears only for a non-null message, so cancellations and billing failures pass
        // null and stay silent.
        if (message != null) {
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        }
        // Notifies the game before finish(), using the order's product order id and extras.
        WalletPayHelper.notifyResult(QuickGameSDKImpl.getInstance().getPaymentCallback(), resultCode, orderInfo.getProductOrderId(), orderInfo.getExtrasParams());
        activity.finish();
    }
}
