/*
 * Stand-in for Firebase Instance ID's FirebaseInstanceIdService, the base of a service that hears
 * of a new device token: the push service can't be had here. The push service starts the service
 * when the token changes; onStartCommand then calls onTokenRefresh, as the push service would.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onTokenRefresh();
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
