/*
 * Stand-in for Google Play services ads (com.google.android.gms.ads.AdListener): an ad service, not
 * rebuilt. Callbacks with empty defaults.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLeftApplication() {
    }

    public void onAdClosed() {
    }
}
