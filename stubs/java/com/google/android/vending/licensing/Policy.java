/*
 * Stand-in for the Google Play licensing library (com.google.android.vending.licensing.Policy):
 * a licence service, not rebuilt. The answer codes the checker reports.
 */
package com.google.android.vending.licensing;

public interface Policy {
    int LICENSED = 0x0100;
    int NOT_LICENSED = 0x0231;
    int RETRY = 0x0123;
}
