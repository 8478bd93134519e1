// Stand-in for the Play Billing Library's consume listener: a purchase was used up and may be bought again.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(int responseCode, String purchaseToken);
}
