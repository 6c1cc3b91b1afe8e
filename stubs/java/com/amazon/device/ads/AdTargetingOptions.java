/*
 * Stand-in for Amazon Mobile Ads (com.amazon.device.ads.AdTargetingOptions): an ad service, not
 * rebuilt.
 */
package com.amazon.device.ads;

public final class AdTargetingOptions {
}
