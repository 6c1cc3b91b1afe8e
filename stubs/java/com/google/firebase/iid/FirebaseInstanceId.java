/*
 * Stand-in for Firebase Instance ID's FirebaseInstanceId: the push service that issues device
 * tokens can't be had here. One instance per process; it issues one random token and keeps it.
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;

    private String token;

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public synchronized String getToken() {
        if (token == null) {
            // Never null here; the real getToken may return null at first.
            token = UUID.randomUUID().toString().replace("-", "");
        }
        return token;
    }
}
