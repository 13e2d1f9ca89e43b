// Stand-in for the Play Billing library (not served by the registries here): only what the project calls.
package com.android.billingclient.api;

public class BillingFlowParams {
    public static class Builder {
        /**
         * Drops the product here.
         */
        public Builder setSkuDetails(SkuDetails skuDetails) {
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams();
        }
    }

    public static Builder newBuilder() {
        return new Builder();
    }
}
