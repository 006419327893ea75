// Stand-in for Google Play Billing 1.x: see BillingClient.java.
package com.android.billingclient.api;

import java.util.ArrayList;

public class BillingFlowParams {
    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * These setters drop their values, which Play Billing's builder keeps.
     */
    public static class Builder {
        public Builder setSku(String sku) {
            return this;
        }

        public Builder setOldSkus(ArrayList<String> oldSkus) {
            return this;
        }

        public Builder setType(String type) {
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams();
        }
    }
}
