// Stand-in for Google Play Billing 1.x: see BillingClient.java. The stand-in client never creates
// one; the store's purchase JSON names the product as "productId".
package com.android.billingclient.api;

import org.json.JSONObject;

import java.util.List;

public class Purchase {
    /**
     * Always empty here, so getSku returns an empty string. Play Billing's Purchase parses the
     * purchase JSON.
     */
    private final JSONObject json = new JSONObject();

    public String getSku() {
        return json.optString("productId");
    }

    public static class PurchasesResult {
        private final int responseCode;
        private final List<Purchase> purchases;

        PurchasesResult(int responseCode, List<Purchase> purchases) {
            this.responseCode = responseCode;
            this.purchases = purchases;
        }

        public int getResponseCode() {
            return responseCode;
        }

        public List<Purchase> getPurchasesList() {
            return purchases;
        }
    }
}
