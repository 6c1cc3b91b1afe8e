/*
 * Stand-in for Amazon Mobile Ads (com.amazon.device.ads.AdLayout): an ad service, not rebuilt.
 * A plain empty view. There is no ad server, so a load reports a failure to the listener on the
 * main thread and shows nothing.
 */
package com.amazon.device.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdLayout extends FrameLayout {

    private final AdSize adSize;
    private AdListener listener;

    public AdLayout(Activity activity, AdSize adSize) {
        super(activity);
        this.adSize = adSize;
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    public boolean loadAd(AdTargetingOptions options) {
        final AdListener l = listener;
        if (l != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    l.onAdFailedToLoad(AdLayout.this, new AdError("No ad server"));
                }
            });
        }
        return true;
    }
}
