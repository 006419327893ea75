/*
 * Process-wide singleton over the Play Billing client that turns subscription purchases into app
 * feature flags. Building it starts a connection; once setup succeeds it loads current purchases,
 * purchase history and SKU details for the subscriptions. A purchase or restore stores one
 * PurchaseListener in the shared listener field. Results pass through handlePurchases, which
 * clears the listener after each outcome, so one listener gets at most one reply. Current
 * subscriptions set the sticker flag and "subscribe_user". Purchase history sets the wand flag
 * with "trialed" and the area-control flag with "vip_user".
 */
package com.learn.draw.sub.export;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.learn.draw.sub.App;
import com.learn.draw.sub.AppSettings;
import com.learn.draw.sub.R;
import com.learn.draw.sub.util.PreferenceHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BillingManager implements PurchasesUpdatedListener {

    public static String monthlySku = "monthly";
    public static String yearlySku = "yearly";
    public static String weeklySku = "weekly";
    /**
     * handlePurchases checks each purchase against these SKUs in this order, and querySkuDetails
     * asks for all three.
     */
    public static String[] skus = {weeklySku, monthlySku, yearlySku};

    /**
     * Created lazily by init or getInstance; whichever runs first supplies the Context.
     */
    private static BillingManager instance;

    /**
     * Keyed by SKU id and filled asynchronously by querySkuDetails, so it is empty until the first
     * successful reply.
     */
    private HashMap<String, SkuDetails> skuDetails = new HashMap<>();
    private BillingClient billingClient;
    /**
     * True while the constructor's first connection attempt is pending; launchPurchase refuses to
     * start a flow while it is set.
     */
    private boolean connecting;
    /**
     * Set to true only in launchPurchase, when the billing flow opens successfully.
     */
    public boolean flowLaunched = false;
    /**
     * The single pending callback; each purchase or restore replaces it, and every handled outcome
     * sets it back to null.
     */
    public PurchaseListener listener;

    private BillingManager(Context context) {
        billingClient = BillingClient.newBuilder(context).setListener(this).build();
        connecting = true;
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                if (responseCode == BillingClient.BillingResponse.OK) {
                    // refreshPurchases queries the client's cache at once, while the history and
                    // SKU-detail queries reply later through callbacks.
                    refreshPurchases();
                    queryPurchaseHistory();
                    querySkuDetails();
                }
                // Cleared whether or not setup succeeded, so launchPurchase moves on to its
                // isReady check instead of waiting forever.
                connecting = false;
            }

            @Override
            public void onBillingServiceDisconnected() {
                connecting = false;
            }
        });
    }

    /**
     * Only the first call builds the instance; later calls with another context are ignored.
     */
    public static void init(Context context) {
        if (instance == null) {
            instance = new BillingManager(context);
        }
    }

    public static BillingManager getInstance() {
        if (instance == null) {
            // Falls back to the application instance when init was never called.
            instance = new BillingManager(App.Companion.getInstance());
        }
        return instance;
    }

    @Override
    public void onPurchasesUpdated(@BillingClient.BillingResponse int responseCode, List<Purchase> purchases) {
        // ITEM_ALREADY_OWNED is handled like OK, so an owned subscription still updates the flags.
        // Any other code, or a null list, ends the attempt.
        if ((responseCode == BillingClient.BillingResponse.OK ||
                responseCode == BillingClient.BillingResponse.ITEM_ALREADY_OWNED) && purchases != null) {
            handlePurchases(purchases, false);
        } else {
            // A user cancel clears the listener without an error message.
            if (responseCode != BillingClient.BillingResponse.USER_CANCELED && listener != null) {
                listener.onError(R.string.sub_msg_error_buy_fail);
            }
            listener = null;
        }
    }

    /**
     * 处理收据
     * @param purchases 收据们
     * @param restore 是否为恢复
     */
    private void handlePurchases(List<Purchase> purchases, boolean restore) {
        // A null list only drops the listener, so no callback is made.
        if (purchases == null) {
            listener = null;
            return;
        }

        // The first purchase whose SKU is in skus sets bought, and later purchases are skipped.
        // For example, purchases [other, monthly, yearly] give bought = "monthly".
        boolean subscribed = false;
        String bought = null;
        for (Purchase purchase : purchases) {
            if (!subscribed) {
                for (String sku : skus) {
                    if (sku.equals(purchase.getSku())) {
                        bought = sku;
                        subscribed = true;
                        break;
                    }
                }
            }
        }

        // The stored flag and the onPurchased call happen only on a change. A new purchase while
        // the sticker flag is already true produces no onPurchased, and the listener is simply
        // cleared below.
        if (subscribed != AppSettings.INSTANCE.isStickerEnabled()) {
            AppSettings.INSTANCE.setStickerEnabled(subscribed);
            PreferenceHelper.INSTANCE.putBoolean(App.Companion.getInstance(),
                    "subscribe_user", AppSettings.INSTANCE.isStickerEnabled());
            if (listener != null && !restore) {
                listener.onPurchased(subscribed, bought);
            }
        }

        // A restore always reports its result, even when the flag did not change.
        if (listener != null && restore) {
            listener.onRestored(subscribed);
        }
        listener = null;
    }

    /**
     * The reply comes asynchronously. Entries are merged into skuDetails, replacing any entry with
     * the same SKU, and a failed reply leaves the map as it was.
     */
    public void querySkuDetails() {
        List<String> skuList = new ArrayList<>();
        for (int i = 0; i < skus.length; i++) {
            skuList.add(skus[i]);
        }
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
        billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(@BillingClient.BillingResponse int responseCode, List<SkuDetails> skuDetailsList) {
                if (responseCode == BillingClient.BillingResponse.OK && skuDetailsList != null) {
                    for (SkuDetails skuDetail : skuDetailsList) {
                        skuDetails.put(skuDetail.getSku(), skuDetail);
                    }
                }
            }
        });
    }

    /**
     * Returns the live map itself, so callers see entries that arrive later.
     */
    public HashMap<String, SkuDetails> getSkuDetails() {
        return skuDetails;
    }

    /**
     * Starts a fresh subscription with no old SKUs to replace.
     */
    public boolean purchase(Activity activity, String sku, PurchaseListener newListener) {
        return launchPurchase(activity, sku, null, newListener);
    }

    /**
     * Returns true when the flow opened or the SKU is already owned, and false otherwise; on false
     * the listener gets an error resource id.
     */
    private boolean launchPurchase(Activity activity, String sku, ArrayList<String> oldSkus, PurchaseListener newListener) {
        if (connecting) {
            if (newListener != null) {
                newListener.onError(R.string.sub_msg_error_try_soon);
            }
            return false;
        }

        // When the client is not ready, a reconnect starts in the background and this attempt
        // fails at once, so the caller has to try again after it connects.
        if (!billingClient.isReady()) {
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(int responseCode) {
                    if (responseCode == BillingClient.BillingResponse.OK) {
                        refreshPurchases();
                        querySkuDetails();
                    }
                    connecting = false;
                }

                @Override
                public void onBillingServiceDisconnected() {
                    connecting = false;
                }
            });
            if (newListener != null) {
                newListener.onError(R.string.sub_msg_error_play_store_not_installed);
            }
            return false;
        }

        // Stored before the launch so that onPurchasesUpdated can report to this caller.
        listener = newListener;
        BillingFlowParams subscribeParams = BillingFlowParams.newBuilder().setSku(sku).setOldSkus(oldSkus).setType(BillingClient.SkuType.SUBS).build();
        int responseCode = billingClient.launchBillingFlow(activity, subscribeParams);
        if (responseCode == BillingClient.BillingResponse.OK) {
            flowLaunched = true;
            return true;
        } else if (responseCode == BillingClient.BillingResponse.ITEM_ALREADY_OWNED) {
            refreshPurchases();
            if (newListener != null) {
                newListener.onError(R.string.sub_msg_success_already_owned);
            }
            return true;
        } else {
            if (newListener != null) {
                newListener.onError(R.string.sub_msg_error_fail_init_buy);
            }
            return false;
        }
    }

    /**
     * The listener is stored first, because queryPurchases reports to it through handlePurchases.
     */
    public void restorePurchases(PurchaseListener restoreListener) {
        listener = restoreListener;
        queryPurchases(true);
    }

    public void refreshPurchases() {
        queryPurchases(false);
    }

    /**
     * Reads the client's cached subscriptions synchronously. On OK with restore, handlePurchases
     * calls onRestored and clears the listener, so the later check fires only when the query
     * failed, reporting false.
     */
    public void queryPurchases(boolean restore) {
        Purchase.PurchasesResult subResult = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
        if (subResult.getResponseCode() == BillingClient.BillingResponse.OK) {
            handlePurchases(subResult.getPurchasesList(), restore);
        }
        if (restore && listener != null) {
            listener.onRestored(false);
            listener = null;
        }
    }

    /**
     * The reply goes to PurchaseHistoryListener, which only turns flags on.
     */
    public void queryPurchaseHistory() {
        billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.SUBS, new PurchaseHistoryListener());
    }

    /**
     * Any monthly or yearly entry in the history enables area control and saves "vip_user". A
     * weekly entry enables the wand and saves "trialed". The loop stops at the first monthly or
     * yearly entry, so weekly entries after it are not examined.
     */
    private class PurchaseHistoryListener implements PurchaseHistoryResponseListener {

        @Override
        public void onPurchaseHistoryResponse(@BillingClient.BillingResponse int responseCode, List<Purchase> purchasesList) {
            if (responseCode == BillingClient.BillingResponse.OK) {
                boolean isActivate = false;
                for (Purchase purchase : purchasesList) {
                    if (monthlySku.equals(purchase.getSku()) || yearlySku.equals(purchase.getSku())) {
                        isActivate = true;
                        break;
                    } else if (weeklySku.equals(purchase.getSku()) && !AppSettings.INSTANCE.isWandEnabled()) {
                        AppSettings.INSTANCE.setWandEnabled(true);
                        PreferenceHelper.INSTANCE.putBoolean(App.Companion.getInstance(),
                                "trialed", true);
                    }
                }
                if (isActivate && !AppSettings.INSTANCE.getAreaCtrlEnabled()) {
                    PreferenceHelper.INSTANCE.putBoolean(App.Companion.getInstance(),
                            "vip_user", true);
                    AppSettings.INSTANCE.setAreaCtrlEnabled(true);
                }
            }
        }
    }

    /**
     * onError receives a string resource id, not text.
     */
    public interface PurchaseListener {

        void onPurchased(boolean subscribe, String sku);

        void onRestored(boolean plus);

        void onError(int errorMessage);
    }
}
