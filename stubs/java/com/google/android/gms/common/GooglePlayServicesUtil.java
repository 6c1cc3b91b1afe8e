/*
 * Stand-in for Google Play services (com.google.android.gms.common.GooglePlayServicesUtil). Play
 * services are not rebuilt. A missing, outdated or disabled Play services is fixed by the user
 * from its store page, which the error intent opens.
 */
package com.google.android.gms.common;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    public static boolean isUserRecoverableError(int errorCode) {
        return errorCode == ConnectionResult.SERVICE_MISSING
                || errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                || errorCode == ConnectionResult.SERVICE_DISABLED;
    }

    public static PendingIntent getErrorPendingIntent(int errorCode, Context context, int requestCode) {
        // The errorCode is ignored; the library opens app settings for SERVICE_DISABLED rather
        // than the store page.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gms"));
        return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
    }
}
