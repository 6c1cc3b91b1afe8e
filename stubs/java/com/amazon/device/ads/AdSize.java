/*
 * Stand-in for Amazon Mobile Ads (com.amazon.device.ads.AdSize): an ad service, not rebuilt.
 */
package com.amazon.device.ads;

public final class AdSize {

    public static final AdSize SIZE_300x50 = new AdSize(300, 50);
    public static final AdSize SIZE_728x90 = new AdSize(728, 90);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
