/*
 * Gives Amazon devices the same registration path as InstanceIdService, with a different source
 * for the id. Only the source differs: NotificationRegistrar.register then handles the id exactly
 * as it does a Firebase token.
 */
package com.obvotra.components.notificationsAmazon;

import android.app.Activity;

import com.amazon.device.messaging.ADM;
import com.obvotra.components.notifications.NotificationRegistrar;
import com.obvotra.components.utils.Utils;

/**
 * Push registration on an Amazon device (Utils.isSpecialManufacturer): the registration id comes
 * from Amazon Device Messaging in place of Firebase, and NotificationRegistrar sends it to the
 * notification server and stores it.
 */
public class AmazonNotificationRegistrar {

    public static void register(Activity activity) {
        String regId = new ADM(activity).getRegistrationId();
        Utils.logInfo("AmazonNotifications", "ADM registration id " + regId);
        // The activity serves as the Context that NotificationRegistrar needs.
        NotificationRegistrar.register(activity, regId);
    }
}
