// Stand-in for Google Play Billing 1.x: see BillingClient.java. The stand-in client never creates
// one; the store's details JSON names the product "productId" and its price "price".
package com.android.billingclient.api;

import org.json.JSONObject;

public class SkuDetails {
    /**
     * Always empty here, so both getters return empty strings.
     */
    private final JSONObject json = new JSONObject();

    public String getSku() {
        return json.optString("productId");
    }

    public String getPrice() {
        return json.optString("price");
    }
}
