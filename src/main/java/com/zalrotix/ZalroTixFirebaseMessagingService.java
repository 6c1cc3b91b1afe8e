/*
 * Reuses the shared message notification service; the constructor sets its activityClass field to
 * Main.
 */
package com.zalrotix;

import com.obvotra.components.notifications.MessageNotificationService;

/**
 * ZalroTix implementation of {@link MessageNotificationService}
 *
 */
public class ZalroTixFirebaseMessagingService extends MessageNotificationService {

    public ZalroTixFirebaseMessagingService() {
        super.activityClass = Main.class;
    }
}
