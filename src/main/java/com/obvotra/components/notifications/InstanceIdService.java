/*
 * Called by Firebase when the instance token changes: reads the new token, logs it and passes it
 * to NotificationRegistrar.register, with this service as the Context.
 */
package com.obvotra.components.notifications;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.obvotra.components.utils.Utils;

/**
 * Service for hearing of a new Firebase token, which it hands on to the notification server
 */
public class InstanceIdService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        String token = FirebaseInstanceId.getInstance().getToken();
        Utils.logDebug("GCMNotifications", "Refreshed token: " + token);
        NotificationRegistrar.register(this, token);
    }
}
