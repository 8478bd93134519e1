// Stand-in for Google Play's billing service (the Play Billing Library's client): a purchase goes through only after a
// test's own approveNextPurchase(), else the buyer has not paid (USER_CANCELED). A paid purchase carries its purchase
// data and a signature computed from it, and stays with the Play account until it is consumed.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONObject;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BillingClient {

    public interface BillingResponse {
        int OK = 0;
        int USER_CANCELED = 1;
        int ERROR = 6;
        int ITEM_NOT_OWNED = 8;
    }

    public interface SkuType {
        String INAPP = "inapp";
    }

    private static final List<Purchase> owned = new ArrayList<>();
    private static boolean approveNext;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private PurchasesUpdatedListener listener;

    /** Makes the next purchase go through as paid. */
    public static void approveNextPurchase() {
        approveNext = true;
    }

    /**
     * The context is ignored here; Google's builder uses it to bind the Play billing service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            BillingClient client = new BillingClient();
            client.listener = listener;
            return client;
        }
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Setup always reports OK here, whereas the real client can report that billing is
                // unavailable.
                stateListener.onBillingSetupFinished(BillingResponse.OK);
            }
        });
    }

    public void endConnection() {
        listener = null;
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        final List<Purchase> paid = new ArrayList<>();
        if (approveNext) {
            approveNext = false;
            try {
                String json = new JSONObject().put("orderId", "GPA." + System.currentTimeMillis()).put("productId", params.sku)
                        .put("developerPayload", params.developerPayload).put("purchaseToken", UUID.randomUUID().toString()).toString();
                // A plain SHA-256 hash of the data, whereas Google Play signs purchase data with
                // RSA under the app's key.
                String signature = Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(json.getBytes("UTF-8")), Base64.NO_WRAP);
                paid.add(new Purchase(json, signature));
            } catch (Exception e) {
                return BillingResponse.ERROR;
            }
            owned.addAll(paid);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onPurchasesUpdated(paid.isEmpty() ? BillingResponse.USER_CANCELED : BillingResponse.OK, paid.isEmpty() ? null : paid);
                }
            }
        });
        return BillingResponse.OK;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        // skuType is ignored and every owned purchase is returned; the real query returns only
        // that type.
        return new Purchase.PurchasesResult(new ArrayList<>(owned));
    }

    public void consumeAsync(final String purchaseToken, final ConsumeResponseListener consumeListener) {
        int code = BillingResponse.ITEM_NOT_OWNED;
        for (Purchase purchase : new ArrayList<>(owned)) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) {
                owned.remove(purchase);
                code = BillingResponse.OK;
            }
        }
        final int responseCode = code;
        handler.post(new Runnable() {
            @Override
            public void run() {
                consumeListener.onConsumeResponse(responseCode, purchaseToken);
            }
        });
    }
}
