// Stand-in for the ad listener type of the app maker's ad SDK (not served) that
// SDKAgent.setAdListener takes. The SDKAgent stand-in shows no ads, so nothing calls these.
package com.ew.sdk;

public abstract class AdListener {

    /** A rewarded video at the placement was watched to the end. */
    public void onRewarded(String placement) {
    }

    /** An ad at the placement was closed or failed to show. */
    public void onAdClosed(String placement) {
    }
}
