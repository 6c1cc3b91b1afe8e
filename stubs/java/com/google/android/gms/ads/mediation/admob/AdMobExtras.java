/*
 * Stand-in for Google Play services ads (com.google.android.gms.ads.mediation.admob.AdMobExtras):
 * an ad service, not rebuilt. Holds the extra parameters of a request.
 */
package com.google.android.gms.ads.mediation.admob;

import android.os.Bundle;

public final class AdMobExtras {

    private final Bundle extras;

    public AdMobExtras(Bundle extras) {
        this.extras = extras;
    }
}
