/*
 * Stand-in for Amazon Device Messaging's client ADM, Amazon's push service (its SDK and an Amazon
 * device can't be had here): only what AmazonNotificationRegistrar calls. It hands out one random
 * registration id per process and keeps it; it delivers no pushes.
 */
package com.amazon.device.messaging;

import android.content.Context;

import java.util.UUID;

public class ADM {

    private static String registrationId;

    public ADM(Context context) {
    }

    public String getRegistrationId() {
        synchronized (ADM.class) {
            if (registrationId == null) {
                // The real ADM gives null here until registration completes.
                registrationId = UUID.randomUUID().toString().replace("-", "");
            }
            return registrationId;
        }
    }
}
