// Stand-in for the Play Billing Library's connection listener: the billing service is ready.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(int responseCode);
}
