/*
 * Stand-in for the Google Play licensing library (com.google.android.vending.licensing.LicenseChecker):
 * a licence service, which talks to the Play Store and can't be had here. It always refuses: every
 * check answers dontAllow(NOT_LICENSED) on the main thread, and nothing makes it allow.
 */
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {

    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
    }

    public synchronized void checkAccess(final LicenseCheckerCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.dontAllow(Policy.NOT_LICENSED);
            }
        });
    }

    /** Releases the checker; it holds no connection to release. */
    public synchronized void onDestroy() {
    }
}
