/*
 * Stand-in for Amazon Mobile Ads (com.amazon.device.ads.AdRegistration): an ad service, not
 * rebuilt. Takes the settings and registers with no server.
 */
package com.amazon.device.ads;

import android.content.Context;

public final class AdRegistration {

    private AdRegistration() {
    }

    public static void enableTesting(boolean enable) {
    }

    public static void enableLogging(boolean enable) {
    }

    public static void setAppKey(String key) {
    }

    public static void registerApp(Context context) {
    }
}
