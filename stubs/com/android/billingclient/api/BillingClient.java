// Stand-in for Google Play Billing 1.x (com.android.billingclient:billing), whose 1.x API the app
// is written for and which the registry does not serve. There is no store here: the client
// connects, owns nothing, knows no products, and every purchase flow answers BILLING_UNAVAILABLE.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;

public class BillingClient {

    public @interface BillingResponse {
        int OK = 0;
        int USER_CANCELED = 1;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_ALREADY_OWNED = 7;
    }

    public interface SkuType {
        String SUBS = "subs";
    }

    private boolean ready;

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Reports OK at once, on the calling thread and before returning. Play Billing binds its
     * service first and calls back later on the main thread.
     */
    public void startConnection(BillingClientStateListener listener) {
        ready = true;
        listener.onBillingSetupFinished(BillingResponse.OK);
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        return BillingResponse.BILLING_UNAVAILABLE;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(BillingResponse.OK, new ArrayList<Purchase>());
    }

    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener listener) {
        listener.onPurchaseHistoryResponse(BillingResponse.OK, new ArrayList<Purchase>());
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        listener.onSkuDetailsResponse(BillingResponse.OK, new ArrayList<SkuDetails>());
    }

    public static class Builder {
        public Builder setListener(PurchasesUpdatedListener listener) {
            return this;
        }

        public BillingClient build() {
            return new BillingClient();
        }
    }
}
