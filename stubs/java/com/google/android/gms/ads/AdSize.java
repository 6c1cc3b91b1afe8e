/*
 * Stand-in for Google Play services ads (com.google.android.gms.ads.AdSize): an ad service, not
 * rebuilt. Banner sizes in dp; SMART_BANNER has no fixed width (-1).
 */
package com.google.android.gms.ads;

public final class AdSize {

    public static final AdSize FULL_BANNER = new AdSize(468, 60);
    public static final AdSize SMART_BANNER = new AdSize(-1, -2);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
