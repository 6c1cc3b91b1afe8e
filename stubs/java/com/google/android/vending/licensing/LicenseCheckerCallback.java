/*
 * Stand-in for the Google Play licensing library
 * (com.google.android.vending.licensing.LicenseCheckerCallback): a licence service, not rebuilt.
 */
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {
    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
