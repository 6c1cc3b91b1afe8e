/*
 * Stand-in for the Google Play licensing library
 * (com.google.android.vending.licensing.ServerManagedPolicy): a licence service, not rebuilt.
 * It keeps no answer, so no cached licence can pass a check.
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy {

    public ServerManagedPolicy(Context context, Obfuscator obfuscator) {
    }
}
