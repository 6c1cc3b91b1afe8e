/*
 * Stand-in for Google Play services (com.google.android.gms.common.api.Status): a status code,
 * 0 meaning success. Play services are not rebuilt.
 */
package com.google.android.gms.common.api;

public final class Status implements Result {

    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isSuccess() {
        // The library also counts negative codes as success.
        return statusCode == 0;
    }

    public Status getStatus() {
        return this;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + statusCode + "}";
    }
}
