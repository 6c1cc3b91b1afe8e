/*
 * Stand-in for Amazon Mobile Ads (com.amazon.device.ads.AdRegistration): an ad service, not
 * rebuilt. Keeps the settings; registers with no server.
 */
package com.amazon.device.ads;

import android.content.Context;

public final class AdRegistration {

    private static boolean testing;
    private static boolean logging;
    private static String appKey;

    private AdRegistration() {
    }

    public static void enableTesting(boolean enable) {
        testing = enable;
    }

    public static void enableLogging(boolean enable) {
        logging = enable;
    }

    public static void setAppKey(String key) {
        appKey = key;
    }

    public static void registerApp(Context context) {
    }
}
