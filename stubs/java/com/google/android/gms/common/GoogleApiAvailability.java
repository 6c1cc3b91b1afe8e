/*
 * Stand-in for Google Play services (com.google.android.gms.common.GoogleApiAvailability). Play
 * services are not rebuilt; their stand-ins in stubs/ are always there, so they are available.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
