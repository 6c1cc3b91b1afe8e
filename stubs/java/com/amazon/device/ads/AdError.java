/*
 * Stand-in for Amazon Mobile Ads (com.amazon.device.ads.AdError): an ad service, not rebuilt.
 */
package com.amazon.device.ads;

/**
 * Unlike Amazon's AdError, this stub holds no error code and offers no getMessage.
 */
public final class AdError {

    private final String message;

    public AdError(String message) {
        this.message = message;
    }
}
