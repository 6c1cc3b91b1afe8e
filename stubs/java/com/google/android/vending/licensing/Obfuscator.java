/*
 * Stand-in for the Google Play licensing library (com.google.android.vending.licensing.Obfuscator):
 * a licence service, not rebuilt. The type a policy takes; the stand-in policy keeps no answers,
 * so it asks nothing of it.
 */
package com.google.android.vending.licensing;

public interface Obfuscator {
}
