// Stand-in for the Play Billing Library's purchase parameters: the goods (sku) and the developer payload that Google
// Play hands back inside the purchase data.
package com.android.billingclient.api;

public class BillingFlowParams {

    String sku;
    String developerPayload;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setSku(String sku) {
            params.sku = sku;
            return this;
        }

        public Builder setDeveloperPayload(String developerPayload) {
            params.developerPayload = developerPayload;
            return this;
        }

        public BillingFlowParams build() {
            return params;
        }
    }
}
