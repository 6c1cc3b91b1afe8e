package com.obvotra.components.images.cache;

import com.obvotra.components.utils.AppConfig;

/**
 * Provides single function to check if code is running at least Honeycomb on
 * a new API 11+ device or a old device. Necessary to avoid runtime class
 * verification failures on old devices caused by use of new classes and
 * methods.
 */
final class HoneycombCheck {
    /**
     * Returns true on API level 11 or newer.
     */
    public static boolean isAtLeastHoneycomb() {
        // API level 11 is Honeycomb, so levels 1 through 10 return false.
        return AppConfig.sdkInt >= 11;
    }
}
