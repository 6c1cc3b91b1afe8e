/*
 * Stand-in for Amazon Mobile Ads (com.amazon.device.ads.AdListener): an ad service, not rebuilt.
 */
package com.amazon.device.ads;

public interface AdListener {

    void onAdLoaded(AdLayout layout, AdProperties properties);

    void onAdFailedToLoad(AdLayout layout, AdError error);

    void onAdExpanded(AdLayout layout);

    void onAdCollapsed(AdLayout layout);
}
