/*
 * Stand-in for the app's registration with Amazon Device Messaging (Amazon's push service, with
 * its SDK and an Amazon device), which can't be had here. SettingsFragment calls it only on an
 * Amazon device (Utils.isSpecialManufacturer); it registers nothing and says so in the log.
 */
package com.obvotra.components.notificationsAmazon;

import android.app.Activity;

import com.obvotra.components.utils.Utils;

public class AmazonNotificationRegistrar {

    public static void register(Activity activity) {
        Utils.logInfo("AmazonNotifications", "Amazon Device Messaging is not available: not registered");
    }
}
