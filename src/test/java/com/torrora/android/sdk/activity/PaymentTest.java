/*
 * Robolectric tests of the payment flows: Google Play purchases that the server verifies, a
 * purchase left unverified and verified at the next start, the pay-way screen with Google Play and
 * the server's payment page, a wallet app answering through activity results, and a duplicate
 * order refused by the server. start() registers the product's settings with the server and
 * collects the SDK's PAY_ORDER and VERIFY_GOOGLE_PLAY local broadcasts. It then initialises the
 * SDK and can log in a guest. pay() always buys "gems60" with extras "x", which ends each pay
 * event. event() reads the game's events in order, using seen as its position.
 */
package com.torrora.android.sdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.webkit.WebView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.torrora.android.sdk.QuickGameSDKImpl;
import com.torrora.android.sdk.api.ApiEndpoints;
import com.torrora.android.sdk.api.RequestBuilder;
import com.torrora.android.sdk.bean.QGOrderInfo;
import com.torrora.android.sdk.bean.QGRoleInfo;
import com.torrora.android.sdk.example.AndroidHost;
import com.torrora.android.sdk.example.ExampleGame;
import com.torrora.android.sdk.resources.ResourceIds;
import com.torrora.android.sdk.service.QuickGameSdkService;
import com.torrora.android.sdk.service.auth.AccountBinder;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {

    private final AndroidHost host = new AndroidHost();
    private final ExampleGame game = host.launch(ExampleGame.class, null);
    private final QuickGameSDKImpl sdk = QuickGameSDKImpl.getInstance();
    /**
     * Index of the next unread game event; event() reads the event at this index and advances it.
     */
    private int seen;
    private final List<Intent> broadcasts = new ArrayList<>();

    private void start(String productId, String product, boolean login) throws Exception {
        AndroidHost.server.putProduct(productId, new JSONObject(product));
        // Both actions are collected so that sent() can fetch the server data of the order and of
        // the verification.
        IntentFilter filter = new IntentFilter("com.torrora.android.sdk.PAY_ORDER");
        filter.addAction("com.torrora.android.sdk.VERIFY_GOOGLE_PLAY");
        LocalBroadcastManager.getInstance(game).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        sdk.init(game, productId, game);
        // Permissions are answered with empty arrays under request code 1, which is enough for
        // init to finish.
        game.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertEquals("onInitFinished true", event());
        if (login) {
            new AccountBinder(host.service(QuickGameSdkService.class)).randomLogin();
            host.waitFor(sdk::getUserData);
        }
    }

    private void pay(String orderId) {
        QGOrderInfo order = new QGOrderInfo();
        order.setProductOrderId(orderId);
        order.setGoodsId("gems60");
        order.setExtrasParams("x");
        sdk.pay(game, order, new QGRoleInfo(), game);
    }

    private String event() throws Exception {
        // Waits until there are more events than have been read, then returns the next one in
        // order.
        host.waitFor(() -> game.events.size() > seen);
        return game.events.get(seen++);
    }

    /** The server's data in the last broadcast of this action, or null. */
    private JSONObject sent(String action) throws Exception {
        JSONObject data = null;
        // Every broadcast is scanned and the last match wins; with PAY_ORDER, VERIFY_GOOGLE_PLAY,
        // PAY_ORDER, asking for PAY_ORDER returns the third.
        for (Intent intent : broadcasts) {
            data = intent.getAction().equals("com.torrora.android.sdk." + action) ? new JSONObject(intent.getStringExtra("data")).getJSONObject("data") : data;
        }
        return data;
    }

    @Test
    public void googlePlayPaysOnlyAPurchaseTheServerVerified() throws Exception {
        start("3002", "{payWay:'2'}", true);
        pay("o21");
        // Without approval, billing cancels; the order exists on the server but stays unpaid, and
        // no verification is sent.
        assertEquals("onPayCancel o21 x", event());
        assertEquals("unpaid", AndroidHost.server.orderStatus(sent("PAY_ORDER").getString("orderNo")));
        assertNull(sent("VERIFY_GOOGLE_PLAY"));

        // Only the next billing flow is approved, so the order is verified on the server and
        // marked paid.
        BillingClient.approveNextPurchase();
        pay("o22");
        assertEquals("onPaySuccess o22 x", event());
        assertEquals("paid", AndroidHost.server.orderStatus(sent("VERIFY_GOOGLE_PLAY").getString("orderNo")));
    }

    @Test
    public void aPurchasePaidButNotVerifiedIsVerifiedAtTheNextStart() throws Exception {
        start("3006", "{payWay:'2'}", true);
        Map<String, Object> params = new HashMap<>();
        params.put("uid", sdk.getUserData().getUid());
        params.put("productOrderNo", "o61");
        params.put("goodsId", "gems60");
        // An order is created on the server and bought through billing directly, outside the SDK,
        // so that purchase is never verified.
        String orderNo = ApiEndpoints.createOrder(RequestBuilder.build(game, params)).getJSONObject("data").getString("orderNo");
        BillingClient.approveNextPurchase();
        BillingClient.newBuilder(game).build().launchBillingFlow(game, BillingFlowParams.newBuilder().setSku("gems60").setDeveloperPayload(orderNo).build());

        pay("o62");
        // The left-over purchase is verified first and reported with its own order id and empty
        // extras; after that the new payment is cancelled because billing approval was used up.
        assertEquals("onPaySuccess o61 ", event());
        assertEquals("paid", AndroidHost.server.orderStatus(orderNo));
        assertEquals("onPayCancel o62 x", event());
    }

    @Test
    public void thePayWayScreenOffersGooglePlayAndTheServersPaymentPage() throws Exception {
        start("3003", "{payWay:'4',payFast:'1'}", true);
        pay("o31");
        host.settle();
        // payFast '1' shows the discount payment option.
        assertEquals(View.VISIBLE, host.find("tv_discountPayment").getVisibility());
        host.find("tv_otherPayment").performClick();
        WebView web = host.waitFor(() -> (WebView) host.top().findViewById(ResourceIds.ViewIds.wvPay));
        String page = host.waitFor(() -> shadowOf(web).getLastLoadedUrl());
        // The payment page comes from the server, with the order number as a query parameter.
        assertTrue(page.startsWith(AndroidHost.server.getUrl() + "/pay/page?orderNo="));
        host.followLink(web, "Pay");
        assertEquals("onPaySuccess o31 x", event());
        // Following the page's Pay link marks that order as paid on the server.
        assertEquals("paid", AndroidHost.server.orderStatus(Uri.parse(page).getQueryParameter("orderNo")));

        pay("o32");
        host.settle();
        host.find("tv_googlePlay").performClick();
        // Choosing Google Play starts GooglePlayActivity, and the payment then ends as cancelled.
        assertEquals(GooglePlayActivity.class.getName(), shadowOf(host.top()).getNextStartedActivity().getComponent().getClassName());
        assertEquals("onPayCancel o32 x", event());

        HWPayWayActivity early = Robolectric.buildActivity(HWPayWayActivity.class, host.top().getIntent()).create().get();
        // The test only requires this click not to throw.
        early.findViewById(ResourceIds.ViewIds.tvOtherPayment).performClick(); // before the SDK service has connected
    }

    @Test
    public void thePayWayScreenStopsAnsweringOnceGooglePlayHasTheOrder() throws Exception {
        // No user is logged in here, so the payment through Google Play fails.
        start("3007", "{payWay:'4'}", false);
        pay("o71");
        host.settle();
        host.find("tv_googlePlay").performClick();
        assertEquals("onPayFailed o71 x", event());
        host.settle();
        // Once Google Play has the order, settling brings no further event from the pay-way
        // screen.
        assertEquals(seen, game.events.size());
    }

    @Test
    public void theWalletAnswersThroughOnActivityResult() throws Exception {
        // walletInfo names the wallet's package and activity, and the payment is handed to that
        // activity.
        start("3004", "{payWay:'2',walletInfo:{package:'com.wallet',activity:'com.wallet.Pay'}}", false);
        pay("o41");
        host.waitFor(() -> !host.outsideIntents.isEmpty());
        assertEquals("com.wallet.Pay", host.outsideIntents.get(0).getComponent().getClassName());
        // The host answers the wallet's intent; RESULT_OK pays the order, while RESULT_CANCELED
        // below cancels it.
        host.answerOutside(Activity.RESULT_OK, null);
        assertEquals("onPaySuccess o41 x", event());
        pay("o42");
        host.waitFor(() -> !host.outsideIntents.isEmpty());
        host.answerOutside(Activity.RESULT_CANCELED, null);
        assertEquals("onPayCancel o42 x", event());
    }

    @Test
    public void aServerErrorOnTheOrderIsShownAndFailsThePayment() throws Exception {
        start("3005", "{payWay:'2'}", true);
        pay("o51");
        assertEquals("onPayCancel o51 x", event());
        // The same order id is sent twice; the server refuses the second one, which fails the
        // payment and shows the server's message as a toast.
        pay("o51");
        assertEquals("onPayFailed o51 x", event());
        assertEquals("Order o51 already exists", ShadowToast.getTextOfLatestToast());
    }
}
