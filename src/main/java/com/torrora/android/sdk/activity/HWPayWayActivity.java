package com.torrora.android.sdk.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torrora.android.sdk.bean.QGOrderInfo;
import com.torrora.android.sdk.bean.QGRoleInfo;
import com.torrora.android.sdk.resources.ResourceIds;
import com.torrora.android.sdk.service.QuickGameSdkService;
import com.torrora.android.sdk.service.auth.PaymentBinder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择支付方式：Google Play，或其他支付（服务器下单后在网页中支付）；快捷支付时显示优惠支付
 */
public class HWPayWayActivity extends FragmentActivity implements View.OnClickListener {

    private QGOrderInfo orderInfo;

    private QGRoleInfo roleInfo;

    /**
     * Null until the service connects, and taps on the non-Play options are ignored until then.
     */
    private PaymentBinder paymentBinder;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            paymentBinder = (PaymentBinder) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            paymentBinder = null;
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isFinishing()) { //已交给Google Play或已回调游戏
                return;
            }
            // A broadcast without a "result" extra is treated as success and parsed for a payUrl.
            if (!intent.getBooleanExtra("result", true)) {
                GooglePlayActivity.payEnd(HWPayWayActivity.this, orderInfo, RESULT_FIRST_USER, intent.getStringExtra("error"));
                return;
            }
            try {
                // The URL sits two levels deep, as in {"data":{"payUrl":"..."}} inside the "data"
                // extra; a missing key or bad JSON ends with the parse-error message.
                String payUrl = new JSONObject(intent.getStringExtra("data")).getJSONObject("data").getString("payUrl");
                // Swaps the method list for the payment layout that holds the WebView.
                setContentView(ResourceIds.LayoutIds.hwActivityPayment);
                WebView webView = (WebView) findViewById(ResourceIds.ViewIds.wvPay);
                webView.getSettings().setJavaScriptEnabled(true);
                webView.setWebViewClient(new PayWebViewClient());
                webView.loadUrl(payUrl);
            } catch (JSONException e) {
                GooglePlayActivity.payEnd(HWPayWayActivity.this, orderInfo, RESULT_FIRST_USER, getString(ResourceIds.StringIds.hwPayParamsParseError));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.LayoutIds.hwActivityPaymentmethod);
        orderInfo = (QGOrderInfo) getIntent().getSerializableExtra("orderInfo");
        roleInfo = (QGRoleInfo) getIntent().getSerializableExtra("roleInfo");
        findViewById(ResourceIds.ViewIds.tvGooglePlay).setOnClickListener(this);
        findViewById(ResourceIds.ViewIds.tvOtherPayment).setOnClickListener(this);
        // The discount view is shown and clickable only for "payFast" equal to "1"; otherwise it
        // keeps its layout visibility.
        if ("1".equals(getIntent().getStringExtra("payFast"))) {
            View discount = findViewById(ResourceIds.ViewIds.tvDiscountPayment);
            discount.setVisibility(View.VISIBLE);
            discount.setOnClickListener(this);
        }
        // Registered from onCreate to onDestroy, so the order result is received whatever the
        // activity's visible state.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("com.torrora.android.sdk.PAY_ORDER"));
        bindService(new Intent(this, QuickGameSdkService.class).setAction(QuickGameSdkService.ACTION_BIND_PAYMENT), connection, BIND_AUTO_CREATE);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == ResourceIds.ViewIds.tvGooglePlay) {
            // Passes all extras of this intent on unchanged, then leaves this screen.
            startActivity(new Intent(this, GooglePlayActivity.class).putExtras(getIntent()));
            finish();
        } else if (paymentBinder != null) {
            // Other payment and discount payment place the order the same way.
            paymentBinder.payOrder(orderInfo, roleInfo);
        }
    }

    @Override
    public void onBackPressed() {
        // Back press reports a cancelled payment through payEnd instead of the default back
        // behaviour.
        GooglePlayActivity.payEnd(this, orderInfo, RESULT_CANCELED, null);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        unbindService(connection);
        super.onDestroy();
    }

    /**
     * 网页支付结束时跳转到 qgpay://result?status=paid|cancelled
     */
    private class PayWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every other URL keeps loading inside the WebView.
            if (!url.startsWith("qgpay://result")) {
                return false;
            }
            // "paid" maps to RESULT_OK, "cancelled" to RESULT_CANCELED, anything else, such as
            // "failed" or a missing status, to RESULT_FIRST_USER.
            String status = Uri.parse(url).getQueryParameter("status");
            GooglePlayActivity.payEnd(HWPayWayActivity.this, orderInfo,
                    "paid".equals(status) ? RESULT_OK : "cancelled".equals(status) ? RESULT_CANCELED : RESULT_FIRST_USER, null);
            return true;
        }
    }
}
