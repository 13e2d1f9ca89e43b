// Stand-in for the Play Billing library (not served by the registries here): only what the project calls.
package com.android.billingclient.api;

public class BillingResult {
    private int responseCode;

    public static class Builder {
        private final BillingResult result = new BillingResult();

        public Builder setResponseCode(int responseCode) {
            result.responseCode = responseCode;
            return this;
        }

        public BillingResult build() {
            return result;
        }
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public int getResponseCode() {
        return responseCode;
    }

    /**
     * Always empty here; the library returns a readable message.
     */
    public String getDebugMessage() {
        return "";
    }
}
