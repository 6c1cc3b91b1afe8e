/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage: one push message, made from the extras
 * the push service delivers. "from" is the sender; every other string extra is the data payload.
 * Messages here carry data only, so getNotification() is null.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    private final String from;
    private final Map<String, String> data = new HashMap<>();

    public RemoteMessage(Bundle bundle) {
        from = bundle.getString("from");
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            // Firebase also drops reserved google.-prefixed keys; this keeps them.
            if (!key.equals("from") && value instanceof String) {
                data.put(key, (String) value);
            }
        }
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }

    /**
     * Always null; Firebase gives the message's notification part when present.
     */
    public Notification getNotification() {
        return null;
    }

    /** The notification part of a message (title and body shown by the system). */
    public static class Notification {
        private final String body;

        Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }
}
